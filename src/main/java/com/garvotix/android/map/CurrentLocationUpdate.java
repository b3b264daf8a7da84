/*
 * Asks the enabled GPS and network providers for updates and delivers one Location to a
 * LocationResult. Two paths race: the listener's first fix, or the lastKnown runnable posted
 * TIMEOUT later. Each path calls stop first, which removes both the pending runnable and the
 * listener, so whichever runs first is the one that reports. All callbacks run on the main looper.
 */
package com.garvotix.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the enabled location providers for one fix. The first fix is handed on; when none comes
 * within TIMEOUT, the newest last known location, or null.
 */
public class CurrentLocationUpdate {

	/**
	 * Milliseconds, so the fallback runs 20 seconds after getLocation.
	 */
	public static final long TIMEOUT = 20000L;

	private LocationManager lm;
	private LocationResult locationResult;
	/**
	 * Bound to the main looper, the same thread the location updates are requested on, so the
	 * timeout and the fixes never run at the same time.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			stop();
			locationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private final Runnable lastKnown = new Runnable() {
		public void run() {
			stop();
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				// Keeps the fix with the newest time. Providers with no last location are skipped,
				// so best stays null when none has one.
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
			locationResult.gotLocation(best);
		}
	};

	private void stop() {
		handler.removeCallbacks(lastKnown);
		lm.removeUpdates(listener);
	}

	/**
	 * @return false when no provider is enabled; the result is then null at once
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		// The manager is looked up once and reused by later calls.
		if (lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean any = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (lm.isProviderEnabled(provider)) {
				// A minimum time and distance of zero ask for the first fix as soon as the
				// provider has one.
				lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
				any = true;
			}
		}
		if (!any) {
			// The callback runs synchronously before false is returned, and no timeout is posted.
			result.gotLocation(null);
			return false;
		}
		handler.postDelayed(lastKnown, TIMEOUT);
		return true;
	}
}
