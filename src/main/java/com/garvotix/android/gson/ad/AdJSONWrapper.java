package com.garvotix.android.gson.ad;

import java.util.ArrayList;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 * 
 * !b:build(data) can be called manually to load a list of ads into this object.
 */
public class AdJSONWrapper {
	
	private ArrayList<AdItem> listAds;
	private int itemCount;
	
	
	/*
	 * BUILD INITIAL DATA
	 */
	public void build(ArrayList<AdItem> listAds) {
		// A null or empty list is ignored, keeping the previous list and count (null and 0 on a
		// new object).
		if (listAds != null && !listAds.isEmpty()) {
			this.listAds = listAds;
			this.itemCount = listAds.size();
		}
	}
	
	
	/*
	 * GETTERS
	 */
	public ArrayList<AdItem> getListAds() {
		return listAds;
	}
	public int getItemCount() {
		return itemCount;
	}
	
	/*
	 * SETTERS
	 */
	public void setItemCount(int itemCount) {
		// Not tied to listAds, so it can differ from the list size.
		this.itemCount = itemCount;
	}

}
