/*
 * Shows news items fetched from a web service on a side-menu screen with scan, search and wishlist
 * buttons. onCreate may start a background location refresh, may launch a first-run intro, builds
 * the list adapter and then requests the content. The ajax callback refills the shared newsItems
 * list that the adapter wraps. Tapping a row fades the other rows out, flags their wrappers
 * hidden, and after a delay opens the item. onResume clears those flags again.
 */
package com.garvotix.android.activities.welcome;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.activities.article.Util;
import com.garvotix.android.activities.textsearch.Search;
import com.garvotix.android.activities.wishlist.Wishlist;
import com.garvotix.android.gson.ad.AdItem;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.map.CurrentLocationUpdate;
import com.garvotix.android.misc.MyConstants;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.android.side.SideMenuActivity;
import com.google.android.maps.GeoPoint;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

public class NewsMain extends SideMenuActivity {

	private AQuery aquery;
	private NewsHelper helper;
	/**
	 * The adapter is built over this same list object, so it is refilled in place and never
	 * replaced.
	 */
	private ArrayList<NewsUIWrapper> newsItems = new ArrayList<NewsUIWrapper>();
	private NewsAdapter adapter;

	private CurrentLocationUpdate currentLocUpdate = new CurrentLocationUpdate();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aquery = new AQuery(this);
		helper = new NewsHelper();

		// This is a reference comparison, so the location refresh starts only when the stored
		// point is that very constant object.
		if (MyPackage.getGeoPoint(getApplicationContext()) == MyConstants.TOKYO_GEOPOINT) 
			new LocationUpdater().execute();

		initSideMenu(R.layout.news, getPackageName()+".activities.welcome.NewsMain");
		initBottomPanel();

		// The preference is written only in onActivityResult, so the intro keeps showing on later
		// launches until it has returned once.
		boolean is240FirstRun= MyPackage.showIntroPageOnFirstLaunch(MyConstants.KEY_IS_SHOWN_FIRST_INTRO_V240, getApplicationContext());
		if(is240FirstRun){
			Intent i= new Intent(getApplicationContext(), NewInstallIntro.class);
			i.putExtra(NewsHelper.REQUEST_CODE_ID, NewsHelper.FIRST_RUN_ID);
			startActivityForResult(i, NewsHelper.FIRST_RUN_ID);
		}

		// init must run first because the ajax callback started by getContent calls
		// adapter.notifyDataSetChanged.
		init();
		getContent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==NewsHelper.FIRST_RUN_ID){
			MyPackage.updateIntroPagePreference(MyConstants.KEY_IS_SHOWN_FIRST_INTRO_V240, getApplicationContext());
			newInstallAnimateLeftSide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This undoes the hidden flags set by a row tap. Rebinding then makes populateFrom set
		// every recycled row VISIBLE again, including rows that setFadeOut made INVISIBLE.
		for (NewsUIWrapper wrapper : newsItems) {
			wrapper.setVisible(true);
		}
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AQUtility.cleanCacheAsync(this);
	}

	private void getContent() {
		// The cast below needs frame1 to be an AnimationDrawable. Starting it is posted so it runs
		// after the view is attached.
		aquery.id(R.id.news_throbber).getImageView().setImageResource(R.drawable.frame1);
		AnimationDrawable throbberAnim = (AnimationDrawable) aquery.id(R.id.news_throbber).getImageView().getDrawable();
		aquery.id(R.id.news_throbber).getImageView().post(new Starter(throbberAnim));

		String url= GarvotixWebService.getGarvotixNews(MyPackage.id(), MyPackage.getGeoPoint(this));

		aquery.ajax(url, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String response, AjaxStatus status) {
				aquery.id(R.id.news_throbber).gone().getImageView().clearAnimation();
				helper.build(response);

				// This is the fallback passed to getAdList if the package lookup throws.
				int currentVersion= 999999999;
				try{ currentVersion= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;}
				catch(Exception e){}
				// The list is cleared and refilled rather than reassigned, so the adapter keeps
				// seeing it.
				newsItems.clear(); newsItems.addAll(helper.getAdList(currentVersion));
				if(!newsItems.isEmpty()){
					((ViewFlipper)aquery.id(R.id.news_flipper).getView()).showNext();
					if(helper.isNewVersionAvailable())
						Toast.makeText(NewsMain.this.getApplicationContext()
								, getString(R.string.new_update_available), Toast.LENGTH_LONG).show();
					adapter.notifyDataSetChanged();
				}else aquery.id(R.id.news_na).visible();
			}
		});
	}

	private void init() {
		adapter = new NewsAdapter();
		aquery.id(R.id.news_listview).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				// The flag blocks further taps during the delayed open below; it is reset inside
				// the posted Runnable.
				if (!helper.isItemClicked()) {
					helper.setItemClicked(true);

					// getChildAt indexes only the attached child views, not adapter positions, so
					// indexes up to getCount can return null, hence the null check.
					for (int i = 0; i < parent.getCount(); i++) {
						if (parent.getChildAt(i) != view && parent.getChildAt(i) != null)
							setFadeOut(parent.getChildAt(i));
					}

					// The flags are stored on the wrappers so that rows rebound by getView stay
					// hidden.
					for (int i = 0; i < newsItems.size(); i++) {
						if (i != pos) newsItems.get(i).setVisible(false);
					}

					// Open the clicked item once the other rows have faded out
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							AdItem ad= newsItems.get(pos);
							helper.setItemClicked(false);
							Intent intent;
							// Market links open through an app chooser with no-history flags.
							// Every other item gets its intent from Util.getIntentForUrl.
							if(ad.getHtml().startsWith("market://")){
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getHtml()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
										| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								startActivity(Intent.createChooser(intent, getText(R.string.choose_application)));
							}else{
								intent= Util.getIntentForUrl(NewsMain.this, ad);
								startActivity(intent);
							}
						}
					}, 1300);
				}
			}
		});
	}

	private void initBottomPanel() {
		aquery.id(R.id.news_scan).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewsMain.this, CaptureActivity.class);
				startActivity(i);
			}
		});

		aquery.id(R.id.news_search).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewsMain.this, Search.class);
				startActivity(i);
			}
		});

		aquery.id(R.id.news_wishlist).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewsMain.this, Wishlist.class);
				startActivity(i);
			}
		});
	}

	/**
	 * At the end the view becomes INVISIBLE rather than GONE, so it keeps its space and the list
	 * does not shift.
	 */
	private void setFadeOut(final View view) {
		Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeout.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
			}
		});
		view.startAnimation(fadeout);
	}

	/**
	 * The location request is issued on the UI thread in onPreExecute. The background thread only
	 * waits on flagFound, and onPostExecute refreshes the adapter. The flag is volatile because
	 * the callback writes it while the background thread reads it.
	 */
	private class LocationUpdater extends AsyncTask<Void, Void, Void> {
		private volatile boolean flagFound= false;

		@Override
		protected void onPreExecute() {
			currentLocUpdate.getLocation(NewsMain.this, locationResult);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Polls every 100 ms until gotLocation is called; a null result, when no fix comes,
			// ends the wait too and keeps the stored point.
			while(!flagFound){
				SystemClock.sleep(100L);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshAdapter();
		}

		public CurrentLocationUpdate.LocationResult locationResult= new CurrentLocationUpdate.LocationResult() {

			@Override
			public void gotLocation(Location location) {
				if(location!=null){
					// Degrees become integer microdegrees, e.g. a latitude of 35.5 gives 35500000.
					GeoPoint geopoint= new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
					MyPackage.updateGeoPoint(getApplicationContext(), geopoint);
					MyPackage.updateLocationString(getApplicationContext(), geopoint);
				}
				// The flag is set even for a null location, otherwise doInBackground would loop
				// forever.
				flagFound= true;
			}
		};
	}

	/**
	 * Each row's ArticleHolder is stored as the view tag, so recycled views skip inflation and
	 * lookups.
	 */
	private class NewsAdapter extends ArrayAdapter<NewsUIWrapper> {
		public NewsAdapter() {
			super(NewsMain.this, R.layout.news_row, newsItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArticleHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.news_row, parent, false);

				holder = new ArticleHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ArticleHolder) convertView.getTag();
			}
			// The row reads newsItems directly; it is the same list that was handed to the
			// ArrayAdapter constructor.
			holder.populateFrom(newsItems.get(position));
			return convertView;
		}
	}

	/**
	 * Each accessor looks up its child view once on first use and caches it in a field.
	 */
	private class ArticleHolder {
		private View v;

		private LinearLayout headlineLayout, normalLayout;
		private ImageView headlineImage, normalImage;
		private TextView headlineTitle, headlineSubtitle, normalTitle, normalSubtitle;

		public ArticleHolder(View v) {
			this.v = v;
		}

		void populateFrom(NewsUIWrapper article) {
			// INVISIBLE keeps the row's height, so hidden rows still hold their place.
			if (article.isVisible()) v.setVisibility(View.VISIBLE);
			else v.setVisibility(View.INVISIBLE);

			// A recycled view may have shown the other type before, so both branches set the
			// visibility of both layouts. The AQuery image calls use memory and file caching, a
			// target width of 310 or 100, and no fallback image.
			if (article.getDisplayType() == NewsUIWrapper.DISPLAY_TYPE_HEADLINE) {
				aquery.id(IVHeadlineImage()).image(article.getImglarge(), true, true, 310, 0);

				TVHeadlineTitle().setText(article.getTitle());
				TVHeadlineSubtitle().setText(article.getSubtitle());

				LLNormalLayout().setVisibility(View.GONE);
				LLHeadlineLayout().setVisibility(View.VISIBLE);
			} else {
				LLHeadlineLayout().setVisibility(View.GONE);
				LLNormalLayout().setVisibility(View.VISIBLE);

				aquery.id(IVNormalImage()).image(article.getImgsmall(), true, true, 100, 0);

				TVNormalTitle().setText(article.getTitle());
				TVNormalSubtitle().setText(article.getSubtitle());
			}
		}

		LinearLayout LLHeadlineLayout() {
			if (headlineLayout == null)
				headlineLayout = (LinearLayout) v.findViewById(R.id.news_row_headline);
			return headlineLayout;
		}

		LinearLayout LLNormalLayout() {
			if (normalLayout == null)
				normalLayout = (LinearLayout) v.findViewById(R.id.news_row_normal);
			return normalLayout;
		}

		ImageView IVHeadlineImage() {
			if (headlineImage == null)
				headlineImage = (ImageView) v.findViewById(R.id.news_row_headline_image);
			return headlineImage;
		}

		TextView TVHeadlineTitle() {
			if (headlineTitle == null)
				headlineTitle = (TextView) v.findViewById(R.id.news_row_headline_title);
			return headlineTitle;
		}

		TextView TVHeadlineSubtitle() {
			if (headlineSubtitle == null)
				headlineSubtitle = (TextView) v.findViewById(R.id.news_row_headline_subtitle);
			return headlineSubtitle;
		}

		ImageView IVNormalImage() {
			if (normalImage == null)
				normalImage = (ImageView) v.findViewById(R.id.news_row_normal_image);
			return normalImage;
		}

		TextView TVNormalTitle() {
			if (normalTitle == null)
				normalTitle = (TextView) v.findViewById(R.id.news_row_normal_title);
			return normalTitle;
		}

		TextView TVNormalSubtitle() {
			if (normalSubtitle == null)
				normalSubtitle = (TextView) v.findViewById(R.id.news_row_normal_subtitle);
			return normalSubtitle;
		}
	}

	class Starter implements Runnable{

		AnimationDrawable anim;
		public Starter(AnimationDrawable throbberanim) {
			anim=throbberanim;
		}

		@Override
		public void run() {
			anim.start();
		}

	}
}
