/*
 * Shows a web page passed in through the intent in a WebView and routes its links: mailto:,
 * market:, search:, barcode:, activity: and browser: links start other activities, while every
 * other link loads in the same WebView. A throbber animation and a ViewFlipper mark loading.
 * onPageFinished advances the flipper after each page, so links loaded in the view advance it once
 * before loading to keep the two calls in step. The AQuery instance made in onCreate serves every
 * view lookup.
 */
package com.garvotix.android.activities.article;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.activities.product.DashboardHelper;
import com.garvotix.android.activities.textsearch.Search;
import com.garvotix.android.activities.textsearch.SearchHelper;
import com.garvotix.android.side.SideMenuActivity;
import com.garvotix.android.side.SideMenuMapActivity;
import com.google.zxing.client.android.CaptureActivity;

public class Article extends Activity {

	private AQuery aquery;
	/**
	 * Intent extra key holding the URL that onCreate hands to init.
	 */
	public static final String ARTICLE_URL_ID = "article_url_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		aquery = new AQuery(this);
		setContentView(R.layout.article);

		String url = getIntent().getStringExtra(ARTICLE_URL_ID);
		init(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears AQuery's cache off the UI thread as the screen goes away.
		AQUtility.cleanCacheAsync(this);
	}

	private void init(String url) {
		// Starts the throbber before the first page begins to load.
		initAnim();
		aquery.id(R.id.article_close)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		aquery.id(R.id.article_webview);

		aquery.id(R.id.article_webview).getWebView().getSettings()
				.setJavaScriptEnabled(true);

		aquery.id(R.id.article_webview).getWebView().getSettings()
				.setBuiltInZoomControls(true);

    // Opens pages at 125 percent of their size.
    aquery.id(R.id.article_webview).getWebView().setInitialScale(125);

		// The client is installed before the first loadUrl below, so the initial page's finish
		// also reaches onPageFinished.
		aquery.id(R.id.article_webview).getWebView()
				.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
					    String url) {

						/**
             * Intercepts the custom url schemes; any other link is loaded
             * inside the webview
             */

						if (url.startsWith("mailto:")) {

							// mailto: links become a send-to intent with a preset subject, and the
							// chooser lets the user pick a mail app.
							final Intent intent = new Intent(
							    Intent.ACTION_SENDTO);
							intent.setType("text/plain");
							intent.setData(Uri.parse(url));
							intent.putExtra(
							    Intent.EXTRA_SUBJECT,
							    getText(R.string.email_subject_feedback));
							startActivity(Intent.createChooser(intent,
							    getText(R.string.choose_application)));

						} else if (url.startsWith("market:")) {

							final Intent i = new Intent(Intent.ACTION_VIEW,
							    Uri.parse(url));
							// The opened activity is kept out of the history stack and is cleared
							// when the task is reset.
							i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(Intent.createChooser(i,
							    getText(R.string.choose_application)));

						} else

							/**
							 * Handles search intercept
							 */
							if (url.startsWith("search:")) {
								// The text after the 7-character "search:" prefix becomes the
								// keyword, so search:milk passes milk.
								Intent i = new Intent(Article.this,
								    Search.class);
								i.putExtra(SearchHelper.INTERCEPT_KEYWORD_ID,
								    url.substring(7));
								startActivity(i);
							}

							else

								/**
								 * Handles barcode intercept
								 */
								if (url.startsWith("barcode:")) {
									// Drops the 8-character "barcode:" prefix, so barcode:123
									// passes EAN 123 to the dashboard.
									Intent i = new Intent(Article.this,
									    Dashboard.class);
									i.putExtra(DashboardHelper.EAN_INPUT_ID,
									    url.substring(8));
									startActivity(i);
								}

								else

									/**
									 * Handles activity intercept
									 */
									if (url.startsWith("activity:")) {
										try {
											// The rest after the 9-character "activity:" prefix
											// must be a fully qualified class name; a name that
											// cannot be found is caught below and the link does
											// nothing.
											Class<?> screen = Class.forName(url.substring(9));
											Intent i = new Intent(
											    Article.this, screen);
											// only the screens of the side menu open from a page
											if (SideMenuActivity.class.isAssignableFrom(screen)
											    || SideMenuMapActivity.class.isAssignableFrom(screen)
											    || screen == CaptureActivity.class)
												startActivity(i);
										} catch (ClassNotFoundException e) {

										}
									}

									else

										/**
										 * Handles browser intercept
										 */
										if (url.startsWith("browser:")) {
											Intent i = new Intent(
											    Intent.ACTION_VIEW);
											// Strips the 8-character "browser:" prefix and hands
											// the rest to whatever app can view it.
											i.setData(Uri.parse(url
											    .substring(8)));
											startActivity(i);
										}

										else

										{
											/**
											 * Update throbber
											 */
											((ViewFlipper) aquery
											    .id(R.id.article_flipper)
											    .getView()).showNext();
											// Restarts the throbber for the new page; loadUrl is
											// called here because returning true keeps the WebView
											// from loading the link itself.
											initAnim();
											view.loadUrl(url);
										}

						// Returning true for every URL tells the WebView the app has handled it,
						// so plain links load only through the explicit call above.
						return true;
					}

					/**
					 * Stops the throbber when the page is loaded
					 */
					@Override
					public void onPageFinished(WebView view, String url) {
						// Advances the flipper once per finished page, matching the showNext done
						// before each in-view link load.
						aquery.id(R.id.article_throbber)
						    .getImageView().clearAnimation();
						((ViewFlipper) aquery
						    .id(R.id.article_flipper).getView()).showNext();
					}

				});

		// Initial load; unlike later links it does not advance the flipper first.
		aquery.id(R.id.article_webview).getWebView().loadUrl(url);
	}

	/**
	 * Start throbber animation
	 */
	private void initAnim() {

		// Casts the throbber's drawable, so the layout must give this image an animation-list
		// drawable or the cast throws.
		AnimationDrawable throbberAnim = (AnimationDrawable) aquery
		    .id(R.id.article_throbber).getImageView().getDrawable();
		// start is posted to the view's queue so it runs after onCreate, once the view is
		// attached.
		aquery.id(R.id.article_throbber).getImageView()
		    .post(new Starter(throbberAnim));

	}

	/**
	 * Runnable that starts the given frame animation when the view's queue reaches it.
	 */
	class Starter implements Runnable {

		private AnimationDrawable anim;

		public Starter(AnimationDrawable throbberAnim) {
			this.anim = throbberAnim;
		}

		@Override
		public void run() {
			anim.start();
		}

	}

}
