/*
 * Collects one product search result: online and local item lists, an optional list of live items,
 * a standard item, and counters for items and online pages. The item lists start empty, so results
 * can be appended page by page with the add methods. The count methods recompute counters from the
 * current list sizes, while the set methods overwrite them directly.
 */
package com.garvotix.android.gson.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 */
public class JSONWrapper {
	
	/**
	 * Created empty so addOnlineItems and addLocalItems can append without a null check;
	 * setOnlineItems replaces this list, after which appends go into the caller's list.
	 */
	private ArrayList<OnlineItem> onlineItems = new ArrayList<OnlineItem>();
	private ArrayList<LocalItem> localItems = new ArrayList<LocalItem>();
    
    private ArrayList<LocalItem> live;
	private StandardItem standardItem;
	private int numberOnlineItemsReturned;
	private int numberLocalItemsReturned;
	private int numberLiveItemsReturned;
	private int totalOnlinePages;
	private int currentOnlinePage;
	
	/**
	 * Null input is ignored; duplicates are kept, since addAll appends items as given.
	 */
	public void addOnlineItems(ArrayList<OnlineItem> in) {
		if (in != null)
			this.onlineItems.addAll(in);
	}
	
	public void addLocalItems(ArrayList<LocalItem> in) {
		if (in != null)
			this.localItems.addAll(in);
	}
	
	public void setLive(ArrayList<LocalItem> live) {
		this.live = live;
	}
	
	public void setStandardItem(StandardItem standardItem) {
		this.standardItem = standardItem;
	}

	
	// only ever raises the stored page count
	public void setTotalOnlinePages(int totalOnlinePages) {
		// Example: with 5 stored, a call with 3 keeps 5 and a call with 7 stores 7.
		if (totalOnlinePages > this.totalOnlinePages)
			this.totalOnlinePages = totalOnlinePages;
	}
	
	public void setCurrentOnlinePage(int currentOnlinePage) {
		this.currentOnlinePage = currentOnlinePage;
	}

	public void countNumberOnlineItemsReturned() {
		this.numberOnlineItemsReturned = this.onlineItems.size();
	}
	
	public void countNumberLocalItemsReturned() {
		this.numberLocalItemsReturned = this.localItems.size();
	}
	
	/**
	 * With no live list, the previous count stays as it was rather than dropping to 0.
	 */
	public void countNumberLiveItemsReturned() {
		if (this.live != null)
			this.numberLiveItemsReturned = this.live.size();
	}
	
	public void setNumberLocalItemsReturned(int numberLocalItemsReturned) {
		this.numberLocalItemsReturned = numberLocalItemsReturned;
	}
	
	public int getNumberLocalItemsReturned() {
		return numberLocalItemsReturned;
	}
	
	
	public void setNumberOnlineItemsReturned(int numberOnlineItemsReturned) {
		this.numberOnlineItemsReturned = numberOnlineItemsReturned;
	}
	public int getNumberOnlineItemsReturned() {
		return numberOnlineItemsReturned;
	}
	public int getCurrentOnlinePage() {
		return currentOnlinePage;
	}
	public ArrayList<LocalItem> getLive() {
		return live;
	}
	public void setNumberLiveItemsReturned(int numberLiveItemsReturned) {
		this.numberLiveItemsReturned = numberLiveItemsReturned;
	}
	public int getNumberLiveItemsReturned() {
		return numberLiveItemsReturned;
	}
	public ArrayList<LocalItem> getLocalItems() {
		return localItems;
	}
	public ArrayList<OnlineItem> getOnlineItems() {
		return onlineItems;
	}
	public int getTotalOnlinePages() {
		return totalOnlinePages;
	}
	public StandardItem getStandardItem() {
		return standardItem;
	}

	public static class ItemRank implements Comparator<OnlineItem> {
		@Override
		public int compare(OnlineItem c1, OnlineItem c2) {
	        // Orders by ascending price, so items still at OnlineItem's default of -1 sort before
	        // priced ones.
	        return (c1.getPrice() - c2.getPrice());
		}
	}
	
	/**
	 * Sorts the given list in place and returns the same list object.
	 */
	public static ArrayList<OnlineItem> sortOnlineItemsByPrice(ArrayList<OnlineItem> in) {
		Collections.sort(in, new ItemRank());
		return in;
	}
	
	public void setOnlineItems(ArrayList<OnlineItem> onlineItems) {
		this.onlineItems = onlineItems;
	}

}
