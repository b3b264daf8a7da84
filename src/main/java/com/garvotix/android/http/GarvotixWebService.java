/*
 * Builds each request URL of the web API as a plain string. Each method appends a path and query
 * to getBaseUrl, passes string arguments through encode and positions through point, and the
 * caller fetches the returned URL. The class keeps no state, so the base is read again on every
 * call, and a change to the system property affects the next URL built.
 */
package com.garvotix.android.http;

import com.google.android.maps.GeoPoint;

import java.net.URLEncoder;

/**
 * Builds the URLs of the web API. The base URL comes from the system property
 * "garvotix.server".
 */
public class GarvotixWebService {

	public static String getBaseUrl() {
		// The base must end with a slash, because paths such as "news?" are appended straight
		// after it. The local default is used only while the property is unset.
		return System.getProperty("garvotix.server", "http://localhost:8080/");
	}

	private static String encode(String s) {
		// A null argument becomes an empty value, so a null location gives "location=&". The
		// one-argument URLEncoder.encode uses the platform default charset.
		return s == null ? "" : URLEncoder.encode(s);
	}

	private static String point(GeoPoint p) {
		// Microdegree integers are sent as they are, so latitude 35681236 gives
		// "lat6=35681236&long6=...".
		return "lat6=" + p.getLatitudeE6() + "&long6=" + p.getLongitudeE6();
	}

	public static String getGarvotixNews(String id, GeoPoint geoPoint) {
		return getBaseUrl() + "news?id=" + encode(id) + "&" + point(geoPoint);
	}

	public static String getProductDashboardInit(String ean, int page, int count, String location,
			GeoPoint geoPoint, boolean isAutomaticPositioning) {
		// The boolean is written as the text "true" or "false" by string concatenation.
		return getBaseUrl() + "product?ean=" + encode(ean) + "&page=" + page + "&count=" + count
				+ "&location=" + encode(location) + "&" + point(geoPoint) + "&auto=" + isAutomaticPositioning;
	}

	/** keyword comes URL-encoded already */
	public static String getTextSearch(String keyword, int page, int count) {
		// Unlike the other parameters, keyword is not passed through encode, so a null keyword is
		// written as the text "null".
		return getBaseUrl() + "search?keyword=" + keyword + "&page=" + page + "&count=" + count;
	}

	public static String getGarvotixOnlineProduct(String ean, int page, int count) {
		return getBaseUrl() + "online?ean=" + encode(ean) + "&page=" + page + "&count=" + count;
	}

	public static String getProductDashboardReview(String ean) {
		return getBaseUrl() + "review?ean=" + encode(ean);
	}

	public static String getProductDashboardCategoryAd(String categoryId) {
		return getBaseUrl() + "categoryad?category=" + encode(categoryId);
	}

	public static String getProductDashboarsRecommendedItems(String categoryId, int count) {
		return getBaseUrl() + "recommend?category=" + encode(categoryId) + "&count=" + count;
	}

	public static String getGarvotixLive(int count) {
		return getBaseUrl() + "live?count=" + count;
	}

	public static String getGarvotixWebSearchByEan(String ean) {
		return getBaseUrl() + "web?ean=" + encode(ean);
	}

	public static String getImageSmallS3(String ean) {
		return getBaseUrl() + "img/" + encode(ean) + ".png";
	}

	public static String getAllFoodInArea(GeoPoint geoPoint, String keyword) {
		return getBaseUrl() + "area?interest=food&" + point(geoPoint) + "&keyword=" + encode(keyword);
	}

	public static String getAllStoreInArea(GeoPoint geoPoint, String keyword) {
		return getBaseUrl() + "area?interest=store&" + point(geoPoint) + "&keyword=" + encode(keyword);
	}

	public static String getInventoryFromStoreId(String storeId, String keyword) {
		return getBaseUrl() + "inventory?storeId=" + encode(storeId) + "&keyword=" + encode(keyword);
	}

	public static String getAreaAd(GeoPoint geoPoint, String interest) {
		return getBaseUrl() + "areaad?interest=" + encode(interest) + "&" + point(geoPoint);
	}
}
