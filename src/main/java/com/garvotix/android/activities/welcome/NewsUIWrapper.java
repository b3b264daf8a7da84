/*
 * Copies an AdItem's fields into a subclass that adds two UI states: whether the row is visible,
 * which starts true, and a display type that picks the headline or the normal layout.
 */
package com.garvotix.android.activities.welcome;

import com.garvotix.android.gson.ad.AdItem;

public class NewsUIWrapper extends AdItem {
	public static final int DISPLAY_TYPE_NORMAL = 0;
	public static final int DISPLAY_TYPE_HEADLINE = 1;

	private boolean isVisible;
	/**
	 * This stays at 0, which is DISPLAY_TYPE_NORMAL, until setDisplayType is called.
	 */
	private int displayType;

	public NewsUIWrapper(AdItem item) {
		setHtml(item.getHtml());
		setId(item.getId());
		setImglarge(item.getImglarge());
		setImgsmall(item.getImgsmall());
		setSubtitle(item.getSubtitle());
		setTitle(item.getTitle());
		setType(item.getType());
		setVersion(item.getVersion());
		setJavaScriptSafe(item.isJavaScriptSafe());
		isVisible = true;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public int getDisplayType() {
		return this.displayType;
	}
}
