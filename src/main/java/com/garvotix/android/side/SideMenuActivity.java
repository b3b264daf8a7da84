/*
 * Plain Activity base that passes each side menu call on to a SideMenu built for this activity.
 * Subclasses must call initSideMenu before the other three methods.
 */
package com.garvotix.android.side;

import android.app.Activity;

/**
 * A screen with the side menu beside its layout.
 */
public class SideMenuActivity extends Activity {

	/**
	 * Built in the field initializer. SideMenu's constructor only stores the activity, so nothing
	 * touches the context this early.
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
