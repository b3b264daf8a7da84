/*
 * Describes a product offer from one source: the source API name, category, currency, description,
 * score and review count, store name and URLs, item URL, and deal flag and deal price. It also
 * carries a price and a new-item flag, both with non-zero defaults. LocalItem extends it with
 * store data, and JSONWrapper holds lists of it and sorts them by price.
 */
package com.garvotix.android.gson.product;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 */
public class OnlineItem extends BasicItem {
	
	/**
	 * Labels for local and online items; nothing in this class reads them.
	 */
	public static final String TYPE_LOCAL = "local";
	public static final String TYPE_ONLINE = "online";
	
	private String apiName;
	private String categoryId;
	private String currency;
	private String description;
	/**
	 * A double, unlike the int prices.
	 */
	private double score;
	private int reviewCount;
	private String storeName;
	private String storeUrl; 
	private String webApiUrl;
	private String webApiImageCredit;
	
	private String itemUrl;
	private boolean isDealAvailable;
	/**
	 * Kept apart from price; getDealPrice returns it whether or not isDealAvailable is set, so the
	 * flag has to be checked separately to tell whether it applies.
	 */
	private int dealPrice;
    
	/**
	 * -1 stands for no price; WishlistUIWrapper uses the same value when a lookup returns no
	 * online item, and sorting by price puts such items first.
	 */
	private int price = -1; // overwritten by json API
	/**
	 * Starts true, so an item counts as new until setNew(false) is called.
	 */
	private boolean isNew = true; // overwritten by json API
	
	/*
	 * Non Gson related variables
	 */
    private boolean isFreeShipping;
	private boolean isCacheMark;
    private String webApiLogo;

	public String getWebApiImageCredit() {
		return webApiImageCredit;
	}

	public void setWebApiImageCredit(String webApiImageCredit) {
		this.webApiImageCredit = webApiImageCredit;
	}

	public String getWebApiUrl() {
		return webApiUrl;
	}

	public void setWebApiUrl(String webApiUrl) {
		this.webApiUrl = webApiUrl;
	}
	
	public int getDealPrice() {
		return dealPrice;
	}
	
	public void setItemUrl(String itemUrl) {
		this.itemUrl = itemUrl;
	}
	
	public String getItemUrl() {
		return itemUrl;
	}
	
	public void setDealAvailable(boolean isDealAvailable) {
		this.isDealAvailable = isDealAvailable;
	}
	
	public void setDealPrice(int dealPrice) {
		this.dealPrice = dealPrice;
	}
	
	public boolean isDealAvailable() {
		return isDealAvailable;
	}

	public String getApiName() {
		return apiName;
	}
	
	public int getPrice() {
		return price;
	}
	
	public void setPrice(int price) {
		this.price = price;
	}
	
	public String getCategoryId() {
		return categoryId;
	}
	
	public String getCurrency() {
		return this.currency;
	}

	public String getDescription() {
		return description;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public double getScore() {
		return score;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFreeShipping(boolean isFreeShipping) {
		this.isFreeShipping = isFreeShipping;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreName() {
		return this.storeName;
	}

	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}

	public String getStoreUrl() {
		return this.storeUrl;
	}

	public boolean isFreeShipping() {
		return isFreeShipping;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setCacheMark(boolean isCacheMark) {
		this.isCacheMark = isCacheMark;
	}

	public boolean isCacheMark() {
		return isCacheMark;
	}

	public void setWebApiLogo(String webApiLogo) {
		this.webApiLogo = webApiLogo;
	}

	public String getWebApiLogo() {
		return webApiLogo;
	}

}
