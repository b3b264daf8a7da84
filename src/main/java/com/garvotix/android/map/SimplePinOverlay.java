/*
 * ItemizedOverlay backed by its own list, with one marker drawable anchored at its bottom centre.
 * Every change to the list is followed by populate, which makes the base class read size and
 * createItem again.
 */
package com.garvotix.android.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * One marker drawable for a few plain points.
 */
public class SimplePinOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public SimplePinOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		// Populating the empty list at construction readies the overlay before any item is added.
		populate();
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		populate();
	}

	public void clearOverlay() {
		items.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
