/*
 * Checks the Live screen, which shows earlier product lookups as a list that scrolls in one row at
 * a time. Each test starts the server on its data, records lookups by fetching the product
 * dashboard URL directly, then builds the activity and idles the main looper until the list shows
 * the rows expected. The controller field keeps the last activity built through live(), so stop
 * can pause it.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	private ActivityController<Live> controller;

	@After
	public void stop() {
		server.stop();
		// pausing cancels the scroller, which would otherwise hold AsyncTask's serial executor
		if (controller != null)
			controller.pause();
	}

	private Live live() {
		controller = Robolectric.buildActivity(Live.class).setup();
		return controller.get();
	}

	/**
	 * Fetching the dashboard URL is enough to enter the live feed; the stream is closed unread.
	 * The later lookup comes first, so PEAR then APPLE puts Apple juice on top.
	 */
	private static void lookUp(String ean) throws Exception {
		new URL(GarvotixWebService.getProductDashboardInit(ean, 1, 30, "", new GeoPoint(0, 0), true)).openStream().close();
	}

	@Test
	public void theLatestLookupScrollsInAndTheHelpShowsOnce() throws Exception {
		lookUp(TestData.PEAR);
		lookUp(TestData.APPLE);
		Live live = live();
		// The help dialog shows on the first start; the end of this test checks that it does not
		// show again.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		final ListView list = live.findViewById(R.id.live_row);
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() > 0));
		assertEquals("Apple juice", ((LocalItem) list.getAdapter().getItem(0)).getName());

		// resumed after its first row, the feed goes on and then starts over from its first row
		controller.pause().resume();
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 3
				&& "Apple juice".equals(((LocalItem) list.getAdapter().getItem(0)).getName()), 20000));

		// The first activity is paused so its feed stops, and reset clears the remembered dialog
		// so the null check sees only the new activity's.
		controller.pause();
		ShadowAlertDialog.reset();
		live();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nothingLookedUpShowsNotAvailable() throws Exception {
		// Built without live(), so the controller field stays null and stop skips the pause; no
		// lookups are made, so the not-available text shows.
		Live live = Robolectric.buildActivity(Live.class).setup().get();
		final TextView na = live.findViewById(R.id.live_na);
		assertTrue(TestServer.idleUntil(() -> na.isShown()));
		assertEquals(live.getString(R.string.livemode_na), na.getText().toString());

		// isAvailable follows the last JSON given to buildProduct: a live array with an item gives
		// true, an empty object false.
		LiveHelper helper = new LiveHelper();
		helper.buildProduct("{\"live\":[{\"ean\":\"1\"}],\"numberLiveItemsReturned\":1}");
		assertTrue(helper.isAvailable());
		helper.buildProduct("{}");
		assertFalse(helper.isAvailable());
	}

	@Test
	public void theWindowDropsTheOldestRow() throws Exception {
		// The server restarts with eight products, Item 1 to Item 8 under EANs 1 to 8.
		server.stop();
		StringBuilder data = new StringBuilder("{\"products\":[");
		for (int i = 1; i <= 8; i++)
			data.append(i > 1 ? "," : "").append("{\"ean\":\"").append(i).append("\",\"name\":\"Item ").append(i).append("\"}");
		server = TestServer.start(data.append("]}").toString());
		// Looked up from 8 down to 1, so Item 1 is the newest and heads the feed.
		for (int i = 8; i >= 1; i--)
			lookUp(String.valueOf(i));
		final ListView list = live().findViewById(R.id.live_row);
		// the feed starts over; the oldest row leaves as the next one scrolls in
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() > 1
				&& "Item 1".equals(((LocalItem) list.getAdapter().getItem(0)).getName()), 60000));
		// Once the feed wraps and Item 1 is back on top, the list holds WINDOW_LENGTH rows, with
		// Item 8 just under it and Item 3 at index 6.
		assertEquals(LiveHelper.WINDOW_LENGTH, list.getAdapter().getCount());
		assertEquals("Item 8", ((LocalItem) list.getAdapter().getItem(1)).getName());
		assertEquals("Item 3", ((LocalItem) list.getAdapter().getItem(6)).getName());
	}
}
