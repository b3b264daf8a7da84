/*
 * Covers the store side of navigation: the filter that switches the interest to stores, the store
 * dashboard reached from a map balloon, its deals list and ad, the Leaflet pager, and the rules
 * for building the leaflet intent. STORE_DATA extends TestData.JSON with more fields for Super One
 * and an area ad for stores, so each dashboard panel has content. As in the other navi tests, a
 * fixed manual position is saved first and any server a test started is stopped.
 */
package com.garvotix.android.activities.navi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.gson.product.LocalItem;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The filter, the store dashboard, its inventory and its leaflet. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private WebApiServer server;

	@Before
	public void before() {
		NaviTest.storedManualPosition();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * The first replace puts the extra fields after Super One's address, the only store with that
	 * text; the second adds area ads ahead of the category ads. The leaflet URLs keep {base} so
	 * they load from the running server.
	 */
	private static final String STORE_DATA = TestData.JSON.replace("\"address\":\"1 Marunouchi\",",
			"\"address\":\"1 Marunouchi\",\"zip\":\"100-0005\",\"storeAccess\":\"Tokyo station\",\"specialties\":[\"fruit\",\"drinks\"],"
					+ "\"storeUrl\":\"http://example.com/super\",\"leaflet1\":\"{base}web?leaflet=1\",\"leaflet2\":\"{base}web?leaflet=2\",")
			.replace("\"ads\":{", "\"ads\":{\"area\":{\"store\":[{\"type\":\"areastore\",\"title\":\"Sale nearby\",\"html\":\"{base}web\"}]},");

	@Test
	public void theFilterSwitchesToStoresAndTheMapRescans() throws Exception {
		server = TestServer.start(STORE_DATA);
		ActivityController<Navi> controller = NaviTest.navi("search");
		final MapView map = controller.get().findViewById(R.id.navi_map);
		assertTrue(TestServer.idleUntil(() -> NaviTest.pins(map).size() == 1));

		NaviFilter filter = Robolectric.buildActivity(NaviFilter.class).setup().get();
		// Picking store and closing the filter saves "store" as the interest and starts Navi; that
		// intent then reaches the paused map through newIntent.
		filter.findViewById(R.id.filter_store).performClick();
		filter.findViewById(R.id.navi_filter_close).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(filter);
		assertEquals("store", prefs.getString(filter.getString(R.string.pref_key_local_search_interest), null));
		controller.pause().newIntent(shadowOf(filter).getNextStartedActivity()).resume();
		// After the rescan the single pin is the supermarket, at zoom 13, the store interest's
		// level from NaviHelper.
		assertTrue(TestServer.idleUntil(() -> NaviTest.pins(map).size() == 1
				&& NaviTest.pins(map).get(0).getDrawableResource() == R.drawable.marker_supermarket));
		assertEquals(13, map.getZoomLevel());
	}

	@Test
	public void aStoreShowsItsPanelsLeafletAndDeals() throws Exception {
		server = TestServer.start(STORE_DATA);
		ActivityController<Navi> controller = NaviTest.navi("search");
		// The first Navi only supplies a context for this write; the second starts with the store
		// interest already set.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putString(controller.get().getString(R.string.pref_key_local_search_interest), "store").commit();
		controller = NaviTest.navi("search");
		final MapView map = controller.get().findViewById(R.id.navi_map);
		assertTrue(TestServer.idleUntil(() -> NaviTest.pins(map).size() == 1));
		// Tap Super One's point, then click its balloon to start the store dashboard.
		NaviTest.tap(map, new com.google.android.maps.GeoPoint(35681000, 139767000));
		map.getChildAt(0).findViewById(R.id.balloon_inner_layout).performClick();

		final StoreDashboard store = Robolectric.buildActivity(StoreDashboard.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		assertEquals("Super One", text(store, R.id.store_dashboard_title));
		// Zip and address are joined by a newline, access gets an "Access: " prefix, and
		// specialties are joined by a comma and space.
		assertEquals("100-0005\n1 Marunouchi", text(store, R.id.store_dashboard_address));
		assertEquals("Access: Tokyo station", text(store, R.id.store_dashboard_access));
		store.findViewById(R.id.store_dashboard_tag).performClick();
		assertEquals(View.VISIBLE, store.findViewById(R.id.store_dashboard_tag_panel).getVisibility());
		assertEquals("fruit, drinks", text(store, R.id.store_dashboard_specialties));
		assertEquals(View.VISIBLE, store.findViewById(R.id.store_dashboard_website).getVisibility());
		// The ad comes from the server, so the test waits for it; its text is the area store ad's
		// title.
		assertTrue(TestServer.idleUntil(() -> store.findViewById(R.id.store_dashboard_ad).getVisibility() == View.VISIBLE));
		assertEquals("Sale nearby", text(store, R.id.store_dashboard_ad_text1));

		// All deals opens NaviList on this store's inventory, whose rows hide the map button.
		store.findViewById(R.id.store_dashboard_shop_all_deals).performClick();
		NaviList deals = Robolectric.buildActivity(NaviList.class, shadowOf(store).getNextStartedActivity()).setup().get();
		final ListView list = deals.findViewById(R.id.navi_list);
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 1));
		assertEquals("Apple juice", ((LocalItem) list.getAdapter().getItem(0)).getName());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.navi_list_row_product_to_map).getVisibility());

		store.findViewById(R.id.store_dashboard_leaflet).performClick();
		Leaflet leaflet = Robolectric.buildActivity(Leaflet.class, shadowOf(store).getNextStartedActivity()).setup().get();
		WebView page = leaflet.findViewById(R.id.leaflet_webview);
		// Leaflet starts on page 1 of 2; next wraps from the last page to the first, and previous
		// wraps from the first to the last.
		assertEquals("1/2", text(leaflet, R.id.leaflet_page_count));
		assertEquals(server.getBaseUrl() + "web?leaflet=1", shadowOf(page).getLastLoadedUrl());
		leaflet.findViewById(R.id.leaflet_next).performClick();
		assertEquals("2/2", text(leaflet, R.id.leaflet_page_count));
		assertEquals(server.getBaseUrl() + "web?leaflet=2", shadowOf(page).getLastLoadedUrl());
		leaflet.findViewById(R.id.leaflet_next).performClick();
		assertEquals("1/2", text(leaflet, R.id.leaflet_page_count));
		leaflet.findViewById(R.id.leaflet_previous).performClick();
		assertEquals("2/2", text(leaflet, R.id.leaflet_page_count));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void withoutAStoreTheScreenCloses() {
		// Started with no store payload, the dashboard finishes at once.
		assertTrue(Robolectric.buildActivity(StoreDashboard.class).setup().get().isFinishing());
	}

	@Test
	public void leafletIntentNeedsTheFirstLeaflet() {
		NaviUIWrapper store = new NaviUIWrapper(new LocalItem(), null);
		store.setLeaflet2("b");
		// Without leaflet1 no intent is built, even with leaflet2 set.
		assertEquals(null, NaviHelper.buildLeafletIntent(RuntimeEnvironment.getApplication(), store));
		store.setLeaflet1("a");
		Intent i = NaviHelper.buildLeafletIntent(RuntimeEnvironment.getApplication(), store);
		assertEquals(new ArrayList<String>(Arrays.asList("a", "b")), i.getStringArrayListExtra("STOREDASHBOARD_2_LEAFLET_PAYLOAD"));
		// A leaflet2 that is only a space is left out, so the list has one page.
		store.setLeaflet2(" ");
		assertEquals(1, NaviHelper.buildLeafletIntent(RuntimeEnvironment.getApplication(), store)
				.getStringArrayListExtra("STOREDASHBOARD_2_LEAFLET_PAYLOAD").size());
	}
}
