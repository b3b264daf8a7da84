/*
 * Drives the Article screen's WebView client through each link scheme it handles and checks which
 * intent, if any, each link starts. The test calls shouldOverrideUrlLoading directly, then reads
 * the shadow activity's queue of started intents, so each getNextStartedActivity pops the intent
 * from the link just before it. A link that starts nothing leaves the queue empty, which the null
 * checks rely on.
 */
package com.garvotix.android.activities.article;

import android.content.Intent;
import android.webkit.WebView;

import com.garvotix.android.R;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.activities.textsearch.Search;
import com.garvotix.android.activities.twitter.Tweet;
import com.garvotix.android.activities.wishlist.Wishlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	@Test
	public void linksStartWhatTheyNameAndOthersLoadInTheWebView() {
		// Only the URL handed to the WebView is compared, so no server is started for this test.
		Intent start = new Intent().putExtra(Article.ARTICLE_URL_ID, "http://127.0.0.1:1/article");
		Article article = Robolectric.buildActivity(Article.class, start).setup().get();
		WebView web = article.findViewById(R.id.article_webview);
		assertEquals("http://127.0.0.1:1/article", shadowOf(web).getLastLoadedUrl());
		ShadowActivity shadow = shadowOf(article);

		// A mailto link comes back wrapped in a chooser whose inner intent is a SENDTO.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:someone@example.com");
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// A market link also goes through a chooser; the inner intent carries the whole link as
		// its data.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x");
		chooser = shadow.getNextStartedActivity();
		assertEquals("market://details?id=x", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		// The search and barcode schemes hand the rest of the link, as an extra, to the text
		// search and the product dashboard.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "search:juice");
		Intent i = shadow.getNextStartedActivity();
		assertEquals(Search.class.getName(), i.getComponent().getClassName());
		assertEquals("juice", i.getStringExtra("text_search_intercept_id"));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "barcode:4901234567894");
		i = shadow.getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), i.getComponent().getClassName());
		assertEquals("4901234567894", i.getStringExtra("EAN_INPUT_ID"));

		// The activity scheme opens the named class only when it is allowed: Wishlist opens, Tweet
		// does not, as the assertion message says.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "activity:" + Wishlist.class.getName());
		assertEquals(Wishlist.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "activity:" + Tweet.class.getName());
		assertEquals("a screen outside the side menu does not open", null, shadow.getNextStartedActivity());

		// The browser scheme drops its prefix and opens the rest with ACTION_VIEW.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "browser:http://example.com/");
		i = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.com/", i.getDataString());

		// A plain http link stays in the WebView and starts nothing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:1/next");
		assertEquals("http://127.0.0.1:1/next", shadowOf(web).getLastLoadedUrl());
		assertEquals(null, shadow.getNextStartedActivity());
	}
}
