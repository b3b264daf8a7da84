/*
 * One scanned EAN in the batch list, able to save itself because it is an SQLiteItem. It starts
 * out requesting. The first lookup response clears that state and, if an item was found, copies
 * its currency, name and price, adds the current time, saves the row and marks it available.
 */
package com.garvotix.android.activities.scan;

import android.database.sqlite.SQLiteDatabase;

import com.garvotix.android.gson.product.JSONWrapper;
import com.garvotix.android.gson.product.OnlineItem;
import com.garvotix.android.sqlite.SQLiteItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BatchUIWrapper extends SQLiteItem {

	private int callbackCount;
	/**
	 * isRequesting starts true, so the first time the row is drawn it triggers a lookup.
	 */
	private boolean isAvailable, isRequesting = true;

	public void setRequesting(boolean isRequesting) {
		this.isRequesting = isRequesting;
	}

	public boolean isRequesting() {
		return isRequesting;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * The timestamp uses the device's local time in the layout SQLite datetime functions accept,
	 * for example 2000-01-31 13:05:09.
	 */
	public void buildSqlItem(OnlineItem online) {
		super.setCurrency(online.getCurrency());
		super.setName(online.getName());
		super.setPrice(online.getPrice());
		// The format should respect the datetime format of SQLite
		super.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
	}

	/**
	 * @param eanList contains all the ean read, each we be encapsulated in its own wrapper
	 * @return The wrapper list to give to the array adapter
	 */
	public static ArrayList<BatchUIWrapper> buildWrapperList(ArrayList<String> eanList) {
		// Builds one wrapper per EAN in the given order, so a duplicate EAN gets its own row. A
		// null list throws.
		ArrayList<BatchUIWrapper> res = new ArrayList<BatchUIWrapper>();
		for (String s : eanList) {
			BatchUIWrapper b = new BatchUIWrapper();
			b.setEan(s);
			res.add(b);
		}
		return res;
	}

	/**
	 * Will fill itself with data from the original callback
	 * 
	 * @param response callback json result
	 */
	public void buildFromCallback(String response, SQLiteDatabase db) {
		// Only the first response is handled. Later ones, caused by repeated row redraws, are
		// counted and ignored, so the item is never saved twice.
		callbackCount++;
		if (callbackCount == 1) {
			// Cleared before parsing, so an empty or bad response still ends the searching state
			// and leaves the row not available.
			isRequesting = false;
			Gson gson = new Gson();
			try {
				JSONWrapper wr = gson.fromJson(response, JSONWrapper.class);
				// Only the first returned item is used; a null result or zero items leaves
				// isAvailable false.
				if (wr != null && wr.getNumberOnlineItemsReturned() > 0) {
					buildSqlItem(wr.getOnlineItems().get(0));
					save(db);
					isAvailable = true;
				}
			} catch (JsonSyntaxException e) {
			}
		}
	}
}
