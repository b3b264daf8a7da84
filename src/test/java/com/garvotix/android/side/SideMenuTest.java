/*
 * Opens NewsMain's slide menu and clicks its rows. The search and navigation rows start their
 * screens, the row of the current screen is marked and starts nothing, and the location row
 * switches the positioning mode and its label. The intro is marked as shown first, so NewsMain
 * starts no intro of its own.
 */
package com.garvotix.android.side;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestServer;
import com.garvotix.android.activities.navi.Navi;
import com.garvotix.android.activities.textsearch.Search;
import com.garvotix.android.activities.welcome.NewsMain;
import com.garvotix.android.misc.MyConstants;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	private WebApiServer server;

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Each menu item is an Object array whose second element is compared with the boxed Integer
	 * id. This returns the first matching row or fails the test, and the location row is the one
	 * whose id is 0.
	 */
	private int rowOf(ListView list, int text) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Object[]) list.getItemAtPosition(i))[1].equals(text))
				return i;
		throw new AssertionError("no row");
	}

	@Test
	public void menuRowsStartTheirScreens() throws Exception {
		server = TestServer.start("{}");
		MyPackage.updateGeoPoint(RuntimeEnvironment.getApplication(), new GeoPoint(35000000, 139000000));
		MyPackage.updateIntroPagePreference(MyConstants.KEY_IS_SHOWN_FIRST_INTRO_V240, RuntimeEnvironment.getApplication());
		NewsMain activity = Robolectric.buildActivity(NewsMain.class).setup().get();
		activity.findViewById(R.id.slideButton).performClick();
		ListView list = activity.findViewById(R.id.list);
		assertTrue(list.isShown());

		int search = rowOf(list, R.string.tag_search);
		// Clicks with a view built by the adapter, so the click does not depend on which rows the
		// list has laid out.
		list.performItemClick(list.getAdapter().getView(search, null, list), search, search);
		assertEquals(Search.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		int navi = rowOf(list, R.string.fgl_search);
		list.performItemClick(list.getAdapter().getView(navi, null, list), navi, navi);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Navi.class.getName(), i.getComponent().getClassName());
		assertEquals("search", i.getStringExtra("navi_mode"));

		// the current screen is marked and not started again
		int news = rowOf(list, R.string.tag_newsmode);
		assertTrue(list.getAdapter().getView(news, null, list).findViewById(R.id.sidemenu_item_item_row).isSelected());
		list.performItemClick(list.getAdapter().getView(news, null, list), news, news);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// the location row switches the positioning mode
		int location = rowOf(list, 0);
		// Positioning mode starts true here. One click on the location row turns it false and
		// changes the row's label to the manual-position text.
		assertTrue(MyPackage.getPositioningMode(activity));
		list.performItemClick(list.getAdapter().getView(location, null, list), location, location);
		assertFalse(MyPackage.getPositioningMode(activity));
		assertEquals(activity.getString(R.string.tag_current_position_manual),
				((TextView) list.getAdapter().getView(location, null, list)
						.findViewById(R.id.sidemenu_item_location_preference)).getText().toString());
	}
}
