/*
 * Stand-in for Google Maps v1 (a renderer and host add-on, not rebuilt): a plain map view with no
 * tiles. It keeps its centre, zoom and overlays, draws the overlays on a plain ground with a grid,
 * and hands a tap to the overlays, topmost first. Child views (balloons) are laid out at the
 * point of their MapView.LayoutParams.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final Paint grid = new Paint();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xDF));
		grid.setColor(Color.rgb(0xBE, 0xBE, 0xBE));
	}

	public MapView(Context context, String apiKey) {
		// The API key is ignored in this stub; the library's MapView needs it to load its map
		// tiles.
		this(context, (AttributeSet) null);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Does nothing in this stub, while the library's MapView shows or hides its built-in zoom
	 * controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int x = 0; x < getWidth(); x += 64)
			canvas.drawLine(x, 0, x, getHeight(), grid);
		for (int y = 0; y < getHeight(); y += 64)
			canvas.drawLine(0, y, getWidth(), y, grid);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			List<Overlay> copy = new ArrayList<Overlay>(overlays);
			for (int i = copy.size() - 1; i >= 0; i--)
				if (copy.get(i).onTap(p, this))
					return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			Point at = new Point(getWidth() / 2, getHeight() / 2);
			if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null)
				projection.toPixels(((LayoutParams) child.getLayoutParams()).point, at);
			// bottom centre on the point
			child.layout(at.x - w / 2, at.y - h, at.x - w / 2 + w, at.y);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;

		/**
		 * The alignment argument is ignored here, so every child sits bottom-centre on its point,
		 * while the library places the child by the given alignment.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
