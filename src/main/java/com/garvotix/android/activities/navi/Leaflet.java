/*
 * Shows pages whose URLs arrive in the launching intent, one at a time in a WebView, with close,
 * next and previous controls and an "n/total" counter. onCreate reads the URL list, then init
 * wires the buttons, starts the throbber and loads the first URL. Each page change reloads the
 * WebView, updates the counter and restarts the throbber, and onPageFinished stops it and flips
 * the ViewFlipper.
 */
package com.garvotix.android.activities.navi;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;

import java.util.ArrayList;

public class Leaflet extends Activity {

	private ArrayList<String> urls;
	/**
	 * One-based position of the shown page; the URL index is currentPage - 1.
	 */
	private int currentPage = 1;
	private AQuery aquery;

	/**
	 * Posted to the throbber view so the AnimationDrawable starts from the UI queue after onCreate
	 * has returned.
	 */
	class Starter implements Runnable {
		private AnimationDrawable anim;

		public Starter(AnimationDrawable throbberAnim) {
			anim = throbberAnim;
		}

		@Override
		public void run() {
			anim.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.leaflet);

		aquery = new AQuery(this);
		urls = getIntent().getStringArrayListExtra(
				NaviHelper.STOREDASHBOARD_2_LEAFLET_PAYLOAD);

		// Must follow reading urls, since init uses its size and first element; an empty list
		// fails at urls.get(0).
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AQUtility.cleanCacheAsync(this);
	}

	private void init() {
		setClose();
		aquery.id(R.id.leaflet_page_count).text(
				String.valueOf(currentPage) + "/"
						+ String.valueOf(urls.size()));
		setPageCounter();
		initAnim();

		aquery.id(R.id.leaflet_webview).getWebView().getSettings()
				.setBuiltInZoomControls(true);
		aquery.id(R.id.leaflet_webview).getWebView().getSettings()
				.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		aquery.id(R.id.leaflet_webview).getWebView()
				.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Loading links in the same view keeps navigation inside this WebView;
						// returning true marks the URL as handled.
						view.loadUrl(url);
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						aquery.id(R.id.leaflet_throbber).getImageView()
								.clearAnimation();
						((AnimationDrawable) aquery.id(R.id.leaflet_throbber).getImageView()
								.getDrawable()).stop();
						((ViewFlipper) aquery.id(R.id.leaflet_flipper).getView()).showNext();
					}
				});

		aquery.id(R.id.leaflet_webview).getWebView().loadUrl(urls.get(0));
	}

	private void initAnim() {
		AnimationDrawable throbberAnim = (AnimationDrawable) aquery.id(
				R.id.leaflet_throbber).getImageView().getDrawable();
		// Start the animation once the view is attached
		aquery.id(R.id.leaflet_throbber).getImageView()
				.post(new Starter(throbberAnim));
	}

	private void setPageCounter() {
		aquery.id(R.id.leaflet_next).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps forward: with 3 URLs, next on page 3 gives 4, which exceeds 3, so it
				// becomes 1 and loads urls.get(0).
				currentPage++;
				if (currentPage > urls.size()) {
					currentPage = 1;
				}

				aquery.id(R.id.leaflet_webview).getWebView()
						.loadUrl(urls.get(currentPage - 1));
				aquery.id(R.id.leaflet_page_count).text(
						String.valueOf(currentPage) + "/"
								+ String.valueOf(urls.size()));
				aquery.id(R.id.leaflet_throbber).getImageView()
						.clearAnimation();
				// Restarts the throbber for the new load, since onPageFinished stopped it.
				initAnim();
				((ViewFlipper) aquery.id(R.id.leaflet_flipper).getView()).showPrevious();
			}
		});

		aquery.id(R.id.leaflet_previous).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps backward: previous on page 1 gives 0, so it becomes urls.size(), the last
				// page.
				currentPage--;
				if (currentPage < 1) {
					currentPage = urls.size();
				}

				aquery.id(R.id.leaflet_webview).getWebView()
						.loadUrl(urls.get(currentPage - 1));
				aquery.id(R.id.leaflet_page_count).text(
						String.valueOf(currentPage) + "/"
								+ String.valueOf(urls.size()));
				aquery.id(R.id.leaflet_throbber).getImageView()
						.clearAnimation();
				initAnim();
				((ViewFlipper) aquery.id(R.id.leaflet_flipper).getView()).showPrevious();
			}
		});

		// A single page has nowhere to move, so both navigation buttons are hidden.
		if (urls.size() <= 1) {
			aquery.id(R.id.leaflet_next).gone();
			aquery.id(R.id.leaflet_previous).gone();
		}
	}

	private void setClose() {
		aquery.id(R.id.leaflet_close).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
