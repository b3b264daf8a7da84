/*
 * Wraps a stored wishlist entry with the list row's display state (check box, processing, old
 * price, fade) and refreshes its price from a product lookup response. The constructor copies the
 * stored fields from an existing SQLiteItem. buildFromCallback then parses the response and
 * compares the first online item's price with the stored one. When they differ, it writes the new
 * price back through update(db).
 */
package com.garvotix.android.activities.wishlist;

import android.database.sqlite.SQLiteDatabase;

import com.garvotix.android.gson.product.JSONWrapper;
import com.garvotix.android.gson.product.OnlineItem;
import com.garvotix.android.sqlite.SQLiteItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class WishlistUIWrapper extends SQLiteItem {

	private boolean isChecked;
	private boolean isProcessing;
	private boolean isCheckBoxVisible;
	
	private int oldPrice;
	private boolean isOldPriceShown;
	private boolean hasFaded;
	
	/**
	 * Counts calls to buildFromCallback; setCallbackCount lets a caller reset it, for example to
	 * 0, so the next response is handled again.
	 */
	private int callbackCount;
	
	public WishlistUIWrapper(SQLiteItem sqlSource) {
		this.setEan(sqlSource.getEan());
		this.setCurrency(sqlSource.getCurrency());
		this.setName(sqlSource.getName());
		this.setPrice(sqlSource.getPrice());
		this.setStatus(sqlSource.getStatus());
		this.setNote(sqlSource.getNote());
		this.setTimestamp(sqlSource.getTimestamp());
	}
	
	public void setCallbackCount(int callbackCount) {
		this.callbackCount = callbackCount;
	}

	public boolean isChecked() {
		return isChecked;
	}
	
	public boolean isProcessing() {
		return isProcessing;
	}
	
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	public void setProcessing(boolean isProcessing) {
		this.isProcessing = isProcessing;
	}

	public boolean isCheckBoxVisible() {
		return isCheckBoxVisible;
	}

	public void setCheckBoxVisible(boolean isCheckBoxVisible) {
		this.isCheckBoxVisible = isCheckBoxVisible;
	}

	public int getOldPrice() {
		return oldPrice;
	}

	public boolean isOldPriceShown() {
		return isOldPriceShown;
	}

	public void setOldPriceShown(boolean isOldPriceShown) {
		this.isOldPriceShown = isOldPriceShown;
	}

	public boolean hasFaded() {
		return hasFaded;
	}

	public void setHasFaded(boolean hasFaded) {
		this.hasFaded = hasFaded;
	}

	public void buildFromCallback(String response, SQLiteDatabase db) {
		
		// Incremented before the check, so a second or later response sees 2, 3 and so on and is
		// ignored.
		callbackCount++;
		
		// only the first callback is handled
		if (callbackCount == 1) {
			
			// Cleared before parsing, so the row leaves its processing state even when the
			// response cannot be parsed.
			this.isProcessing = false;
			
			Gson gson = new Gson();
			JSONWrapper productJson;
			
			// A malformed response is caught below and changes nothing apart from isProcessing,
			// which is already cleared.
			try {
				productJson = gson.fromJson(response, JSONWrapper.class);

				int newPrice;
				// Reads the count field from the parsed response, not the list size; -1 is the
				// same value OnlineItem uses for an unset price.
				if (productJson.getNumberOnlineItemsReturned() > 0)
					newPrice = productJson.getOnlineItems().get(0).getPrice();
				else // no online item returned: no price
					newPrice = -1;
				
				// Example: stored price 1200 and first online item 980 give oldPrice 1200, price
				// 980 and the old price shown; equal prices leave the database untouched and hide
				// the old price.
				if (this.getPrice() != newPrice) {
					this.oldPrice = this.getPrice();
					this.setPrice(newPrice);
					this.update(db);
					this.isOldPriceShown = true;
				} else {
					this.isOldPriceShown = false;
				}
		
			} catch (JsonSyntaxException e) {}
		}
	}
}
