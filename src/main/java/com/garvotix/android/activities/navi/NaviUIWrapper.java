/*
 * Wraps a LocalItem for the navigation list and map by copying its fields and adding UI state:
 * whether it is a product, whether its product panel is expanded, a pin resource id and a position
 * in an overlay. A positive price marks the item as a product, which NaviList uses to choose how a
 * row is drawn and what a tap does. When a user position is given the distance is recomputed from
 * it. A static helper turns a distance into a short label with a unit.
 */
package com.garvotix.android.activities.navi;

import com.garvotix.android.gson.product.LocalItem;
import com.google.android.maps.GeoPoint;

import java.text.DecimalFormat;

public class NaviUIWrapper extends LocalItem  {

	private int pinResource;
	private boolean isProduct;
	private boolean isProductPanelVisible;
	private int positionInOverlay;
	
	/**
	 * Copies the fields of a LocalItem and, if a user position is given,
	 * recomputes the distance from it.
	 * @param source
	 * @param userGeoPoint
	 */
	public NaviUIWrapper(LocalItem source, GeoPoint userGeoPoint){
		this.setEan(source.getEan());
		this.setName(source.getName());
		this.setDescription(source.getDescription());
		this.setCategoryId(source.getCategoryId());
		this.setPrice(source.getPrice());
		this.setCurrency(source.getCurrency());
		this.setApiName(source.getApiName());
		this.setImgMediumUrl(source.getImgMediumUrl());
		this.setImgSmallUrl(source.getImgSmallUrl());
		this.setDescription(source.getDescription());
		this.setItemUrl(source.getItemUrl());
		this.setStoreUrl(source.getStoreUrl());
		this.setStoreName(source.getStoreName());
		this.setFreeShipping(source.isFreeShipping());
		this.setNew(source.isNew());
		this.setCategoryId(source.getCategoryId());
		this.setDealPrice(source.getDealPrice());
		this.setDealAvailable(source.isDealAvailable());
		this.setScore(source.getScore());
		this.setReviewCount(source.getReviewCount());
		this.setCacheMark(source.isCacheMark());
		this.setWebApiImageCredit(source.getWebApiImageCredit());
		this.setWebApiUrl(source.getWebApiUrl());
		this.setStoreId(source.getStoreId());
		this.setStoreType(source.getStoreType());
		this.setLong6(source.getLong6());
		this.setLat6(source.getLat6());
		this.setDistance(source.getDistance());
		this.setAddress(source.getAddress());
		this.setZip(source.getZip());
		this.setPhone(source.getPhone());
		this.setStoreGenre(source.getStoreGenre());
		this.setStoreSubGenreDisplay(source.getStoreSubGenreDisplay());
		this.setStoreSubGenreFilterable(source.getStoreSubGenreFilterable());
		this.setStoreSubGenreOverlayType(source.getStoreSubGenreOverlayType());
		this.setSpecialties(source.getSpecialties());
		this.setStoreOpen(source.getStoreOpen());
		this.setStoreAccess(source.getStoreAccess());
		this.setStorePromo(source.getStorePromo());
		this.setStoreBudget(source.getStoreBudget());
		this.setStoreCouponUrl(source.getStoreCouponUrl());
		this.setLogo(source.getLogo());
		this.setImgFeature(source.getImgFeature());
		this.setWebApiLogo(source.getWebApiLogo());
		this.setLeaflet1(source.getLeaflet1());
		this.setLeaflet2(source.getLeaflet2());
		
		// Any price above zero makes this a product; a zero or negative price leaves it treated as
		// a store.
		if (this.getPrice() > 0) {
			isProduct = true;
		}
		
		if (userGeoPoint != null) {
			// Coordinates are passed as E6 integers; without a user point the distance copied from
			// the source is kept.
			this.setDistance(getDistanceInFloat(userGeoPoint.getLatitudeE6(), userGeoPoint.getLongitudeE6(), source.getLat6(), source.getLong6()));
		}
		
	}
	
	public int getPositionInOverlay(){
		return this.positionInOverlay;
	}
	
	public void setPositionInOverlay(int position){
		this.positionInOverlay = position;
	}
	
	public void setPinResource(int resid){
		this.pinResource = resid;
	}
	
	public int getPinResource(){
		return this.pinResource;
	}
	
	public boolean isProduct(){
		return isProduct;
	}
	
	public boolean isProductPanelVisible(){
		return this.isProductPanelVisible;
	}
	
	public void setProductPanelVisible(boolean value){
		this.isProductPanelVisible = value;
	}
	
	/**
	 * Flipped by a tap on a product row in NaviList and read back when the row is redrawn.
	 */
	public void toggleProductPanelVisibility(){
		if (this.isProductPanelVisible) {
			this.isProductPanelVisible = false;
		} else {
			this.isProductPanelVisible = true;
		}
	}
	
	/**
	 * d is in kilometres and is turned into metres first. For example 0.25 gives 250m, 1.234 gives
	 * 1234 m and so 1.23km, and 1200 gives 1Mm. Zero, negative values and NaN fail every range
	 * test and yield "-".
	 */
	public static String getDistanceUnitString(float d){
		String unit;
		
		float dMeter = d * 1000;
		
		if (dMeter > 0 && dMeter < 1000) {
			DecimalFormat dex = new DecimalFormat("#.#");
			unit = dex.format(dMeter) + "m";
		} else if (dMeter >= 1000 && dMeter < 1000000) {
			DecimalFormat dex = new DecimalFormat("#.##");
			unit = dex.format(dMeter/1000) + "km";
		} else if (dMeter >= 1000000) {
			DecimalFormat dex = new DecimalFormat("#");
			unit = dex.format(dMeter/1000000) + "Mm";
		} else {
			unit = "-";
		}
		
		return unit;
		
	}
	
}
