/*
 * MapActivity counterpart of SideMenuActivity that passes each side menu call on to its SideMenu.
 * It stays abstract because MapActivity requires subclasses to implement isRouteDisplayed.
 */
package com.garvotix.android.side;

import com.google.android.maps.MapActivity;

/**
 * A map screen with the side menu beside its layout.
 */
public abstract class SideMenuMapActivity extends MapActivity {

	/**
	 * Built in the field initializer. The constructor only stores the activity, and the views are
	 * looked up later in initSideMenu.
	 */
	private final SideMenu sideMenu = new SideMenu(this);

	protected void initSideMenu(int layout, String className) {
		sideMenu.initSideMenu(layout, className);
	}

	protected void refreshAdapter() {
		sideMenu.refreshAdapter();
	}

	protected void newInstallAnimateLeftSide() {
		sideMenu.newInstallAnimateLeftSide();
	}

	protected void changeClassName(String className) {
		sideMenu.changeClassName(className);
	}
}
