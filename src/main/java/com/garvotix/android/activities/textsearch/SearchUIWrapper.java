/*
 * List row built from an OnlineItem: the copy constructor takes its ean, name, price, small image
 * URL and score, and rowType picks normal, throbber or final padding.
 */
package com.garvotix.android.activities.textsearch;

import com.garvotix.android.gson.product.OnlineItem;

public class SearchUIWrapper extends OnlineItem {
	
	public static final int NORMAL = 0;
	public static final int THROBBER = 1;
	public static final int FINALPADDING = 2;
	
	/**
	 * Left unset, this is 0, which equals NORMAL.
	 */
	private int rowType;

	public SearchUIWrapper() {
	}

	public SearchUIWrapper(OnlineItem o) {
		super.setEan(o.getEan());
		super.setName(o.getName());
		super.setPrice(o.getPrice());
		super.setImgSmallUrl(o.getImgSmallUrl());
		super.setScore(o.getScore());
	}

	public int getRowType() {
		return rowType;
	}

	public void setRowType(int rowType) {
		this.rowType = rowType;
	}
}
