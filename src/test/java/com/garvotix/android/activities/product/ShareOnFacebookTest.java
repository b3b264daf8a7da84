/*
 * Robolectric test of sharing from the product dashboard: opening the apple product and pressing
 * the share button stores an access token in the "facebook-credentials" preferences. It then shows
 * a post dialog whose message holds a product link and a picture URL, both built on the stub
 * server's base URL, and confirms it.
 */
package com.garvotix.android.activities.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareOnFacebookTest {

	private WebApiServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void signsInThenOpensTheWallPostWithLinkAndPicture() throws Exception {
		server = TestServer.start(TestData.JSON);
		// The location is stored before the dashboard opens, as in DashboardTest.
		MyPackage.updateGeoPoint(RuntimeEnvironment.getApplication(), new GeoPoint(35681236, 139767125));
		Dashboard d = DashboardTest.open(TestData.APPLE);
		d.findViewById(R.id.product_dashboard_facebook).performClick();
		assertTrue(d.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).contains("access_token"));
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) post.findViewById(android.R.id.message)).getText().toString();
		// The link is the server base URL followed by "web?ean=" and the EAN; the picture is an
		// image path under the same base URL.
		assertTrue(message.contains("link: " + server.getBaseUrl() + "web?ean=" + TestData.APPLE));
		assertTrue(message.contains("picture: " + server.getBaseUrl() + "img/a.png"));
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
