/*
 * Map helpers. getAddressString turns a GeoPoint into a readable address through the platform
 * Geocoder, falling back to its coordinates. addBlinkingPoint keeps at most one BlinkingPoint
 * overlay on a MapView by removing older ones before it adds the new one.
 */
package com.garvotix.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;
import java.util.Locale;

public class MyMapUtils {

	/**
	 * @return the address lines of the point by the geocoder, or its coordinates when it has none
	 */
	public static String getAddressString(GeoPoint geoPoint, Context context) {
		// Converts microdegrees to degrees, so 35681236 becomes 35.681236.
		double lat = geoPoint.getLatitudeE6() / 1E6, lng = geoPoint.getLongitudeE6() / 1E6;
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address a = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
					sb.append(i > 0 ? " " : "").append(a.getAddressLine(i));
				if (sb.length() > 0)
					return sb.toString();
			}
		} catch (Exception e) {
			// no geocoder: fall back to the coordinates
		}
		// Locale.US keeps the decimal separator a dot whatever the device locale, giving for
		// example "35.681236, 139.767125".
		return String.format(Locale.US, "%.6f, %.6f", lat, lng);
	}

	/**
	 * Marks the point with the drawable, in place of an earlier mark.
	 */
	public static void addBlinkingPoint(MapView mapView, int drawable, GeoPoint geoPoint) {
		List<Overlay> overlays = mapView.getOverlays();
		// Walks backwards so that removing by index does not skip the element that shifts into the
		// freed slot.
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i) instanceof BlinkingPoint)
				overlays.remove(i);
		overlays.add(new BlinkingPoint(mapView.getContext().getResources().getDrawable(drawable), geoPoint));
		// Forces a redraw so the new marker appears at once.
		mapView.invalidate();
	}

	static class BlinkingPoint extends Overlay {
		private final Drawable drawable;
		private final GeoPoint point;

		BlinkingPoint(Drawable drawable, GeoPoint point) {
			this.drawable = drawable;
			this.point = point;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Overlays are drawn twice, once as a shadow pass, and the marker is drawn only in the
			// normal pass.
			if (shadow)
				return;
			Point p = mapView.getProjection().toPixels(point, null);
			// Half sizes centre the drawable on the point. A 40 by 40 drawable spans 20 pixels on
			// each side of it.
			int w = drawable.getIntrinsicWidth() / 2, h = drawable.getIntrinsicHeight() / 2;
			drawable.setBounds(p.x - w, p.y - h, p.x + w, p.y + h);
			drawable.draw(canvas);
		}
	}
}
