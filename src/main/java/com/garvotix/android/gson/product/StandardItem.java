/*
 * Extends BasicItem with two per-service category ids, a hit count and an info string, each kept
 * behind plain accessors.
 */
package com.garvotix.android.gson.product;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 */
public class StandardItem extends BasicItem {
	private String yahooCategoryId;
	private String rakutenCategoryId;
	/**
	 * Defaults to 0 when not set, so a missing value cannot be told apart from zero hits.
	 */
	private int hits;
	private String info;
	
	public int getHits() {
		return hits;
	}

	public String getInfo() {
		return info;
	}

	public String getYahooCategoryId() {
		return yahooCategoryId;
	}
	
	public void setHits(int hits) {
		this.hits = hits;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}
	
	public void setYahooCategoryId(String yahooCategoryId) {
		this.yahooCategoryId = yahooCategoryId;
	}

	public String getRakutenCategoryId() {
		return rakutenCategoryId;
	}

	public void setRakutenCategoryId(String rakutenCategoryId) {
		this.rakutenCategoryId = rakutenCategoryId;
	}
	
}
