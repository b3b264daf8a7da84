package com.garvotix.android.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvotix.android.R;
import com.garvotix.android.map.MyMapUtils;
import com.google.android.maps.GeoPoint;

import java.util.UUID;

/**
 * Small helpers over the default shared preferences: the user's position and its address, the
 * positioning mode and the first launch flags.
 */
public class MyPackage {

	private static String id;

	/**
	 * @return an anonymous id of this install, sent with the news request
	 */
	public static synchronized String id() {
		if (id == null)
			id = UUID.randomUUID().toString();
		return id;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return the stored position, or MyConstants.TOKYO_GEOPOINT itself when none is stored
	 */
	public static GeoPoint getGeoPoint(Context context) {
		SharedPreferences p = prefs(context);
		if (!p.contains(MyConstants.KEY_GEOPOINT_LAT6))
			return MyConstants.TOKYO_GEOPOINT;
		return new GeoPoint(p.getInt(MyConstants.KEY_GEOPOINT_LAT6, 0), p.getInt(MyConstants.KEY_GEOPOINT_LONG6, 0));
	}

	public static void updateGeoPoint(Context context, GeoPoint geoPoint) {
		prefs(context).edit().putInt(MyConstants.KEY_GEOPOINT_LAT6, geoPoint.getLatitudeE6())
				.putInt(MyConstants.KEY_GEOPOINT_LONG6, geoPoint.getLongitudeE6()).commit();
	}

	/**
	 * Stores the address of geoPoint as the current location string.
	 */
	public static void updateLocationString(Context context, GeoPoint geoPoint) {
		prefs(context).edit().putString(MyConstants.KEY_LOCATION_STRING,
				MyMapUtils.getAddressString(geoPoint, context)).commit();
	}

	public static String getCurrentLocationString(Context context) {
		SharedPreferences p = prefs(context);
		return p.contains(MyConstants.KEY_LOCATION_STRING) ? p.getString(MyConstants.KEY_LOCATION_STRING, null)
				: MyMapUtils.getAddressString(getGeoPoint(context), context);
	}

	/**
	 * @return true for automatic positioning, the default
	 */
	public static boolean getPositioningMode(Context context) {
		return prefs(context).getBoolean(context.getString(R.string.pref_key_automatic_positioning), true);
	}

	/**
	 * @return true while the page of this key has not been shown
	 */
	public static boolean showIntroPageOnFirstLaunch(String key, Context context) {
		return !prefs(context).getBoolean(key, false);
	}

	public static void updateIntroPagePreference(String key, Context context) {
		prefs(context).edit().putBoolean(key, true).commit();
	}

	/**
	 * Shows the help dialog the first time only, per key.
	 */
	public static void showHelpDialogOnFirstLaunch(String key, Context context) {
		if (showIntroPageOnFirstLaunch(key, context)) {
			updateIntroPagePreference(key, context);
			new AlertDialog.Builder(context).setTitle(R.string.livemode)
					.setMessage(R.string.livemode_dialog_content)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	/**
	 * @return {integer part, fraction}, e.g. 3.5 gives {3.0, 0.5}
	 */
	public static double[] getIntAndFrac(double d) {
		double integer = Math.floor(d);
		return new double[] { integer, d - integer };
	}
}
