package com.garvotix.android.misc;

import com.google.android.maps.GeoPoint;

/**
 * Constants shared by the screens: the default position, preference keys and the Twitter
 * application credentials.
 */
public class MyConstants {

	/** Tokyo station, the position used until the user's own is known. */
	public static final GeoPoint TOKYO_GEOPOINT = new GeoPoint(35681236, 139767125);

	// first launch flags
	public static final String KEY_IS_SHOWN_FIRST_INTRO_V240 = "is_shown_first_intro_v240";
	public static final String KEY_IS_SHOWN_FIRST_HELP_LIVE_MODE = "is_shown_first_help_live_mode";

	// stored position
	public static final String KEY_GEOPOINT_LAT6 = "geopoint_lat6";
	public static final String KEY_GEOPOINT_LONG6 = "geopoint_long6";
	public static final String KEY_LOCATION_STRING = "location_string";

	// twitter
	public static final String TWITTER_PREFERENCE_NAME = "twitter-credentials";
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
}
