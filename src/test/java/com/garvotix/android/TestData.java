/*
 * Holds one JSON answer that tests pass to TestServer.start, with the EAN constants spliced in so
 * tests can name the same products. The products differ in detail: the first has two online
 * offers, reviews and a category id matching a category ad, the second one offer, the third none.
 * Only the first store has an inventory row, for the first product, priced 180.
 */
package com.garvotix.android;

/**
 * Data for the stubs/ web API server in tests: three products, two stores near Tokyo station.
 */
public class TestData {

	/**
	 * EANs used both inside JSON and by tests that look products up or check intent extras.
	 */
	public static final String APPLE = "4901234567894", PEAR = "4901234567900", CAMERA = "4909876543210";

	/**
	 * lat6 and long6 are microdegrees as GeoPoint takes them. A {base} URL loads as the server's
	 * base URL plus the rest, as StoreTest checks for the leaflets.
	 */
	public static final String JSON = "{\"products\":["
			+ "{\"ean\":\"" + APPLE + "\",\"name\":\"Apple juice\",\"imgSmallUrl\":\"{base}img/a.png\",\"imgMediumUrl\":\"{base}img/a.png\","
			+ "\"online\":[{\"apiName\":\"Yahoo!ショッピング\",\"categoryId\":\"c1\",\"storeName\":\"Shop B\",\"price\":250,\"description\":\"Fresh\"},"
			+ "{\"apiName\":\"Rakuten\",\"storeName\":\"Shop A\",\"price\":198}],"
			+ "\"reviews\":[{\"title\":\"Good\",\"score\":4,\"description\":\"Tasty\"},{\"title\":\"Fine\",\"score\":3}]},"
			+ "{\"ean\":\"" + PEAR + "\",\"name\":\"Pear juice\",\"imgMediumUrl\":\"{base}img/p.png\",\"online\":[{\"apiName\":\"Rakuten\",\"storeName\":\"Shop A\",\"price\":300}]},"
			+ "{\"ean\":\"" + CAMERA + "\",\"name\":\"Camera\",\"imgMediumUrl\":\"{base}img/c.png\",\"online\":[]}],"
			+ "\"stores\":["
			+ "{\"storeId\":\"s1\",\"storeName\":\"Super One\",\"storeGenre\":\"store\",\"storeSubGenreOverlayType\":\"supermarket\","
			+ "\"storeSubGenreDisplay\":\"Supermarket\",\"lat6\":35681000,\"long6\":139767000,\"address\":\"1 Marunouchi\","
			+ "\"inventory\":[{\"ean\":\"" + APPLE + "\",\"price\":180}]},"
			+ "{\"storeId\":\"f1\",\"storeName\":\"Cafe Two\",\"storeGenre\":\"food\",\"storeSubGenreOverlayType\":\"cafe\","
			+ "\"storeSubGenreDisplay\":\"Cafe\",\"lat6\":35682000,\"long6\":139768000,\"address\":\"2 Marunouchi\"}],"
			+ "\"ads\":{\"category\":{\"c1\":[{\"type\":\"category\",\"title\":\"Juice fair\",\"subtitle\":\"All week\",\"html\":\"{base}web\"}]}}}";
}
