/*
 * Holds the state of one navigation search (user and map-center points, address, mode, interest
 * and several flags) and turns web-service responses into map and list data. Gson parses response
 * strings into a product wrapper or a single ad. Local items become NaviUIWrapper entries that
 * carry a pin drawable and an index within their sub-genre, either as a distance-sorted list or
 * grouped into one PinOverlay per sub-genre. The interest value picks the zoom level, search
 * radius and request URL, so it must be set before those methods run, because they call equals on
 * it. The whole helper can be flattened to JSON and rebuilt, so its state can be passed as a
 * string.
 */
package com.garvotix.android.activities.navi;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garvotix.android.R;
import com.garvotix.android.gson.ad.AdItem;
import com.garvotix.android.gson.ad.AdJSONWrapper;
import com.garvotix.android.gson.product.JSONWrapper;
import com.garvotix.android.gson.product.LocalItem;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.map.OpaqueOverlay;
import com.garvotix.android.map.PinOverlay;
import com.garvotix.android.map.SimplePinOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Main helper for the Navi Screen and other shopping screen 
 *
 */
public class NaviHelper {
	private static final String OVERLAY_FOOD_SUB2_DINER = "diner";
	private static final String OVERLAY_FOOD_SUB2_CAFE = "cafe";
	private static final String OVERLAY_FOOD_SUB2_BAR = "bar";
	private static final String OVERLAY_STORE_SUPERMARKET = "supermarket";
	private GeoPoint userGeoPoint;
	private GeoPoint centerGeoPoint;
	private String currentAddress;
	private String mode;
	private boolean isProcessing;
	// interest = food, store or inventory
	private String interest;
	private boolean isAutomaticUserPositioningMode;
	/**
	 * Starts true and stays true until setInitialScan(false) is called; a helper rebuilt from JSON
	 * takes the value stored in that JSON.
	 */
	private boolean isInitialScan = true;
	private boolean isNaviListNewSearch;
	/**
	 * Null after a failed parse in buildProduct, so readers of getProductJson must check for null.
	 */
	private JSONWrapper productJson;
	private NaviUIWrapper naviItemPayload;
	// Messages intent
	public static final String PRODUCT_DASHBOARD_2_NAVI = "PRODUCT_DASHBOARD_2_NAVI";
	public static final String NAVI_MODE = "navi_mode";
	public static final String NAVI_2_NAVILIST_PAYLOAD = "NAVI_2_NAVILIST_PAYLOAD";
	public static final String NAVILIST_2_NAVI_PAYLOAD = "NAVILIST_2_NAVI_PAYLOAD";
	public static final String NAVILIST_2_STOREDASHBOARD_PAYLOAD = "NAVILIST_2_STOREDASHBOARD_PAYLOAD";
	public static final String STOREDASHBOARD_2_NAVILIST_PAYLOAD = "STOREDASHBOARD_2_NAVILIST_PAYLOAD";
	public static final String STOREDASHBOARD_2_LEAFLET_PAYLOAD = "STOREDASHBOARD_2_LEAFLET_PAYLOAD";
	public static final String FILTER_2_NAVI_PAYLOAD = "FILTER_2_NAVI_PAYLOAD";
	// interest
	public static final String INTEREST_FOOD = "food";
	public static final String INTEREST_STORE = "store";
	public static final String INTEREST_INVENTORY = "inventory";
	// search radius
	public static final double SEARCH_RADIUS_STORE = 0.05;
	public static final double SEARCH_RADIUS_FOOD = 0.01;
	
	/**
	 * Clears only the list payload and the new-search flag; position, interest and product data
	 * are kept.
	 */
	public void resetNaviListElements(){
		naviItemPayload = null;
		isNaviListNewSearch = false;
		
	}
	
	/**
	 * Malformed JSON is caught and leaves productJson null rather than keeping the previous
	 * result; Gson also returns null for an empty string.
	 */
	public void buildProduct(String result) {
		Gson gson = new Gson();
		try{
			productJson = gson.fromJson(result, JSONWrapper.class);
		}
		catch(JsonSyntaxException e){
		
			productJson = null;
		}

	}

	public void setProductJson(JSONWrapper productJson) {
		this.productJson = productJson;
	}

	/**
	 * Food and any value other than store give 15, store gives 13; a null interest throws
	 * NullPointerException.
	 */
	public int getZoomLevel() {
		int res = 15;
		if (interest.equals(INTEREST_FOOD))
			res = 15;
		else if (interest.equals(INTEREST_STORE))
			res = 13;
		return res;
	}

	/**
	 * Returns the first ad only when the wrapper, its list and a positive item count are all
	 * present; malformed JSON or no ads gives null.
	 */
	public static AdItem buildAd(String result) {
		AdItem ad = null;
		Gson gson = new Gson();
		try{
		AdJSONWrapper tempwrap = gson.fromJson(result, AdJSONWrapper.class);
		if (tempwrap != null && tempwrap.getListAds() != null && tempwrap.getItemCount()>0)
			ad =  tempwrap.getListAds().get(0);
		}
		catch(JsonSyntaxException e){
			// not interested
		}
		return ad;
	}
	
	/**
	 * Catches every Exception, so any failure while rebuilding yields null, and callers must
	 * handle a null helper.
	 */
	public static NaviHelper buildNavHelper(String result) {
		NaviHelper helper = null;
		Gson gson = new Gson();
		try{
		helper = gson.fromJson(result, NaviHelper.class);
		}
		catch(Exception e){
			// not interested
		}
		return helper;
	}
	
	/**
	 * Serializes every non-transient field, including the parsed product data and the list
	 * payload, so the string grows with them.
	 */
	public static String flattenNaviHelper(NaviHelper naviHelper) {
		Gson gson = new Gson();
		return gson.toJson(naviHelper);
	}

	public JSONWrapper getProductJson() {
		return productJson;
	}

	public NaviUIWrapper getNaviItemPayload() {
		return naviItemPayload;
	}

	public void setNaviItemPayload(NaviUIWrapper naviItemPayload) {
		this.naviItemPayload = naviItemPayload;
	}
	
	
	/**
	 * @param overlays
	 * @return navi item array list from overlay navis
	 */
	public static ArrayList<NaviUIWrapper> getNaviItemsFromOverlays(ArrayList<Overlay> overlays) {
		ArrayList<NaviUIWrapper> result = new ArrayList<NaviUIWrapper>();
		for (Overlay o:overlays) {
			if (o instanceof PinOverlay) {
				result.addAll(((PinOverlay)o).getOverlayNavis());
			}
		}
		return result;

	}

	/**
	 * @param localItems
	 * @return navi item array list from the local items
	 */
	public static ArrayList<NaviUIWrapper> buildNaviItems(ArrayList<LocalItem> localItems, GeoPoint userGeopoint) {
		// Positions are given per sub-genre in input order, before the distance sort, so they
		// follow the same numbering as buildPinOverlay when both get the same input. For example,
		// items bar, cafe, bar get positions 0, 0, 1.
		ArrayList<NaviUIWrapper> result = new ArrayList<NaviUIWrapper>();
		// Next free index for each sub-genre key; a key is missing until its first item appears.
		HashMap<String, Integer> pinOverlayCount = new HashMap<String, Integer>();
		
		for (LocalItem l : localItems) {
			NaviUIWrapper n = new NaviUIWrapper(l, userGeopoint);
			
			// set pin resources and id in overlay
			
			if (l.getStoreGenre().equals(INTEREST_FOOD)) {
				int i = 0;
				if (l.getStoreSubGenreOverlayType().equals(OVERLAY_FOOD_SUB2_BAR)) {
					// A sub-genre seen for the first time starts at 0.
					if (pinOverlayCount.get(OVERLAY_FOOD_SUB2_BAR)==null) pinOverlayCount.put(OVERLAY_FOOD_SUB2_BAR, 0);
					i = pinOverlayCount.get(OVERLAY_FOOD_SUB2_BAR);
					n.setPositionInOverlay(i);
					n.setPinResource(R.drawable.marker_bar);
					// Stores the index that the next item of this sub-genre will receive.
					pinOverlayCount.put(OVERLAY_FOOD_SUB2_BAR, ++i);
				} else if (l.getStoreSubGenreOverlayType().equals(OVERLAY_FOOD_SUB2_CAFE)) {
					if (pinOverlayCount.get(OVERLAY_FOOD_SUB2_CAFE)==null) pinOverlayCount.put(OVERLAY_FOOD_SUB2_CAFE, 0);
					i = pinOverlayCount.get(OVERLAY_FOOD_SUB2_CAFE);
					n.setPinResource(R.drawable.marker_cafe);
					n.setPositionInOverlay(i);
					pinOverlayCount.put(OVERLAY_FOOD_SUB2_CAFE, ++i);
				} else if (l.getStoreSubGenreOverlayType().equals(OVERLAY_FOOD_SUB2_DINER)) {
					if (pinOverlayCount.get(OVERLAY_FOOD_SUB2_DINER)==null) pinOverlayCount.put(OVERLAY_FOOD_SUB2_DINER, 0);
					i = pinOverlayCount.get(OVERLAY_FOOD_SUB2_DINER);
					n.setPinResource(R.drawable.marker_restaurant);
					n.setPositionInOverlay(i);
					pinOverlayCount.put(OVERLAY_FOOD_SUB2_DINER, ++i);
				} 
				
			} else if (l.getStoreGenre().equals(INTEREST_STORE)) {
				int i = 0;
				if (l.getStoreSubGenreOverlayType().equals(OVERLAY_STORE_SUPERMARKET)) {
					if (pinOverlayCount.get(OVERLAY_STORE_SUPERMARKET)==null) pinOverlayCount.put(OVERLAY_STORE_SUPERMARKET, 0);
					i = pinOverlayCount.get(OVERLAY_STORE_SUPERMARKET);
					n.setPinResource(R.drawable.marker_supermarket);
					n.setPositionInOverlay(i);
					pinOverlayCount.put(OVERLAY_STORE_SUPERMARKET, ++i);
				} 
				
			}
			
			// Items whose genre or sub-genre matches none of the known values are still added,
			// with no pin resource or position set. After the loop the list is sorted by
			// DistanceComparator, nearest first.
			result.add(n);

		}
		
		// push navis in sorted order
		Collections.sort(result, new DistanceComparator());

		return result;

	}

	/**
	 * @param context
	 * @param mapView
	 * @param localItems
	 * @return pin overlays from the local items
	 */
	public static List<PinOverlay> buildPinOverlay(Context context, MapView mapView,  ArrayList<LocalItem> localItems, GeoPoint userGeopoint ) {
		// One PinOverlay is created for each sub-genre the first time it appears, keyed by
		// sub-genre and built with its drawable id. Unlike buildNaviItems, items of an unknown
		// genre or sub-genre are dropped here. The returned list follows HashMap order, so the
		// overlay order is not fixed.
		HashMap<String ,PinOverlay> pinOverlayMap = new HashMap<String, PinOverlay>();
		for (LocalItem l : localItems) {
			
			NaviUIWrapper n = new NaviUIWrapper(l, userGeopoint);
			
			if (l.getStoreGenre().equals(INTEREST_FOOD)) {
				
				// set pin resources and id in overlay
				if (l.getStoreSubGenreOverlayType().equals(OVERLAY_FOOD_SUB2_BAR)) {
					if (pinOverlayMap.get(OVERLAY_FOOD_SUB2_BAR)==null) pinOverlayMap.put(OVERLAY_FOOD_SUB2_BAR, new PinOverlay(context.getResources().getDrawable(R.drawable.marker_bar), mapView, R.drawable.marker_bar));
					// The overlay size before adding is the index the new item will take, which
					// keeps positionInOverlay equal to the item's slot in that overlay.
					n.setPositionInOverlay(pinOverlayMap.get(OVERLAY_FOOD_SUB2_BAR).size());
					n.setPinResource(R.drawable.marker_bar);
					pinOverlayMap.get(OVERLAY_FOOD_SUB2_BAR).addOverlay(new OverlayItem(new GeoPoint(n.getLat6(), n.getLong6()), n.getStoreName(), n.getStoreSubGenreDisplay()),n);
				} else if (l.getStoreSubGenreOverlayType().equals(OVERLAY_FOOD_SUB2_CAFE)) {
					if (pinOverlayMap.get(OVERLAY_FOOD_SUB2_CAFE)==null) pinOverlayMap.put(OVERLAY_FOOD_SUB2_CAFE, new PinOverlay(context.getResources().getDrawable(R.drawable.marker_cafe), mapView, R.drawable.marker_cafe));
					n.setPositionInOverlay(pinOverlayMap.get(OVERLAY_FOOD_SUB2_CAFE).size());
					n.setPinResource(R.drawable.marker_cafe);
					pinOverlayMap.get(OVERLAY_FOOD_SUB2_CAFE).addOverlay(new OverlayItem(new GeoPoint(n.getLat6(), n.getLong6()), n.getStoreName(), n.getStoreSubGenreDisplay()),n);
				} else if (l.getStoreSubGenreOverlayType().equals(OVERLAY_FOOD_SUB2_DINER)) {
					if (pinOverlayMap.get(OVERLAY_FOOD_SUB2_DINER)==null) pinOverlayMap.put(OVERLAY_FOOD_SUB2_DINER, new PinOverlay(context.getResources().getDrawable(R.drawable.marker_restaurant), mapView, R.drawable.marker_restaurant));
					n.setPositionInOverlay(pinOverlayMap.get(OVERLAY_FOOD_SUB2_DINER).size());
					n.setPinResource(R.drawable.marker_restaurant);
					pinOverlayMap.get(OVERLAY_FOOD_SUB2_DINER).addOverlay(new OverlayItem(new GeoPoint(n.getLat6(), n.getLong6()), n.getStoreName(), n.getStoreSubGenreDisplay()),n);
				} 
				
			} else if (l.getStoreGenre().equals(INTEREST_STORE)) {
				
				// set pin resources and id in overlay
				if (l.getStoreSubGenreOverlayType().equals(OVERLAY_STORE_SUPERMARKET)) {
					if (pinOverlayMap.get(OVERLAY_STORE_SUPERMARKET)==null) pinOverlayMap.put(OVERLAY_STORE_SUPERMARKET, new PinOverlay(context.getResources().getDrawable(R.drawable.marker_supermarket), mapView, R.drawable.marker_supermarket));
					n.setPositionInOverlay(pinOverlayMap.get(OVERLAY_STORE_SUPERMARKET).size());
					n.setPinResource(R.drawable.marker_supermarket);
					pinOverlayMap.get(OVERLAY_STORE_SUPERMARKET).addOverlay(new OverlayItem(new GeoPoint(n.getLat6(), n.getLong6()), n.getStoreName(), n.getStoreSubGenreDisplay()),n);
				} 
				
			}

		}

		return new ArrayList<PinOverlay>(pinOverlayMap.values());

	}

	/**
	 * @param context
	 * @param center
	 * @param searchRadius
	 * @return opaque overlay
	 */
	public OpaqueOverlay buildOpaqueOverlay(Context context, GeoPoint center, double searchRadius) {
		return  new OpaqueOverlay(context, center, searchRadius);
	}

	/**
	 * @param context
	 * @param geoPoint
	 * @param mapView
	 * @return Simple pin overlay
	 */
	public SimplePinOverlay buildSimplePinOverlay(Context context, GeoPoint geoPoint, MapView mapView) {
		// A single item is shown with the generic marker drawable, titled "marker" and with no
		// snippet.
		SimplePinOverlay simplePinOverlay = new SimplePinOverlay(context.getResources().getDrawable(R.drawable.marker), mapView);
		OverlayItem overlayitem = new OverlayItem(geoPoint, "marker", null);
		simplePinOverlay.addOverlay(overlayitem);
		return simplePinOverlay;
	}

	/**
	 * @param context
	 */
	public void setAutomaticUserPositioningMode(Context context) {
		// Falls back to true when the preference has never been stored.
		isAutomaticUserPositioningMode = PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(context.getString(R.string.pref_key_automatic_positioning), true);
	}

	/**
	 * @param value
	 */
	public void setAutomaticUserPositioningMode(boolean value) {
		this.isAutomaticUserPositioningMode = value;
	}
	
	/**
	 * @param context
	 */
	public void updateInterestFromPreference(Context context) {
		// Defaults to the food value from resources. The stored string must equal one of the
		// INTEREST constants, or zoom, radius and URL fall to their default branches.
		setInterest(
				PreferenceManager.getDefaultSharedPreferences(context)
						.getString(context.getString(R.string.pref_key_local_search_interest), context.getString(R.string.pref_val_food)));

	}

	public boolean isAutomaticUserPositioningMode() {
		return isAutomaticUserPositioningMode;
	}

	/**
	 * @param currentAddress
	 */
	public void setCurrentAddress(String currentAddress) {
		this.currentAddress = currentAddress;
	}

	public String getCurrentAddress() {
		return currentAddress;
	}


	/**
	 * @param userGeoPoint
	 */
	public void setUserGeoPoint(GeoPoint userGeoPoint) {
		this.userGeoPoint = userGeoPoint;
	}

	public GeoPoint getUserGeoPoint() {
		return userGeoPoint;
	}

	public void setProcessing(boolean isProcessing) {
		this.isProcessing = isProcessing;
	}

	public boolean isProcessing() {
		return isProcessing;
	}

	/**
	 * @param mode
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * @param isInitialScan
	 */
	public void setInitialScan(boolean isInitialScan) {
		this.isInitialScan = isInitialScan;
	}

	public boolean isInitialScan() {
		return isInitialScan;
	}

	/**
	 * @param packageName
	 * @param mode
	 * @return navi activity class name followed by "|" and the mode
	 */
	public static String buildClassName(
			String packageName, String mode) {
		// For example, package "a.b" and mode "m" give "a.b.activities.navi.Navi|m".
		return packageName + ".activities.navi.Navi" + "|" + mode;
	}

	/**
	 * Orders entries by distance in ascending order by comparing them as Float values.
	 */
	static class DistanceComparator implements Comparator<NaviUIWrapper> {
		@Override
		public int compare(NaviUIWrapper first, NaviUIWrapper second) {
			 Float f1 = first.getDistance();
			 Float f2 = second.getDistance();
			return f1.compareTo(f2);
		}
	}

	public void setNaviListNewSearch(boolean isNaviListNewSearch) {
		this.isNaviListNewSearch = isNaviListNewSearch;
	}

	public boolean isNaviListNewSearch() {
		return isNaviListNewSearch;
	}

	/**
	 * @param interest
	 */
	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getInterest() {
		return interest;
	}
	
	public GeoPoint getCenterGeoPoint() {
		return centerGeoPoint;
	}

	public void setCenterGeoPoint(GeoPoint centerGeoPoint) {
		this.centerGeoPoint = centerGeoPoint;
	}

	/**
	 * Returns null unless the first leaflet is non-blank. The second leaflet is only checked when
	 * the first exists, so the extra list holds one or two entries.
	 */
	public static Intent buildLeafletIntent(Context ctx, NaviUIWrapper navItem) {
		Intent i = null;
		ArrayList<String> leaflets = new ArrayList<String>();
		if (navItem.getLeaflet1()!=null && navItem.getLeaflet1().trim().length()>0) {
			leaflets.add(navItem.getLeaflet1());
			if (navItem.getLeaflet2()!=null && navItem.getLeaflet2().trim().length()>0) {
				leaflets.add(navItem.getLeaflet2());
			}
			i = new Intent(ctx, Leaflet.class);
		
			i.putStringArrayListExtra(STOREDASHBOARD_2_LEAFLET_PAYLOAD, leaflets);
		}
		return i;
	}
	
	/**
	 * Inventory requests use storeId and ignore geoPoint, while food and store requests ignore
	 * storeId. Any other interest returns an empty string, and a null interest throws
	 * NullPointerException.
	 */
	public String getUrl(GeoPoint geoPoint, String keyword, String storeId){
		
		
		
		String res = "";
		if (interest.equals(INTEREST_FOOD)) {
			res = GarvotixWebService.getAllFoodInArea(geoPoint, keyword);
		}  else if (interest.equals(INTEREST_STORE)) {
			res = GarvotixWebService.getAllStoreInArea(geoPoint, keyword);
		} else if (interest.equals(INTEREST_INVENTORY)) {
			res = GarvotixWebService.getInventoryFromStoreId(storeId, keyword);
		} 
	
		return res;
		
	}
	
	/**
	 * Takes the interest as an argument, so it does not depend on the instance field.
	 */
	public static String getAreaAdUrl(GeoPoint geopoint, String interest){
		return GarvotixWebService.getAreaAd(geopoint, interest);
	}
	
	/**
	 * Finds an overlay by its drawable resource id, which works because buildPinOverlay creates
	 * one overlay per drawable. Returns the first match, or null when the item has no matching
	 * overlay.
	 */
	public static PinOverlay getPinOverlay(List<Overlay> mapOverlays,
			NaviUIWrapper naviItem) {
		PinOverlay result = null;
		for (Overlay o : mapOverlays) {
			if (o instanceof PinOverlay) {
				if (((PinOverlay)o).getDrawableResource() == naviItem
						.getPinResource()) {
					result = (PinOverlay) o;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Food gives 0.01, store gives 0.05, and inventory or any other value gives 0; a null interest
	 * throws.
	 */
	public double getSearchRadius(){
		double res = 0;
		if (interest.equals(INTEREST_FOOD))
			res = SEARCH_RADIUS_FOOD;
		else if (interest.equals(INTEREST_STORE))
			res = SEARCH_RADIUS_STORE;
		return res;
	}



}
