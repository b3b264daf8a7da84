/*
 * Extends DashboardHelper with paging for the online list. It keeps the current page number, the
 * page total from the first response and a cache of held-back items, and turns each parsed page
 * into display rows. Each new page replaces the parsed product, and getDisplayList merges it with
 * the cached items.
 */
package com.garvotix.android.activities.product;

import com.garvotix.android.gson.product.OnlineItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OnlineHelper extends DashboardHelper {
	
	/**
	 * Pages are numbered from 1, and getNextPage advances this before each request.
	 */
	private int currentPage = 1;
	
	private int numPages;
	
	private ArrayList<UIWrapper> cache = new ArrayList<UIWrapper>();
	
	private String ean;
	
	/**
	 * The intent string must parse, since a null product fails here; the EAN and page total come
	 * from the first page only.
	 */
	public OnlineHelper(String intentString) {
		buildProduct(intentString);
		ean = getProductJson().getStandardItem().getEan();
		numPages = getProductJson().getTotalOnlinePages();
	}
	
	public String getEan() {
		return ean;
	}

	public ArrayList<UIWrapper> getDisplayList() {
		ArrayList<UIWrapper> temp = new ArrayList<UIWrapper>();
				
		for (OnlineItem source : getProductJson().getOnlineItems()) {
			temp.add(new UIWrapper(source));
		}
		// Cached items from earlier pages are merged with the new page, and the whole set is
		// re-sorted by price.
		if (!cache.isEmpty()) {
			temp.addAll(cache);
			cache.clear();
			temp = sortUIWrapperByPrice(temp);
		}
		
		ArrayList<UIWrapper> display = new ArrayList<UIWrapper>();
		
		int cacheIndex = 0;
		// Rows up to the first wrapper marked for caching are shown now. That wrapper and all
		// after it are held back with the mark cleared, to be merged into the next page.
		for (int i = cacheIndex; i < temp.size(); i++) {
			if (temp.get(i).isCacheMark()) {
				break;
			}
			else {
				display.add(temp.get(i));
				cacheIndex++;
			}
		}
		for (int ii = cacheIndex; ii < temp.size(); ii++) {
			temp.get(ii).setCacheMark(false);
			cache.add(temp.get(ii));
		}
		// While pages remain, a loading row is appended; on the last page the cache is flushed
		// before the closing row. If currentPage exceeds numPages, neither row is added.
		if (currentPage < numPages) {
			// loading row for the next page
			UIWrapper throbberRow = new UIWrapper(null);
			throbberRow.setRowType(UIWrapper.THROBBER);
			display.add(throbberRow);
		}
		else if(currentPage == numPages) {
			display.addAll(cache);
			// closing row after the last page
			UIWrapper throbberEnd = new UIWrapper(null);
			throbberEnd.setRowType(UIWrapper.FINALPADDING);
			display.add(throbberEnd);
		}

		return display;
	}
	
	public int getNextPage() {
		// Increments before returning, so the first call gives 2; each call moves the counter, so
		// it must be made once per request.
		this.currentPage++;
		return this.currentPage;
	}
	
	public int getCurrentPage() {
		return this.currentPage;
	}
	
	public int getNumPages() {
		return this.numPages;
	}
	
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	

	public static ArrayList<UIWrapper> sortUIWrapperByPrice(ArrayList<UIWrapper> in) {
		Collections.sort(in, new UIWrapperRank());
		return in;
	}
	
	public static class UIWrapperRank implements Comparator<UIWrapper> {
		
		@Override
		public int compare(UIWrapper a1, UIWrapper a2) {
			// Sorts by ascending price; for example, 1200 against 980 gives 220, so the 980 item
			// sorts first.
			return a1.getPrice() - a2.getPrice();
		}
	}
	
	
}
