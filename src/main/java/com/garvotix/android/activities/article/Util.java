package com.garvotix.android.activities.article;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garvotix.android.gson.ad.AdItem;

public class Util {

	public static Intent getIntentForUrl(final Context c, final AdItem ad) {
		Intent i = null;
		/*
		 * Articles, versions and javascript-safe urls are opened within the app
		 * in the Article class; anything else goes to an external viewer.
		 */
		if (ad.getType().equals(AdItem.T_ARTICLE) || ad.getType().equals(AdItem.T_VERSION) || ad.isJavaScriptSafe()) {
			i = new Intent(c, Article.class);
			i.putExtra(Article.ARTICLE_URL_ID, ad.getHtml());
		} else {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getHtml()));
		}

		return i;
	}

}
