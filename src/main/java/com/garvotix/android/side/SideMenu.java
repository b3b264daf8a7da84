/*
 * Builds the side menu inside a host activity. initSideMenu replaces the content view with the
 * menu frame, puts the screen's own layout into it and binds the ROWS table to the list. Each row
 * is a title, a screen entry or the location panel. Screen entries are marked when their full name
 * equals className and open that screen when clicked, while the location panel flips the automatic
 * positioning preference. The menu stays hidden until toggle opens it, and each opening refreshes
 * the rows so the location text and mode are current. initSideMenu must run before toggle,
 * refreshAdapter or newInstallAnimateLeftSide, because those use menu and adapter.
 */
package com.garvotix.android.side;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.activities.navi.NaviHelper;
import com.garvotix.android.misc.MyPackage;

/**
 * The slide-in menu beside a screen's layout (layouts horz_scroll_with_list_menu and
 * sidemenu_item), shared by SideMenuActivity and SideMenuMapActivity. It lists the screens, marks
 * the current one and shows the current location with its positioning mode.
 */
class SideMenu {

	/**
	 * Row type codes, stored in column 0 of ROWS.
	 */
	private static final int TITLE = 0, ITEM = 1, LOCATION = 2;

	/** rows: type, text, icon, class name ("Class|mode" starts the class with navi_mode=mode) */
	private static final Object[][] ROWS = {
			{ TITLE, R.string.tag_main, 0, null },
			{ ITEM, R.string.tag_newsmode, R.drawable.news, ".activities.welcome.NewsMain" },
			{ ITEM, R.string.tag_scan, R.drawable.barcode, "com.google.zxing.client.android.CaptureActivity" },
			{ ITEM, R.string.tag_search, R.drawable.search, ".activities.textsearch.Search" },
			{ ITEM, R.string.tag_wishlist, R.drawable.wishlist, ".activities.wishlist.Wishlist" },
			{ ITEM, R.string.tag_livemode, R.drawable.livemode, ".activities.live.Live" },
			{ TITLE, R.string.tag_location, 0, null },
			{ LOCATION, 0, 0, null },
			{ ITEM, R.string.fgl_set_position, R.drawable.setpin, ".activities.navi.Navi|position" },
			{ ITEM, R.string.fgl_search, R.drawable.map, ".activities.navi.Navi|search" }, };

	private final Activity activity;
	/**
	 * The current screen's full class name, compared with each entry's fullName to mark that
	 * entry.
	 */
	private String className;
	private View menu;
	private ArrayAdapter<Object[]> adapter;

	SideMenu(Activity activity) {
		this.activity = activity;
	}

	private String fullName(Object[] row) {
		String name = (String) row[3];
		// A leading dot makes the name relative to the app package, so ".activities.live.Live"
		// gets the package name prepended, while a full name such as the zxing one is kept as
		// given. Any "|mode" suffix stays in the result, so a Navi entry is marked only when
		// className carries the same suffix.
		return name.startsWith(".") ? activity.getPackageName() + name : name;
	}

	void initSideMenu(int layout, String className) {
		this.className = className;
		// The frame layout is set first, and the screen's own layout is then added to its top
		// container.
		activity.setContentView(R.layout.horz_scroll_with_list_menu);
		LinearLayout top = (LinearLayout) activity.findViewById(R.id.top);
		top.addView(activity.getLayoutInflater().inflate(layout, top, false),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		menu = activity.findViewById(R.id.menu);
		View slideButton = activity.findViewById(R.id.slideButton);
		// Layouts without a slide button get no toggle wired to one.
		if (slideButton != null)
			slideButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggle();
				}
			});

		// A custom getView draws the three row shapes. A recycled view is reused as it is, because
		// populate resets the visibility of every part.
		adapter = new ArrayAdapter<Object[]>(activity, R.layout.sidemenu_item, ROWS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = activity.getLayoutInflater().inflate(R.layout.sidemenu_item, parent, false);
				populate(convertView, ROWS[position]);
				return convertView;
			}
		};
		ListView list = (ListView) activity.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClicked(ROWS[position]);
			}
		});
	}

	private void populate(View v, Object[] row) {
		int type = (Integer) row[0];
		// Each row view holds all three shapes, and exactly one of them is made visible, so a view
		// recycled from another row type still shows correctly.
		v.findViewById(R.id.sidemenu_item_title_row).setVisibility(type == TITLE ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.sidemenu_item_item_row).setVisibility(type == ITEM ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.sidemenu_item_location_panel).setVisibility(type == LOCATION ? View.VISIBLE : View.GONE);
		if (type == TITLE) {
			((TextView) v.findViewById(R.id.sidemenu_item_title)).setText((Integer) row[1]);
		} else if (type == ITEM) {
			((TextView) v.findViewById(R.id.sidemenu_item_name)).setText((Integer) row[1]);
			((ImageView) v.findViewById(R.id.sidemenu_item_image)).setImageResource((Integer) row[2]);
			// Selection marks the entry of the current screen.
			v.findViewById(R.id.sidemenu_item_item_row).setSelected(fullName(row).equals(className));
		} else {
			((TextView) v.findViewById(R.id.sidemenu_item_location_name))
					.setText(MyPackage.getCurrentLocationString(activity));
			((TextView) v.findViewById(R.id.sidemenu_item_location_preference))
					.setText(MyPackage.getPositioningMode(activity) ? R.string.tag_current_position_auto
							: R.string.tag_current_position_manual);
		}
	}

	private void onRowClicked(Object[] row) {
		int type = (Integer) row[0];
		// Title rows match neither branch, so clicking one does nothing.
		if (type == LOCATION) {
			// Stores the opposite of the current mode, and the refresh redraws the panel with the
			// new mode text.
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putBoolean(activity.getString(R.string.pref_key_automatic_positioning),
							!MyPackage.getPositioningMode(activity)).commit();
			refreshAdapter();
		} else if (type == ITEM) {
			// The menu closes before any navigation, even when the clicked entry is the current
			// screen.
			menu.setVisibility(View.GONE);
			if (fullName(row).equals(className))
				return;
			// Splits on a literal pipe, escaped because split takes a regex.
			// ".activities.navi.Navi|search" gives the class and the mode "search", and a name
			// without a pipe gives a single part.
			String[] parts = fullName(row).split("\\|");
			Intent i = new Intent().setClassName(activity, parts[0]);
			if (parts.length > 1)
				i.putExtra(NaviHelper.NAVI_MODE, parts[1]);
			activity.startActivity(i);
		}
	}

	void toggle() {
		if (menu.getVisibility() == View.VISIBLE) {
			menu.setVisibility(View.GONE);
		} else {
			refreshAdapter();
			menu.setVisibility(View.VISIBLE);
			// The slide-in animation plays only when the menu opens.
			menu.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
		}
	}

	void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	void newInstallAnimateLeftSide() {
		// Opens the menu only when it is hidden, because toggle would otherwise close it.
		if (menu.getVisibility() != View.VISIBLE)
			toggle();
	}

	void changeClassName(String className) {
		// Changes which entry is marked. The change shows after the next refresh or opening.
		this.className = className;
	}
}
