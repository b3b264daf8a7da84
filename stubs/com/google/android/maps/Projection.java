/*
 * Stand-in for Google Maps v1 (a renderer and host add-on, not rebuilt): converts between points
 * and screen pixels of a MapView, a plain equirectangular view of 256 * 2^zoom pixels around the
 * world.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerDegree() {
		return 256.0 * (1 << mapView.zoom) / 360.0;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - c.getLongitudeE6()) / 1E6 * pixelsPerDegree());
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - c.getLatitudeE6()) / 1E6 * pixelsPerDegree());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.center;
		return new GeoPoint((int) (c.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / pixelsPerDegree() * 1E6),
				(int) (c.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / pixelsPerDegree() * 1E6));
	}

	/** meters along the equator, 111320 m a degree */
	public float metersToEquatorPixels(float meters) {
		return (float) (meters / 111320.0 * pixelsPerDegree());
	}
}
