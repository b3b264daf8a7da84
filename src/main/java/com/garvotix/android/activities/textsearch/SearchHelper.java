package com.garvotix.android.activities.textsearch;

import com.garvotix.android.gson.product.JSONWrapper;
import com.garvotix.android.gson.product.OnlineItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the search keyword, the paging state and the last parsed response, and turns that response
 * into list rows.
 */
public class SearchHelper {

	public static final String INTERCEPT_KEYWORD_ID = "text_search_intercept_id";

	private static final int MAX_PAGES = 5;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	private String keyword;
	private int currentPage = 1;
	private int numPages = 1;

	private JSONWrapper productJson;

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	public int resetPage() {
		currentPage = 1;
		return currentPage;
	}

	/**
	 * Increments before returning, so the first call after resetPage returns 2.
	 */
	public int getNextPage() {
		currentPage++;
		return currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void buildJson(String response) {
		Gson gson = new Gson();

		try {
			productJson = gson.fromJson(response, JSONWrapper.class);
		} catch (JsonSyntaxException e) {
			// in case the response is not json
			productJson = null;
		}
	}

	public JSONWrapper getProductJson() {
		return productJson;
	}

	public ArrayList<SearchUIWrapper> getSearchResult() {
		ArrayList<SearchUIWrapper> res = new ArrayList<SearchUIWrapper>();

		// numPages is set only on the first page and reused for later pages, capped at MAX_PAGES.
		// For example, 12 online pages gives 5, and 3 gives 3.
		if (currentPage == 1 && productJson != null) {
			numPages = (productJson.getTotalOnlinePages() < MAX_PAGES) ? productJson
					.getTotalOnlinePages() : MAX_PAGES;
		}

		// A null response or one reporting zero items yields an empty list with no throbber row.
		if (productJson != null
				&& productJson.getNumberOnlineItemsReturned() > 0) {
			for (OnlineItem o : productJson.getOnlineItems())
				res.add(new SearchUIWrapper(o));

			// A trailing THROBBER row is added only while currentPage is below numPages, so the
			// last allowed page ends without one.
			if (currentPage < numPages) {
				SearchUIWrapper l = new SearchUIWrapper();
				l.setRowType(SearchUIWrapper.THROBBER);
				res.add(l);
			}

			return res;
		}

		return res;
	}

	// this is a regex to test for a 13 digit number
	// used for keyboard entered & speech search entries
	public static boolean EANTester(String s) {
		Pattern pattern = Pattern.compile("^[0-9]{13}$");
		Matcher matcher = pattern.matcher(s);

		// With ^ and $ in the pattern, find only succeeds when the whole string is exactly 13
		// digits.
		return matcher.find();
	}

	// sometimes a person can say a spoken 13 digits number & end up with spaces
	// returns null if not fixable, otherwise returns the fixed one.
	public static String fixEANFromSpeech(String s) {

		// length leaves room for 13 digits plus one or two spaces
		if (s.length() > 13 && s.length() < 16) {
			Pattern pattern = Pattern.compile("[\\s\\d]+");
			Matcher matcher = pattern.matcher(s);

			if (matcher.matches())
				// if you say the 13 in chunks sometimes the speech recog
				// outputs `1 2 3 etc` so we replace each whitespace by none.
				return s.replaceAll("\\s+", "");
		}

		return null;
	}
}
