package com.garvotix.android.gson.review;

/**
 * DEFAULT CLASS CONSTRUCTORS OF CONVERTED GSON CLASSES WILL BE AUTOMATICALLY INVOKED BY THE GSON LIBRARY
 */
public class ReviewItem {

	private String title;
	private double score;
	private String description;

	public String getTitle() {
		return title;
	}

	public double getScore() {
		return score;
	}

	public String getDescription() {
		return description;
	}
}
