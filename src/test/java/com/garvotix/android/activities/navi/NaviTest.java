/*
 * Exercises the Navi map screen in its search and position modes, and the NaviHelper and
 * NaviUIWrapper rules behind it. The static helpers are shared with NaviListTest and StoreTest:
 * storedManualPosition saves a fixed position and turns automatic positioning off, navi builds the
 * activity and lays its map out, pins collects the PinOverlay layers, and tap sends a touch down
 * and up at a point's pixels. Tests needing the web API start the server themselves, and stop
 * stops one only if it was started. PlaceGeocoder replaces the platform geocoder only in the test
 * that names it in its Config.
 */
package com.garvotix.android.activities.navi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.gson.product.LocalItem;
import com.garvotix.android.map.OpaqueOverlay;
import com.garvotix.android.map.PinOverlay;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NaviTest {

	/**
	 * Microdegrees as GeoPoint takes them; the stored position, and the map center that search
	 * mode is checked against.
	 */
	static final GeoPoint STATION = new GeoPoint(35681236, 139767125);
	private WebApiServer server;

	@Before
	public void before() {
		storedManualPosition();
	}

	/**
	 * Saves STATION as the position and turns automatic positioning off, so the screens use the
	 * saved point rather than a location fix.
	 */
	static void storedManualPosition() {
		Context c = RuntimeEnvironment.getApplication();
		MyPackage.updateGeoPoint(c, STATION);
		// commit writes at once, so the activity built next reads the new values.
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putBoolean(c.getString(R.string.pref_key_automatic_positioning), false).commit();
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	static ActivityController<Navi> navi(String mode) {
		ActivityController<Navi> controller = Robolectric.buildActivity(Navi.class, new Intent().putExtra("navi_mode", mode)).setup();
		MapView map = controller.get().findViewById(R.id.navi_map);
		// The map has no size until it is measured and laid out; the projection that tap uses
		// needs one, here 480 by 640 pixels.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 640);
		return controller;
	}

	static List<PinOverlay> pins(MapView map) {
		List<PinOverlay> res = new ArrayList<PinOverlay>();
		for (Overlay o : map.getOverlays())
			if (o instanceof PinOverlay)
				res.add((PinOverlay) o);
		return res;
	}

	static void tap(MapView map, GeoPoint p) {
		Point at = map.getProjection().toPixels(p, null);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same time and place make a tap; the touch lands 5 pixels above the
		// point's pixel.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
	}

	@Test
	public void searchModeScansAroundTheCenterAndAPinOpensItsStore() throws Exception {
		server = TestServer.start(TestData.JSON);
		Navi navi = navi("search").get();
		final MapView map = navi.findViewById(R.id.navi_map);
		// Under the default interest only Cafe Two, the food-genre place, gets a pin; Super One
		// shows only after the interest is set to store, as StoreTest checks.
		assertTrue(TestServer.idleUntil(() -> pins(map).size() == 1));
		assertEquals(STATION, map.getMapCenter());
		// Search mode must add an OpaqueOverlay among the map's layers.
		boolean shade = false;
		for (Overlay o : map.getOverlays())
			shade |= o instanceof OpaqueOverlay;
		assertTrue(shade);
		PinOverlay cafes = pins(map).get(0);
		// The pin icon follows the store's subgenre overlay type, cafe here.
		assertEquals(R.drawable.marker_cafe, cafes.getDrawableResource());
		assertEquals("Cafe Two", cafes.getOverlayNavis().get(0).getStoreName());

		// Tap at Cafe Two's lat6 and long6 from TestData; its balloon becomes the map's one child
		// view.
		tap(map, new GeoPoint(35682000, 139768000));
		assertEquals(1, map.getChildCount());
		map.getChildAt(0).findViewById(R.id.balloon_inner_layout).performClick();
		Intent store = shadowOf(navi).getNextStartedActivity();
		assertEquals(StoreDashboard.class.getName(), store.getComponent().getClassName());
		// The store dashboard gets a flattened NaviHelper whose item payload is the tapped store,
		// f1.
		NaviHelper payload = NaviHelper.buildNavHelper(store.getStringExtra("NAVILIST_2_STOREDASHBOARD_PAYLOAD"));
		assertEquals("f1", payload.getNaviItemPayload().getStoreId());

		navi.findViewById(R.id.navi_list).performClick();
		Intent list = shadowOf(navi).getNextStartedActivity();
		assertEquals(NaviList.class.getName(), list.getComponent().getClassName());
		navi.findViewById(R.id.navi_filter).performClick();
		assertEquals(NaviFilter.class.getName(), shadowOf(navi).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aScanWithoutResultsSaysSo() throws Exception {
		// An empty JSON object gives a scan with no stores, which ends in the no-results toast.
		server = TestServer.start("{}");
		navi("search");
		// String.valueOf turns the null from a missing toast into "null", so equals can run before
		// any toast shows.
		assertTrue(TestServer.idleUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.navi_no_results)
				.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}

	@Test
	public void positionModeLocatesMeAndSetsTheCenter() throws Exception {
		server = TestServer.start("{}");
		Navi navi = navi("position").get();
		MapView map = navi.findViewById(R.id.navi_map);
		LocationManager lm = (LocationManager) navi.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the current-position button is pressed, and simulateLocation then
		// delivers the fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		navi.findViewById(R.id.navi_current).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Idle so handling posted for the fix runs before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// 35.5 and 139.5 degrees become 35500000 and 139500000 microdegrees; the location string
		// keeps six decimals.
		assertEquals(new GeoPoint(35500000, 139500000), MyPackage.getGeoPoint(navi));
		assertEquals(new GeoPoint(35500000, 139500000), map.getMapCenter());
		assertEquals("35.500000, 139.500000", MyPackage.getCurrentLocationString(navi));

		// After the map is moved, the set button saves the map center as the position and leaves
		// one overlay on the map.
		map.getController().setCenter(new GeoPoint(35600000, 139600000));
		navi.findViewById(R.id.fixed_geo_local_set).performClick();
		assertEquals(new GeoPoint(35600000, 139600000), MyPackage.getGeoPoint(navi));
		assertEquals(1, map.getOverlays().size());
	}

	/** The host's geocoder: knows one place by name, and no address of any point. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> res = new ArrayList<Address>();
			if (name.equals("Shibuya")) {
				Address a = new Address(Locale.JAPAN);
				a.setLatitude(35.658);
				a.setLongitude(139.7016);
				res.add(a);
			}
			return res;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Reverse lookups always find nothing.
			return new ArrayList<Address>();
		}
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void aTypedAddressIsStoredAndMarked() throws Exception {
		server = TestServer.start("{}");
		Navi navi = navi("position").get();
		MapView map = navi.findViewById(R.id.navi_map);
		((EditText) navi.findViewById(R.id.fixed_geo_local_edit)).setText("Nowhere at all");
		navi.findViewById(R.id.fixed_geo_local_execute_search).performClick();
		assertEquals(navi.getString(R.string.fgl_place_not_found), ShadowToast.getTextOfLatestToast().toString());

		((EditText) navi.findViewById(R.id.fixed_geo_local_edit)).setText("Shibuya");
		navi.findViewById(R.id.fixed_geo_local_execute_search).performClick();
		// PlaceGeocoder's 35.658 and 139.7016 degrees, as microdegrees.
		GeoPoint shibuya = new GeoPoint(35658000, 139701600);
		assertEquals(shibuya, MyPackage.getGeoPoint(navi));
		assertEquals(shibuya, map.getMapCenter());
		// One overlay, the marker for the saved point, is left on the map.
		assertEquals(1, map.getOverlays().size());
	}

	@Test
	public void theProductsNearbyPanelShowsItsStoresAsPins() throws Exception {
		server = TestServer.start(TestData.JSON);
		// The product dashboard for the first product; its local panel shows once a store carrying
		// it is known.
		Dashboard d = Robolectric.buildActivity(Dashboard.class, new Intent().putExtra("EAN_INPUT_ID", TestData.APPLE)).setup().get();
		assertTrue(TestServer.idleUntil(() -> d.findViewById(R.id.product_dashboard_local).getVisibility() == View.VISIBLE));
		d.findViewById(R.id.product_dashboard_local).performClick();
		Intent toMap = shadowOf(d).getNextStartedActivity();
		Navi navi = Robolectric.buildActivity(Navi.class, toMap).setup().get();
		MapView map = navi.findViewById(R.id.navi_map);
		// The map built from the dashboard's intent has its pin right after setup, with no wait;
		// 180 is Super One's inventory price.
		assertEquals(1, pins(map).size());
		assertEquals("Super One", pins(map).get(0).getOverlayNavis().get(0).getStoreName());
		assertEquals(180, pins(map).get(0).getOverlayNavis().get(0).getPrice());
	}

	/**
	 * Only genre, subgenre and latitude are set; longitude stays at its default.
	 */
	private static LocalItem store(String genre, String overlay, int lat6) {
		LocalItem l = new LocalItem();
		l.setStoreGenre(genre);
		l.setStoreSubGenreOverlayType(overlay);
		l.setLat6(lat6);
		return l;
	}

	@Test
	public void naviItemsGetTheirPinAndPlaceAndComeNearestFirst() {
		ArrayList<LocalItem> items = new ArrayList<LocalItem>(Arrays.asList(store("food", "cafe", 2000000),
				store("food", "bar", 1000000), store("food", "cafe", 500000), store("store", "supermarket", 3000000)));
		// Seen from (0,0), latitude alone orders the rows: 500000, 1000000, 2000000, 3000000.
		// positionInOverlay numbers each pin type in input order, so the cafe at 2000000, listed
		// first, gets 0, and the cafe at 500000 gets 1, though it sorts first.
		ArrayList<NaviUIWrapper> rows = NaviHelper.buildNaviItems(items, new GeoPoint(0, 0));
		assertEquals(500000, rows.get(0).getLat6());
		assertEquals(R.drawable.marker_cafe, rows.get(0).getPinResource());
		assertEquals(1, rows.get(0).getPositionInOverlay());
		assertEquals(R.drawable.marker_bar, rows.get(1).getPinResource());
		assertEquals(0, rows.get(1).getPositionInOverlay());
		assertEquals(0, rows.get(2).getPositionInOverlay());
		assertEquals(R.drawable.marker_supermarket, rows.get(3).getPinResource());
	}

	@Test
	public void distanceUnits() {
		// The input is in km: under 1 shows meters (0.25 gives 250m), 12.3456 rounds to 12.35km,
		// 2400 shows as 2Mm, and 0 shows a dash.
		assertEquals("250m", NaviUIWrapper.getDistanceUnitString(0.25f));
		assertEquals("12.35km", NaviUIWrapper.getDistanceUnitString(12.3456f));
		assertEquals("2Mm", NaviUIWrapper.getDistanceUnitString(2400f));
		assertEquals("-", NaviUIWrapper.getDistanceUnitString(0f));
	}

	@Test
	public void interestRules() {
		NaviHelper helper = new NaviHelper();
		helper.setInterest(NaviHelper.INTEREST_FOOD);
		// Food uses zoom 15, radius 0.01 and the area path with interest=food; store uses 13 and
		// 0.05, and the keyword tea keeps the area path; inventory needs a store id and has radius
		// 0; an unknown interest gives an empty URL.
		assertEquals(15, helper.getZoomLevel());
		assertEquals(0.01, helper.getSearchRadius(), 0);
		assertTrue(helper.getUrl(STATION, null, null).contains("area?interest=food"));
		helper.setInterest(NaviHelper.INTEREST_STORE);
		assertEquals(13, helper.getZoomLevel());
		assertEquals(0.05, helper.getSearchRadius(), 0);
		assertTrue(helper.getUrl(STATION, "tea", null).contains("area?interest=store"));
		helper.setInterest(NaviHelper.INTEREST_INVENTORY);
		assertEquals(15, helper.getZoomLevel());
		assertEquals(0, helper.getSearchRadius(), 0);
		assertTrue(helper.getUrl(null, null, "s1").contains("inventory?storeId=s1"));
		helper.setInterest("other");
		assertEquals("", helper.getUrl(STATION, null, null));
	}
}
