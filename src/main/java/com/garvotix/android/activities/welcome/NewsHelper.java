package com.garvotix.android.activities.welcome;

import com.garvotix.android.gson.ad.AdItem;
import com.garvotix.android.gson.ad.AdJSONWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class NewsHelper {

	public static final String REQUEST_CODE_ID = "request_code";

	public static final int FIRST_RUN_ID = 1;
	public static final int FIRST_RUN_203_ID = 2;

	private AdJSONWrapper adWrapper;
	private boolean isNewVersionAvailable;
	private int currentVersion;
	private boolean isItemClicked;

	/**
	 * Once set to true, it stays true. Nothing in this class clears it.
	 */
	public boolean isNewVersionAvailable() {
		return isNewVersionAvailable;
	}

	/**
	 * adWrapper becomes null when the response is not valid JSON, so getAdList then returns an
	 * empty list.
	 */
	public void build(String response) {
		Gson gson = new Gson();

		try {
			adWrapper = gson.fromJson(response, AdJSONWrapper.class);

		} catch (JsonSyntaxException e) {
			// in case the response is not json
			adWrapper = null;
		}
	}

	// check here for valid versions and any update messages
	public ArrayList<NewsUIWrapper> getAdList(int currentVersion) {
		ArrayList<NewsUIWrapper> res = new ArrayList<NewsUIWrapper>();

		// A null wrapper or a zero item count returns an empty list and leaves
		// isNewVersionAvailable unchanged.
		if (adWrapper != null && adWrapper.getItemCount() > 0) {
			for (AdItem a : adWrapper.getListAds())
				res.add(new NewsUIWrapper(a));

			// the first item carries the latest version
			if (res.get(0).getVersion() <= currentVersion)
				res.remove(0);
			else
				isNewVersionAvailable = true;

			// This checks whether removing the version item emptied the list. For example, if the
			// first item has version 5 and currentVersion is 5, it is removed and the next item
			// becomes the first and gets the headline display type.
			if (!res.isEmpty())
				res.get(0).setDisplayType(NewsUIWrapper.DISPLAY_TYPE_HEADLINE);
			

			return res;
		}

		return res;
	}

	public void setItemClicked(boolean isItemClicked) {
		this.isItemClicked = isItemClicked;
	}

	public boolean isItemClicked() {
		return isItemClicked;
	}
}
