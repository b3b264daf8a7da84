/*
 * Map overlay that fills a circle of the given radius, in degrees, around the center with a
 * translucent colour read from resources.
 */
package com.garvotix.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.garvotix.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Shades the search radius, given in degrees, around the center.
 */
public class OpaqueOverlay extends Overlay {

	private final GeoPoint center;
	private final double radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OpaqueOverlay(Context context, GeoPoint center, double radius) {
		this.center = center;
		this.radius = radius;
		paint.setColor(context.getResources().getColor(R.color.slategrayC2DFFFalpha40));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass or for a zero or negative radius.
		if (shadow || radius <= 0)
			return;
		Point c = mapView.getProjection().toPixels(center, null);
		Point edge = mapView.getProjection().toPixels(
				new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6() + (int) (radius * 1E6)), null);
		canvas.drawCircle(c.x, c.y, Math.abs(edge.x - c.x), paint);
	}
}
