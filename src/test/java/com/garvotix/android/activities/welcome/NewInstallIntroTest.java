/*
 * Checks the first-launch flow. NewsMain starts NewInstallIntro, and two clicks page through the
 * intro's ViewFlipper and close it. The canceled result then lets NewsMain show its menu, and a
 * second NewsMain starts nothing.
 */
package com.garvotix.android.activities.welcome;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import com.garvotix.android.R;
import com.garvotix.android.TestServer;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewInstallIntroTest {

	private WebApiServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void introOnFirstLaunchOnlyThenTheMenuSlidesOpen() throws Exception {
		server = TestServer.start("{}");
		MyPackage.updateGeoPoint(RuntimeEnvironment.getApplication(), new GeoPoint(35000000, 139000000));
		NewsMain news = Robolectric.buildActivity(NewsMain.class).setup().get();
		Intent intro = shadowOf(news).getNextStartedActivity();
		assertEquals(NewInstallIntro.class.getName(), intro.getComponent().getClassName());

		ActivityController<NewInstallIntro> controller = Robolectric.buildActivity(NewInstallIntro.class, intro).setup();
		NewInstallIntro page = controller.get();
		ViewFlipper flipper = page.findViewById(R.id.intro_page_flipper_main);
		page.findViewById(R.id.intro_page_1).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		page.findViewById(R.id.intro_page_2_switcher).performClick();
		assertTrue(page.isFinishing());

		// Hands the intro's RESULT_CANCELED back to NewsMain by hand, because Robolectric does not
		// pass results between activities that were built separately.
		shadowOf(news).receiveResult(intro, Activity.RESULT_CANCELED, null);
		assertTrue(news.findViewById(R.id.menu).isShown());

		// A second NewsMain in the same test starts no intro, which relies on the first run having
		// recorded that the intro was shown.
		NewsMain again = Robolectric.buildActivity(NewsMain.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
