/*
 * Holds the state of one scanned product: the parsed product, review and ad responses, the
 * matching SQLite row, and values derived from them. The build methods parse JSON with Gson and
 * store null on a syntax error, so callers must check the getters before use. Most derived getters
 * read the product JSON and assume it has already been built. Several of them also cache their
 * result in a field, so the value stays tied to the first product they saw. The SQLite row is
 * loaded by barcode, compared with the first online price to detect a drop, and then written back
 * by insdate.
 */
package com.garvotix.android.activities.product;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import com.garvotix.android.R;
import com.garvotix.android.gson.ad.AdJSONWrapper;
import com.garvotix.android.gson.product.JSONWrapper;
import com.garvotix.android.gson.product.LocalItem;
import com.garvotix.android.gson.product.OnlineItem;
import com.garvotix.android.gson.product.StandardItem;
import com.garvotix.android.gson.review.ReviewJSONWrapper;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.sqlite.SQLiteItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DashboardHelper {

	/**
	 * Keys for values passed between screens; Online reads the product JSON under
	 * INITIAL_PRODUCT_JSON_ID.
	 */
	public static final String INITIAL_PRODUCT_JSON_ID = "INITIAL_PRODUCT_JSON_ID";
	public static final String BARCODE_ID = "BARCODE_ID";
	public static final String CATEGORY_CODE_ID = "CATEGORY_CODE_ID";
	public static final String EAN_INPUT_ID = "EAN_INPUT_ID";
	public static final String REVIEW_ID = "REVIEW_ID";
	public static final String PRODUCT_URL = "PRODUCT_URL";
	public static final String TWEET_MESSAGE = "TWEET_MESSAGE";

	private SQLiteItem sqliteItem;
	private JSONWrapper productJson;
	private ReviewJSONWrapper reviewJson;
	private AdJSONWrapper adJson;
	private String yahooCat;
	private String productName;
	private OnlineItem cheapestOnlineItem;
	private ArrayList<OnlineItem> recommendedOnline;
	/**
	 * Upper bound on the list kept by removeDuplicatesOnOnlineItems.
	 */
	private static final int MAX_RECOMMENDED = 20;

	private static final String YAHOO_SHOPPING_API_STRING = "Yahoo!ショッピング";

	/**
	 * Set only when isOnlinePriceDrop returns true, so it holds the last stored price found higher
	 * than the current one; otherwise it is 0 or a value from an earlier check.
	 */
	private int oldPrice;

	public void buildSQLiteItem(String ean, SQLiteDatabase db) {
		// Replaces any earlier row, and a null result makes insdate insert instead of update.
		sqliteItem = SQLiteItem.getByBarcode(ean, db);
	}

	public SQLiteItem getSqliteItem() {
		return sqliteItem;
	}

	public void setSqliteItem(SQLiteItem sqliteItem) {
		this.sqliteItem = sqliteItem;
	}

	public void buildProduct(String response) {

		Gson gson = new Gson();

		// A malformed response leaves productJson null rather than throwing, and the earlier value
		// is discarded either way.
		try {
			productJson = gson.fromJson(response, JSONWrapper.class);
		} catch (JsonSyntaxException jse) {
			productJson = null;
		}

	}

	public void buildAd(String response) {

		Gson gson = new Gson();

		try {
			adJson = gson.fromJson(response, AdJSONWrapper.class);
		} catch (JsonSyntaxException jse) {
			adJson = null;
		}

	}

	public void buildReview(String response) {

		Gson gson = new Gson();

		try {
			reviewJson = gson.fromJson(response, ReviewJSONWrapper.class);
		} catch (JsonSyntaxException jse) {
			reviewJson = null;
		}

	}

	public String getProductJsonString() {
		Gson gson = new Gson();
		// A null product serialises to the text null.
		return gson.toJson(productJson);
	}

	public String getReviewJsonString() {
		Gson gson = new Gson();
		return gson.toJson(reviewJson);
	}

	public ReviewJSONWrapper getReviewJson() {
		return reviewJson;
	}

	public JSONWrapper getProductJson() {
		return productJson;
	}

	public void setProductJson(JSONWrapper productJson) {
		this.productJson = productJson;
	}

	public boolean isOnlinePriceDrop() {
		boolean res = false;

		// True only when a row exists, at least one online item came back, the stored price is
		// positive and the first online item's price is lower. For example, stored 1500 against a
		// first online price of 1280 gives true and an oldPrice of 1500, while a stored 0 never
		// counts as a drop.
		if (sqliteItem != null
				&& productJson != null
				&& productJson.getNumberOnlineItemsReturned() > 0
				&& productJson.getOnlineItems().get(0).getPrice() < sqliteItem
						.getPrice() && sqliteItem.getPrice() > 0) {
			oldPrice = sqliteItem.getPrice();
			res = true;
		}

		return res;
	}

	public void insdate(SQLiteDatabase db) {
		// An existing row is refreshed in place; otherwise a new row is built from the product
		// JSON, which must be non-null and have at least one online item because the price comes
		// from getOnlineLowestPrice.
		if (sqliteItem != null) { // update
			update(db);
		} else { // insert

			SQLiteItem newSQlItem = new SQLiteItem();

			newSQlItem.setEan(getProductJson().getStandardItem().getEan());
			newSQlItem.setName(getProductName());
			newSQlItem.setPrice(getOnlineLowestPrice());
			// New rows start with an empty note and status 0; the timestamp uses a fixed US locale
			// so its digits and format are the same on every device.
			newSQlItem.setNote("");
			newSQlItem.setStatus(0);
			newSQlItem.setTimestamp(new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));

			newSQlItem.save(db);
		}
	}

	public void update(SQLiteDatabase db) {
		// Only price, name and timestamp change; note and status keep their stored values.
		sqliteItem.setPrice(getOnlineLowestPrice());
		sqliteItem.setName(getProductName());
		sqliteItem.setTimestamp(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));

		sqliteItem.update(db);
	}

	public int getOldPrice() {
		return oldPrice;
	}

	public String getYahooCat() {

		// The loop does not stop at the first match, so the last item with that API name wins;
		// when none matches, the field stays null and the next call scans again.
		if (yahooCat == null) {
			for (OnlineItem o : getProductJson().getOnlineItems()) {
				if (o.getApiName().equals(YAHOO_SHOPPING_API_STRING)) {
					yahooCat = o.getCategoryId();
				}
			}
		}

		return yahooCat;
	}

	public ArrayList<Uri> getPreviewUris() {
		ArrayList<Uri> result = new ArrayList<Uri>();

		String standardMediumImgUrl = getProductJson().getStandardItem()
				.getImgMediumUrl();

		// The standard image comes first when its URL is not blank after trimming; online URLs are
		// only checked for being empty, not trimmed.
		if (standardMediumImgUrl != null
				&& !standardMediumImgUrl.trim().equals("")) {
			result.add(Uri.parse(standardMediumImgUrl));
		}

		// At most Preview.MAX_ONLINE_PREVIEW online items are looked at, taken from the front of
		// the list, and fewer when fewer came back.
		int n = getProductJson().getNumberOnlineItemsReturned() <= Preview.MAX_ONLINE_PREVIEW ? getProductJson()
				.getNumberOnlineItemsReturned() : Preview.MAX_ONLINE_PREVIEW;

		for (int i = 0; i < n; i++) {
			if (getProductJson().getOnlineItems().get(i).getImgMediumUrl() != null
					&& !getProductJson().getOnlineItems().get(i)
							.getImgMediumUrl().equals("")) {
				result.add(Uri.parse(getProductJson().getOnlineItems().get(i)
						.getImgMediumUrl()));
			}
		}

		return result;
	}

	public String getProductName() {

		if (productName == null) {

			// "Default" marks that nothing was found yet. The preference order is the standard
			// name, then the first non-blank online name, then the first non-blank local name. The
			// result is cached, so later product pages do not change it.
			productName = "Default";
			StandardItem standard = getProductJson().getStandardItem();
			String standardName = standard.getName();

			if (standardName != null && !standardName.trim().equals("")) {
				productName = standardName;
			} else if (getProductJson().getNumberOnlineItemsReturned() > 0) {
				for (OnlineItem oi : getProductJson().getOnlineItems()) {
					String nameOnline = oi.getName();
					if (nameOnline != null && !nameOnline.trim().equals("")) {
						productName = nameOnline;
						break;
					}
				}
			}
			// Local names are looked at when no other name was found.
			if (productName.equals("Default") && getProductJson().getNumberLocalItemsReturned() > 0) {
				for (LocalItem li : getProductJson().getLocalItems()) {
					String nameLocal = li.getName();
					if (nameLocal != null && !nameLocal.trim().equals("")) {
						productName = nameLocal;
						break;
					}
				}
			}

		}

		return productName;
	}

	public boolean isOnlineAvailable() {
		return getProductJson().getNumberOnlineItemsReturned() > 0;
	}

	public boolean isLocalAvailable() {
		return getProductJson().getNumberLocalItemsReturned() > 0;
	}

	public int getOnlineLowestPrice() {
		// Takes the price of the first item, relying on the order in which the service returns
		// items; an empty list makes get(0) throw.
		return getProductJson().getOnlineItems().get(0).getPrice();
	}

	public int getLocalLowestPrice() {
		return getProductJson().getLocalItems().get(0).getPrice();
	}

	public AdJSONWrapper getAdJson() {
		return adJson;
	}

	public void removeDuplicatesOnOnlineItems(ArrayList<OnlineItem> l) {

		// Items are keyed by EAN alone, so of several items with the same EAN only the first added
		// is kept, and the result comes out sorted by EAN rather than in input order.
		Set<OnlineItem> s = new TreeSet<OnlineItem>(new Comparator<OnlineItem>() {

			@Override
			public int compare(OnlineItem o1, OnlineItem o2) {

				return o1.getEan().compareTo(o2.getEan());
			}
		});

		s.addAll(l);
		recommendedOnline = new ArrayList<OnlineItem>(s);

		// Trimming from the end keeps the entries with the smallest EANs.
		while (recommendedOnline.size() > MAX_RECOMMENDED)
			recommendedOnline.remove(recommendedOnline.size() - 1);

	}

	public ArrayList<OnlineItem> getRecommendedOnline() {
		return recommendedOnline;
	}

	public OnlineItem getCheapestOnlineItem() {
		// Reads the field directly rather than through getProductJson. It returns null when no
		// online item came back, and once set it is not refreshed by later builds.
		if (cheapestOnlineItem == null && productJson.getNumberOnlineItemsReturned() > 0) {
			cheapestOnlineItem = productJson.getOnlineItems().get(0);
		}
		return cheapestOnlineItem;
	}

	public Spanned buildEmailMessage(Context context, String ean) {
		String s = "";
		// Builds HTML from the product name, a link to the web search for this EAN labelled with
		// the yen string and the cheapest price, two line breaks and the app link text;
		// Html.fromHtml turns this into styled text.
		return Html.fromHtml(s
				+ getProductName()
				+ "&nbsp;"
				+ "<a href=\""
				+ GarvotixWebService.getGarvotixWebSearchByEan(ean)
				+ "\">"
				+ context.getText(R.string.yen)
				+ String.valueOf(getCheapestOnlineItem().getPrice())
				+ "</a>"
				+ "<br/><br/>"
				+ context.getText(R.string.my_app_link));
	}
	
	public String getNumOfOnlines() {
		// For example, 10 items on this page with 3 total pages gives "(10+)", while a single page
		// gives "(10)".
		String numOnlines = "(" + String.valueOf(getProductJson().getNumberOnlineItemsReturned());
		if (getProductJson().getTotalOnlinePages() > 1) {
			numOnlines += "+";
		}
		numOnlines = numOnlines + ")";
		
		return numOnlines;
	}

	public String getNums(int i) {
		String numString = "(" + String.valueOf(i) + ")";
		
		return numString;
	}
}
