package com.garvotix.android.activities.live;

import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.gson.product.LocalItem;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	private WebApiServer server;

	@Before
	public void start() throws Exception {
		server = TestServer.start(TestData.JSON);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void lookUp(String ean) throws Exception {
		new URL(GarvotixWebService.getProductDashboardInit(ean, 1, 30, "", new GeoPoint(0, 0), true)).openStream().close();
	}

	@Test
	public void theLatestLookupScrollsInAndTheHelpShowsOnce() throws Exception {
		lookUp(TestData.PEAR);
		lookUp(TestData.APPLE);
		Live live = Robolectric.buildActivity(Live.class).setup().get();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		final ListView list = live.findViewById(R.id.live_row);
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() > 0));
		assertEquals("Apple juice", ((LocalItem) list.getAdapter().getItem(0)).getName());

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Live.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nothingLookedUpShowsNotAvailable() throws Exception {
		Live live = Robolectric.buildActivity(Live.class).setup().get();
		final TextView na = live.findViewById(R.id.live_na);
		assertTrue(TestServer.idleUntil(() -> na.isShown()));
		assertEquals(live.getString(R.string.livemode_na), na.getText().toString());
	}
}
