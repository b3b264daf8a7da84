/*
 * Extends an online product item with store data: a position in micro-degrees, address, store id,
 * type, genre, opening, access, budget, promotion and coupon strings, contact details, images and
 * leaflets. Fields are set and read through plain accessors. The static helper turns two
 * micro-degree positions into a great-circle distance in kilometres, which a caller can keep with
 * setDistance.
 */
package com.garvotix.android.gson.product;

import java.util.ArrayList;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 */
public class LocalItem extends OnlineItem {
	
	/**
	 * Known values for storeGenre; setStoreGenre accepts any string, so these serve only for
	 * callers to compare against.
	 */
	public static final String GENRE_FOOD = "food";
	public static final String GENRE_STORE = "store";
	public static final String GENRE_INVENTORY = "inventory";
	
	/*
	 * Following will be useful for LocalItem
	 */
	private int lat6;
	/**
	 * lat6 and long6 are degrees multiplied by 1,000,000, as the division by 1e6 in
	 * getDistanceInFloat shows.
	 */
	private int long6;
	private String address;
	private String storeId;
	private String storeType;
	private String storeAccess;
	private String storeOpen;
	private String storeGenre;
	private String storeBudget;
	private String storePromo;
	private String storeSubGenreDisplay;
	private String storeSubGenreFilterable;
	private String storeSubGenreOverlayType;
	private String storeCouponUrl;
	
	private String phone;
	/**
	 * Held as given and null until set.
	 */
	private ArrayList<String> specialties;
	
	private String zip;
	private String logo;
	private String imgFeature;
	private String leaflet1;
	private String leaflet2;
	/*
	 * Non -Gson related variables
	 */
	private float distance;
	
	
	// haversine distance between two points given in micro-degrees
	public static float getDistanceInFloat(int lat1, int lng1, int lat2, int lng2) {
    // Mean earth radius, which makes the result come out in kilometres.
    double earthRadius = 6371; //kilometers
    // Integer micro-degree differences are scaled back to degrees first; for example, 35010000 -
    // 35000000 = 10000 gives 0.01 degrees, about 0.0001745 radians.
    double dLat = Math.toRadians((lat2-lat1)/1e6);
    double dLng = Math.toRadians((lng2-lng1)/1e6);
    // Haversine term: the squared sine of each half-difference, with the longitude part weighted
    // by the cosines of both latitudes.
    double a = Math.pow(Math.sin(dLat/2), 2) +
               Math.pow(Math.sin(dLng/2), 2) * Math.cos(Math.toRadians(lat1/1e6)) * Math.cos(Math.toRadians(lat2/1e6)); 
    // Central angle; for the 0.01 degree example c is about 0.0001745, and multiplied by 6371 this
    // gives about 1.11 km.
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    double dist = earthRadius * c;

    // Narrowed to float, matching the type setDistance takes.
    return (float) dist;
    }
	
	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public float getDistance() {
		return distance;
	}

	/**
	 * Nothing in this class fills distance, so it reads 0 until a caller sets it.
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

	public String getStorePromo() {
		return storePromo;
	}

	public void setStorePromo(String storePromo) {
		this.storePromo = storePromo;
	}

	public String getStoreBudget() {
		return storeBudget;
	}

	public void setStoreBudget(String storeBudget) {
		this.storeBudget = storeBudget;
	}

	public String getStoreCouponUrl() {
		return storeCouponUrl;
	}

	public void setStoreCouponUrl(String storeCouponUrl) {
		this.storeCouponUrl = storeCouponUrl;
	}

	public String getStoreGenre() {
		return storeGenre;
	}

	public void setStoreGenre(String storeGenre) {
		this.storeGenre = storeGenre;
	}

	public String getStoreOpen() {
		return storeOpen;
	}

	public void setStoreOpen(String storeOpen) {
		this.storeOpen = storeOpen;
	}

	public String getStoreAccess() {
		return storeAccess;
	}

	public void setStoreAccess(String storeAccess) {
		this.storeAccess = storeAccess;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public void setLong6(int long6) {
		this.long6 = long6;
	}
	
	public void setLat6(int lat6) {
		this.lat6 = lat6;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public void setStoreSubGenreDisplay(String storeSubGenreDisplay) {
		this.storeSubGenreDisplay = storeSubGenreDisplay;
	}

	public void setStoreSubGenreFilterable(String storeSubGenreFilterable) {
		this.storeSubGenreFilterable = storeSubGenreFilterable;
	}

	public void setStoreSubGenreOverlayType(String storeSubGenreOverlayType) {
		this.storeSubGenreOverlayType = storeSubGenreOverlayType;
	}

	public String getStoreSubGenreDisplay() {
		return storeSubGenreDisplay;
	}

	public String getStoreSubGenreFilterable() {
		return storeSubGenreFilterable;
	}

	public String getStoreSubGenreOverlayType() {
		return storeSubGenreOverlayType;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setSpecialties(ArrayList<String> specialties) {
		this.specialties = specialties;
	}
	
	public ArrayList<String> getSpecialties() {
		return specialties;
	}
	
	public int getLong6() {
		return long6;
	}
	
	public int getLat6() {
		return lat6;
	}
	
	public String getAddress() {
		return this.address;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getZip() {
		return zip;
	}

	public String getPhone() {
		return phone;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getImgFeature() {
		return imgFeature;
	}

	public void setImgFeature(String imgFeature) {
		this.imgFeature = imgFeature;
	}

	public void setLeaflet1(String leaflet1) {
		this.leaflet1 = leaflet1;
	}

	public void setLeaflet2(String leaflet2) {
		this.leaflet2 = leaflet2;
	}

	public String getLeaflet1() {
		return leaflet1;
	}

	public String getLeaflet2() {
		return leaflet2;
	}

	
}
