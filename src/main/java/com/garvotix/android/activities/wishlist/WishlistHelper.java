/*
 * Loads every stored item from the database and splits the list into pages of ten wrapped rows,
 * counting pages from 1. build must run before getNumPages or getPagedList reflect the data. The
 * page setters move the page without bounds checks.
 */
package com.garvotix.android.activities.wishlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.Spanned;

import com.garvotix.android.R;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.sqlite.SQLiteItem;

import java.util.ArrayList;

public class WishlistHelper {
	
	private ArrayList<SQLiteItem> sqlItemList;
	
	private static int ITEMS_PER_PAGE = 10;
	private int currentPage = 1;
	private int numPages;
	
	/**
	 * numPages is recomputed only when getAll returns a list; for example, 25 items gives
	 * ceil(2.5) = 3 pages. If getAll returns null, the previous count stays.
	 */
	public void build(SQLiteDatabase db) {
		sqlItemList = SQLiteItem.getAll(db);
		if(sqlItemList != null)
			numPages = (int)  Math.ceil( (double) sqlItemList.size() / ITEMS_PER_PAGE );
	}
	
	public ArrayList<SQLiteItem> getSqlItemList() {
		return sqlItemList;
	}
	
	public int getNumPages() {
		return numPages;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public void resetPage() {
		currentPage = 1;
	}
	
	public void setNextPage() {
		currentPage++;
	}
	
	public void setPreviousPage() {
		currentPage--;
	}
	
	public ArrayList<WishlistUIWrapper> getPagedList( int page ) {
		ArrayList<WishlistUIWrapper> result = new ArrayList<WishlistUIWrapper>();
		if(sqlItemList != null) {
			int upper;
			// For page 3 of 25 items, 30 > 25, so upper is 25 and indices 20 to 24 give five rows.
			if((ITEMS_PER_PAGE * (page)) > sqlItemList.size()) {
				upper = sqlItemList.size();
			} else {
				upper = page * ITEMS_PER_PAGE;
			}
			// Each call builds new wrappers, so checked or processing state does not carry over
			// between calls.
			for(int i = ITEMS_PER_PAGE * (page-1) ; i < upper; i++) {
				result.add(new WishlistUIWrapper(sqlItemList.get(i)));
			}
			return result;
		} else {
			return result;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public Spanned buildEmailMessage(Context context, ArrayList<WishlistUIWrapper> checkedList ) {
		String s = "";
		for(WishlistUIWrapper w : checkedList) {
			// Each checked row adds one line with its name, its price linked to a search by EAN,
			// and its timestamp.
			s += "<br/>" + w.getName() + "&nbsp;" + "<a href=\"" + GarvotixWebService.getGarvotixWebSearchByEan(w.getEan()) + "\">" + context.getText(R.string.yen) + String.valueOf(w.getPrice()) + "</a>" + "&nbsp;" + "(" + w.getTimestamp() + ")"; 
		}
		s += "<br/><br/>" + context.getText(R.string.my_app_link);
		return Html.fromHtml(s);
	}

}
