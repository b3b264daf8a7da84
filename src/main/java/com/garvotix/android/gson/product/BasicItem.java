package com.garvotix.android.gson.product;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 */
public class BasicItem {

	private String ean;
	private String name;
	private String imgSmallUrl;
	private String imgMediumUrl;

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgSmallUrl() {
		return imgSmallUrl;
	}

	public void setImgSmallUrl(String imgSmallUrl) {
		this.imgSmallUrl = imgSmallUrl;
	}

	public String getImgMediumUrl() {
		return imgMediumUrl;
	}

	public void setImgMediumUrl(String imgMediumUrl) {
		this.imgMediumUrl = imgMediumUrl;
	}
}
