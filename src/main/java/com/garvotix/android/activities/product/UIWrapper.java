/*
 * Product row model that copies an OnlineItem and adds two list-display fields: a row type and
 * whether the description is shown.
 */
package com.garvotix.android.activities.product;

import com.garvotix.android.gson.product.OnlineItem;

/**
 * This class is used to personalised the product.
 * 
 */
public class UIWrapper extends OnlineItem {
	
	/**
	 * Row kinds stored in rowType; a new wrapper starts as NORMAL.
	 */
	public static final int NORMAL 		= 0;
	public static final int THROBBER 	= 1;
	public static final int FINALPADDING 	= 2;
	
	private int rowType = NORMAL;
	
	private boolean descriptionVisible;
	
	/**
	 * Copies the listed fields one by one from o. A null o leaves every inherited field at its
	 * default.
	 */
	public UIWrapper(OnlineItem o){
		if (o != null){
			super.setEan(o.getEan());
			super.setName(o.getName());
			super.setPrice(o.getPrice());
			super.setCurrency(o.getCurrency());
			super.setApiName(o.getApiName());
			super.setDescription(o.getDescription());
			super.setItemUrl(o.getItemUrl());
			super.setStoreUrl(o.getStoreUrl());
			super.setStoreName(o.getStoreName());
			super.setFreeShipping(o.isFreeShipping());
			super.setNew(o.isNew());
			super.setCategoryId(o.getCategoryId());
			super.setDealPrice(o.getDealPrice());
			super.setDealAvailable(o.isDealAvailable());
			super.setScore(o.getScore());
			super.setReviewCount(o.getReviewCount());
			super.setCacheMark(o.isCacheMark());
		}
	}
	
	public void setRowType(int typ){
		rowType = typ;
	}
	
	public int getRowType(){
		return rowType;
	}
	
	public void setDescriptionVisible(boolean isDescriptionVisible){
		descriptionVisible = isDescriptionVisible;
	}

	public boolean isDescriptionVisible() {
		return descriptionVisible;
	}
	
}
