/*
 * Checks NaviList, the list form of the navigation results, reached two ways. From the map's list
 * button, tapping a store row sends the map back with that store's balloon open; opened directly
 * with a flattened NaviHelper, a keyword search fills rows for products and stores. before stores
 * a fixed manual position so searches center there, and each test starts its own server, which
 * stopServer stops.
 */
package com.garvotix.android.activities.navi;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NaviListTest {

	private WebApiServer server;

	@Before
	public void before() {
		NaviTest.storedManualPosition();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Rows are NaviUIWrapper objects, which give name, store name and whether the row is a
	 * product.
	 */
	private static NaviUIWrapper row(ListView list, int i) {
		return (NaviUIWrapper) list.getAdapter().getItem(i);
	}

	@Test
	public void aStoreRowOpensItsBalloonOnTheMap() throws Exception {
		server = TestServer.start(TestData.JSON);
		ActivityController<Navi> controller = NaviTest.navi("search");
		final MapView map = controller.get().findViewById(R.id.navi_map);
		// Wait for the scan to place its one pin overlay under the default interest.
		assertTrue(TestServer.idleUntil(() -> NaviTest.pins(map).size() == 1));
		controller.get().findViewById(R.id.navi_list).performClick();
		// The list button starts NaviList; that intent is reused to build the list screen.
		Intent toList = shadowOf(controller.get()).getNextStartedActivity();

		NaviList naviList = Robolectric.buildActivity(NaviList.class, toList).setup().get();
		ListView list = naviList.findViewById(R.id.navi_list);
		// No idle is needed here: the row is there once setup returns.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The row tap starts Navi again; delivering that intent to the paused map through
		// newIntent and resuming it leaves one balloon child showing the store.
		controller.pause().newIntent(shadowOf(naviList).getNextStartedActivity()).resume();
		assertEquals(1, map.getChildCount());
		assertEquals("Cafe Two", ((TextView) map.getChildAt(0).findViewById(R.id.balloon_item_title)).getText().toString());
	}

	@Test
	public void keywordSearchListsStoresAndProductsByDistance() throws Exception {
		server = TestServer.start(TestData.JSON);
		NaviHelper helper = new NaviHelper();
		helper.setInterest(NaviHelper.INTEREST_STORE);
		helper.setCenterGeoPoint(NaviTest.STATION);
		// NaviList opened with only a flattened helper under NAVI_2_NAVILIST_PAYLOAD, set to the
		// store interest and centered on STATION.
		NaviList naviList = Robolectric.buildActivity(NaviList.class,
				new Intent().putExtra("NAVI_2_NAVILIST_PAYLOAD", NaviHelper.flattenNaviHelper(helper))).setup().get();
		((EditText) naviList.findViewById(R.id.navi_list_edit)).setText("juice");
		naviList.findViewById(R.id.navi_list_execute_search).performClick();
		final ListView list = naviList.findViewById(R.id.navi_list);
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 1));
		assertEquals("Apple juice", row(list, 0).getName());
		View product = list.getAdapter().getView(0, null, list);
		// The price shown is the store's inventory price, 180, with a yen sign, not an online
		// price.
		assertEquals("¥180", ((TextView) product.findViewById(R.id.navi_list_price)).getText().toString());
		// Tapping a product row opens its panel; the view is asked for again to see the state
		// after the click.
		list.performItemClick(product, 0, 0);
		product = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, product.findViewById(R.id.navi_list_row_product_panel).getVisibility());
		product.findViewById(R.id.navi_list_row_product_to_product_dashboard).performClick();
		Intent i = shadowOf(naviList).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), i.getComponent().getClassName());
		assertEquals(TestData.APPLE, i.getStringExtra("EAN_INPUT_ID"));

		// a second search before the first answers: only its own rows show
		naviList.findViewById(R.id.navi_list_execute_search).performClick();
		((EditText) naviList.findViewById(R.id.navi_list_edit)).setText("super");
		// The first click repeats the juice search and this one, for super, goes out before that
		// answers; only the Super One store row must show.
		naviList.findViewById(R.id.navi_list_execute_search).performClick();
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 1 && "Super One".equals(row(list, 0).getStoreName())
				&& !row(list, 0).isProduct()));
		// Idle half a second more so a late answer from the earlier search would have time to
		// replace the rows; the count must stay one.
		TestServer.idleUntil(() -> false, 500);
		assertEquals(1, list.getAdapter().getCount());

		// product still holds the row view from before the later searches; its map button starts
		// Navi.
		product.findViewById(R.id.navi_list_row_product_to_map).performClick();
		assertEquals(Navi.class.getName(), shadowOf(naviList).getNextStartedActivity().getComponent().getClassName());
	}
}
