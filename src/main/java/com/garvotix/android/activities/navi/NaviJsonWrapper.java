/*
 * Wraps a list of NaviUIWrapper entries behind a getter and setter.
 */
package com.garvotix.android.activities.navi;

import java.util.ArrayList;

public class NaviJsonWrapper {
	
	
	/**
	 * Null until setNaviUiItems is called.
	 */
	private ArrayList<NaviUIWrapper> naviUiItems;
	
	
	public void setNaviUiItems(ArrayList<NaviUIWrapper> naviUiItems) {
		this.naviUiItems = naviUiItems;
	}

	public ArrayList<NaviUIWrapper> getNaviUiItems() {
		return naviUiItems;
	}
	

}
