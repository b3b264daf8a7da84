package com.garvotix.android.gson.review;

import java.util.ArrayList;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 */
public class ReviewJSONWrapper {

	private ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
	private int numberReviewsReturned;
	private double average;

	public ArrayList<ReviewItem> getReviewItems() {
		return reviewItems;
	}

	public int getNumberReviewsReturned() {
		return numberReviewsReturned;
	}

	public double getAverage() {
		return average;
	}
}
