/*
 * Holds one advertisement entry: its id, large and small image strings, HTML, title, subtitle,
 * type string, version number and a JavaScript flag, all set and read through plain accessors.
 */
package com.garvotix.android.gson.ad;

public class AdItem {

	/**
	 * The T_ strings are the known values for the type field; setType accepts any string, so any
	 * comparison against them is left to callers.
	 */
	public static final String T_FRONT_AD = "front";
	public static final String T_ARTICLE = "article";
	public static final String T_CATEGORY_AD = "category";
	public static final String T_AREA_STORE_AD = "areastore";
	public static final String T_AREA_FOOD_AD = "areafood";	
	public static final String T_VERSION = "version";
	
	private int id;
	private String imglarge;
	private String imgsmall;
	private String html;
	private String title;
	private String subtitle;
	private String type;
	private int version;
	/**
	 * Defaults to false until setJavaScriptSafe is called; nothing in this class inspects the html
	 * to decide it.
	 */
	private boolean isJavaScriptSafe;
	
	public void setHtml(String html) {
		this.html = html;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setImglarge(String imglarge) {
		this.imglarge = imglarge;
	}
	
	public void setImgsmall(String imgsmall) {
		this.imgsmall = imgsmall;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getHtml() {
		return html;
	}
	
	public int getId() {
		return id;
	}
	
	public String getImglarge() {
		return imglarge;
	}
	
	public String getImgsmall() {
		return imgsmall;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
	
	public int getVersion() {
		return version;
	}

	/**
	 * Static accessors that return the article and version constants unchanged.
	 */
	public static String gettArticle() {
		return T_ARTICLE;
	}
	
	public static String gettVersion() {
		return T_VERSION;
	}

	public boolean isJavaScriptSafe() {
		return isJavaScriptSafe;
	}

	public void setJavaScriptSafe(boolean isJavaScriptSafe) {
		this.isJavaScriptSafe = isJavaScriptSafe;
	}

}
