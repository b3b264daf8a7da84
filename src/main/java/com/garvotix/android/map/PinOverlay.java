/*
 * Pin overlay whose items each carry a NaviUIWrapper, held in navis at the same index as the item.
 * A tap first hides the balloons of every PinOverlay on the map, then inflates one balloon
 * anchored at the tapped point and moves the map there. The balloon's close button removes it, and
 * a tap on its body starts StoreDashboard with a flattened NaviHelper that carries the store and
 * the current map center.
 */
package com.garvotix.android.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.activities.navi.NaviHelper;
import com.garvotix.android.activities.navi.NaviUIWrapper;
import com.garvotix.android.activities.navi.StoreDashboard;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The pins of one drawable, each holding its store. A tap on a pin opens its balloon (layout
 * balloon_overlay); a tap on the balloon opens the store's dashboard.
 */
public class PinOverlay extends SimplePinOverlay {

	/**
	 * Parallel to the superclass's item list: entry i belongs to item i.
	 */
	private final ArrayList<NaviUIWrapper> navis = new ArrayList<NaviUIWrapper>();
	private final MapView mapView;
	private final int drawableResource;
	private View balloon;

	public PinOverlay(Drawable defaultMarker, MapView mapView, int drawableResource) {
		super(defaultMarker, mapView);
		this.mapView = mapView;
		this.drawableResource = drawableResource;
	}

	/**
	 * Adds the navi and the item together so that both lists keep the same indexes.
	 */
	public void addOverlay(OverlayItem item, NaviUIWrapper navi) {
		navis.add(navi);
		addOverlay(item);
	}

	public ArrayList<NaviUIWrapper> getOverlayNavis() {
		return navis;
	}

	public int getDrawableResource() {
		return drawableResource;
	}

	@Override
	public void clearOverlay() {
		// Removes the balloon before the items are cleared, since it may point at one of them.
		hideBalloon();
		navis.clear();
		super.clearOverlay();
	}

	public void hideBalloon() {
		if (balloon != null)
			mapView.removeView(balloon);
		// Reset even when nothing was shown, so repeated calls do nothing more.
		balloon = null;
	}

	/** Hides the balloons of every pin overlay on the map. */
	public void hideAllBalloons() {
		// Only PinOverlay instances on this same map are touched. Other overlay types are left
		// alone.
		for (Overlay o : mapView.getOverlays())
			if (o instanceof PinOverlay)
				((PinOverlay) o).hideBalloon();
	}

	@Override
	public boolean onTap(int index) {
		hideAllBalloons();
		final OverlayItem item = getItem(index);
		// Relies on navis being index-aligned with the items.
		final NaviUIWrapper navi = navis.get(index);
		final Context context = mapView.getContext();
		// attachToRoot is false because the view is added below with map layout params that carry
		// the anchor point.
		balloon = LayoutInflater.from(context).inflate(R.layout.balloon_overlay, mapView, false);
		((TextView) balloon.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) balloon.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());
		balloon.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideBalloon();
			}
		});
		balloon.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NaviHelper helper = new NaviHelper();
				helper.setNaviItemPayload(navi);
				// Takes the map center at the moment of the balloon click, not at the moment of
				// the pin tap.
				helper.setCenterGeoPoint(mapView.getMapCenter());
				Intent i = new Intent(context, StoreDashboard.class);
				i.putExtra(NaviHelper.NAVILIST_2_STOREDASHBOARD_PAYLOAD, NaviHelper.flattenNaviHelper(helper));
				context.startActivity(i);
			}
		});
		// BOTTOM_CENTER places the balloon's bottom edge on the pin's point, so the balloon sits
		// above the pin.
		mapView.addView(balloon, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		mapView.getController().animateTo(item.getPoint());
		return true;
	}
}
