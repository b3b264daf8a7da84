/*
 * Shows the dashboard for one product, identified by the barcode string passed in the launching
 * intent. It reads or creates the product's local SQLite record first, then requests product data
 * from the web service. Further requests are chained through callbacks: a product reply with at
 * least one offer fills the price panels and starts the review request. The review callback starts
 * the ad request, and the ad step builds recommendations and sharing. The preview dialog and
 * onActivityResult share the preview field for the camera round trip, and the database opened in
 * onCreate is closed in onDestroy.
 */
package com.garvotix.android.activities.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.activities.article.Util;
import com.garvotix.android.activities.navi.Navi;
import com.garvotix.android.activities.navi.NaviHelper;
import com.garvotix.android.activities.twitter.Tweet;
import com.garvotix.android.activities.welcome.NewsMain;
import com.garvotix.android.gson.ad.AdItem;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.android.sqlite.SQLiteConnection;
import com.google.zxing.client.android.CaptureActivity;

public class Dashboard extends Activity {
	
	/**
	 * Holds the parsed product, review and ad replies and the local record, so that every callback
	 * below reads the same state.
	 */
	private DashboardHelper helper;
	/**
	 * Stays null until a product reply with offers arrives, which is why onActivityResult checks
	 * it before use.
	 */
	private Preview preview;
	private String ean;

	/** database */
	private SQLiteDatabase db;

	/** web service */
	private AQuery aquery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_dashboard);

		ean = getIntent().getStringExtra(DashboardHelper.EAN_INPUT_ID);
		
		aquery = new AQuery(this);
		helper = new DashboardHelper();
		// A writable database is needed because the helper later inserts or updates the product's
		// record.
		db = new SQLiteConnection(this).getWritableDatabase();
		// The local record is loaded before any network call, so the failure branch of buildPrices
		// can decide whether an update is needed.
		helper.buildSQLiteItem(ean, db);
		
		// Header buttons are wired right away and work even if the product request fails.
		buildHeader();		
		init();		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   // TAKE_PICTURE matches the camera launch in the preview dialog's dismiss listener. The
	   // flag is cleared first so that dismissing the re-shown dialog does not start the camera
	   // again. An activity recreated meanwhile did not start the camera: its preview, built with
	   // the product's reply, finds the new photo on the card itself.
	   if (requestCode == Preview.TAKE_PICTURE && preview != null && preview.getCurrentPhotoUri() != null) {
		   preview.setInitTakePic(false);
		   // The photo list is refreshed only when the capture succeeded, but the dialog is
		   // re-shown in every case. The camera, given an output file,
		   // may return no data.
		   if (resultCode == RESULT_OK) {
		       preview.refreshCurrentUri();
		       preview.updatePhotosWithNewUri();
		       preview.loadImageFromPreviewUrls(preview.getCurrentImage(), true);
		   }
        preview.getDialog().show();
	   }
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();      
		AQUtility.cleanCacheAsync(this);
	    // The isOpen check keeps a database that is already closed from being closed a second
	    // time.
	    if (db != null && db.isOpen()) {
	    	db.close();
	    }
	}
	
	private void init() {
		final AnimationDrawable throbberAnim = 
	    		(AnimationDrawable) aquery.id(R.id.product_dashboard_main_throbber).
	    		image(R.drawable.frame3).getImageView().getDrawable();
		// Starting an AnimationDrawable during onCreate has no effect before the view is attached,
		// so the start is posted to run once the view is laid out.
		aquery.id(R.id.product_dashboard_main_throbber).
		image(R.drawable.frame3).getImageView().post(new Starter(throbberAnim));

		// The request carries the user's current location, geo point and positioning mode
		// alongside the barcode.
		String url = GarvotixWebService.getProductDashboardInit(ean, 1, 30,
				MyPackage.getCurrentLocationString(this),
				MyPackage.getGeoPoint(this),
				MyPackage.getPositioningMode(this));

		aquery.ajax(url, String.class, new AjaxCallback<String>(){
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// This runs before the null check, so the throbber is reset on failed requests
				// too.
				aquery.id(R.id.product_dashboard_main_throbber).
						   	    image(R.drawable.frame3).getImageView().clearAnimation();
				// A null body means the request failed; the flipper is then not advanced and no
				// panel is built.
				if (json != null) {
					helper.buildProduct(json);
					// One offer of either kind counts as success. For example, 0 online and 2
					// local items leads to buildPrices(true), which then shows only the local
					// panel.
					if (helper.getProductJson() != null && 
							(helper.getProductJson().getNumberOnlineItemsReturned() > 0
							  || helper.getProductJson().getNumberLocalItemsReturned() > 0)) {
						buildPrices(true);
					} else {
						buildPrices(false);
					}
					ViewFlipper flipper = (ViewFlipper) aquery.id(R.id.product_dashboard_main_flipper).getView();
					// Moves the flipper to its next child once the reply has been handled.
					flipper.showNext();
				}
			}
		});
	}
	
	/**
	 * Builds the preview dialog from the helper's photo URIs and makes its dismissal the trigger
	 * for the camera.
	 */
	void initPreviewImage() {
        ImageView previewImage = (ImageView) findViewById(R.id.product_dashboard_preview_image);
        preview = new Preview(this, ean, aquery, helper.getPreviewUris(), previewImage);
        preview.initPreview(0);
        preview.getDialog().setCanceledOnTouchOutside(true);
        preview.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            	// The camera starts only when the preview has set this flag; any other dismissal
            	// just closes the dialog.
            	if (preview.isInitTakePic()) {
	                String state = Environment.getExternalStorageState();
	                if (Environment.MEDIA_MOUNTED.equals(state)) {
	                	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                	// A null URI shows the photos-exceeded message instead of opening the
	                	// camera.
	                	Uri outputFileUri = preview.getUnassignedPhotoUri();
	                	if (outputFileUri != null) {
		                	// The URI is stored before launching, because onActivityResult acts
		                	// only when a current photo URI is set.
		                	preview.setCurrentPhotoUri(outputFileUri);
		                	intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		                	startActivityForResult(intent, Preview.TAKE_PICTURE);
	                	} else {
	        				Toast.makeText(Dashboard.this, 
	        						getText(R.string.user_photos_exceeded), Toast.LENGTH_LONG).show();	                		
	                	}
	                } else {
	        			Toast.makeText(Dashboard.this, 
        							getText(R.string.sd_card_na), Toast.LENGTH_LONG).show();	                	
	                }
            	}
            }
        });
	}
	
	
	void buildHeader() {
		aquery.id(R.id.product_dashboard_home).clicked(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, NewsMain.class);
				startActivity(i);
			}			
		});
		aquery.id(R.id.product_dashboard_scan).clicked(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, CaptureActivity.class);
				startActivity(i);
			}			
		});

	}
	
	/**
	 * Fills the price panels on success; otherwise it shows the no-item text and updates the
	 * stored record.
	 */
	private void buildPrices(boolean isSuccessful) {
		if (isSuccessful) {
			// The preview exists only on this branch, so everything that reads it later runs after
			// a successful reply.
			initPreviewImage();			
			aquery.id(R.id.product_dashboard_name).
				text(helper.getProductName());
			aquery.id(R.id.product_dashboard_hits).
				text(String.valueOf(helper.getProductJson().getStandardItem().getHits()));
			aquery.id(R.id.product_dashboard_hits_panel).visible();
			
			// Each price panel is shown only when its own item count is above zero.
			if (helper.getProductJson().getNumberOnlineItemsReturned() > 0) {
				aquery.id(R.id.product_dashboard_online_price).
						text(String.valueOf(helper.getOnlineLowestPrice()));
				aquery.id(R.id.product_dashboard_number_of_onlines).
						text(helper.getNumOfOnlines());
				if (helper.isOnlinePriceDrop()) {
					aquery.id(R.id.product_dashboard_online_price_drop_text).
							text(getString(R.string.yen) + helper.getOldPrice());
					aquery.id(R.id.product_dashboard_online_price_drop).visible();
				}
				aquery.id(R.id.product_dashboard_online).
						visible().
						animate(R.anim.fadein).
					clicked(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Dashboard.this, Online.class);
							i.putExtra(DashboardHelper.INITIAL_PRODUCT_JSON_ID, helper.getProductJsonString());
							startActivity(i);
						}
					});
				
				// Runs only when online items were returned.
				this.helper.insdate(db);
			}
			
			if (helper.getProductJson().getNumberLocalItemsReturned() > 0) {
				aquery.id(R.id.product_dashboard_local_price).
						text(String.valueOf(helper.getLocalLowestPrice()));
				aquery.id(R.id.product_dashboard_number_of_locals).
						text(helper.getNums(helper.getProductJson().getNumberLocalItemsReturned()));
				aquery.id(R.id.product_dashboard_local).
						animate(R.anim.fadein).
						visible().clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								SharedPreferences sharedPrefs = 
							              PreferenceManager.getDefaultSharedPreferences(Dashboard.this);
								// commit writes synchronously, so the value is stored before the
								// activity below starts.
								sharedPrefs.edit().putString(getString(R.string.pref_key_local_search_interest), 
										getString(R.string.pref_val_store)).commit();												
								
								Intent i = new Intent(Dashboard.this, Navi.class);
								i.putExtra(NaviHelper.PRODUCT_DASHBOARD_2_NAVI, helper.getProductJsonString());
								i.putExtra(NaviHelper.NAVI_MODE, "search");
								startActivity(i);
							}
				});
			}
			
			// Review, ad, recommendation and share panels are reached only through this call, so
			// none of them appear after a failed product reply.
			buildReview();

		} else {
			aquery.id(R.id.product_dashboard_name).
				text(getString(R.string.no_item));
			if (helper.getSqliteItem() != null) {
				// Runs only when buildSQLiteItem found or created a local record.
				helper.update(db);
			}
		}
	}
	
	/**
	 * Requests reviews; once the reply is handled, it moves on to the ad step.
	 */
	private void buildReview() {
		String url = GarvotixWebService.getProductDashboardReview(ean);
		aquery.ajax(url, String.class, new AjaxCallback<String>(){
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (json != null) { 
					helper.buildReview(json);
					if (helper.getReviewJson() != null &&
							helper.getReviewJson().getNumberReviewsReturned() > 0) {
						aquery.id(R.id.product_dashboard_number_of_reviews).
								text(helper.getNums(helper.getReviewJson().getNumberReviewsReturned()));
						
						// load stars
						double[] n = MyPackage.getIntAndFrac(helper.getReviewJson().getAverage());
						// n[0] is the number of full stars, and a non-zero n[1] half-fills the
						// star at index n[0]. For example, n = {3, 0.5} fills stars 0 to 2 and
						// half-fills star 3.
						ImageView[] stars = {
								(ImageView)findViewById(R.id.product_dashboard_star_1),
								(ImageView)findViewById(R.id.product_dashboard_star_2),
								(ImageView)findViewById(R.id.product_dashboard_star_3),
								(ImageView)findViewById(R.id.product_dashboard_star_4),
								(ImageView)findViewById(R.id.product_dashboard_star_5),
						};
						
						// full stars
						for (int i=0; i < (int) n[0]; i++) {
							stars[i].setImageResource(R.drawable.star_full);
						}
						// half star
						if (n[1] != 0.0D) {
							stars[(int) n[0]].setImageResource(R.drawable.star_half_full);
						}
								
						aquery.id(R.id.product_dashboard_review).
								visible().
								animate(R.anim.fadein).clicked(new OnClickListener(){
									@Override
									public void onClick(View v) {
										Intent i = new Intent(Dashboard.this, Review.class);
										i.putExtra(DashboardHelper.REVIEW_ID, helper.getReviewJsonString());
										startActivity(i);
									}
						});
					}
				}
				// Called outside the null check, so the ad step runs even when the review request
				// fails.
				buildAd();
			}
		});
	}
	
	private void buildAd() {
		// Without a category there is nothing to request an ad or recommendation for, so only the
		// share panel is built.
		final String yahooCat = helper.getYahooCat();
		if (yahooCat != null) {
			String url = GarvotixWebService.getProductDashboardCategoryAd(yahooCat);
			aquery.ajax(url, String.class, new AjaxCallback<String>(){
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					helper.buildAd(json);
					if (helper.getAdJson() != null && 
							helper.getAdJson().getItemCount() > 0) {
						// Only the first ad in the list is shown.
						final AdItem ad = helper.getAdJson().getListAds().get(0);
						aquery.id(R.id.product_dashboard_ad_icon).
							image(ad.getImgsmall());
						aquery.id(R.id.product_dashboard_ad_text1).
							text(ad.getTitle());
						aquery.id(R.id.product_dashboard_ad_text2).
							text(ad.getSubtitle());
						
						aquery.id(R.id.product_dashboard_ad).clicked(new OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = Util.getIntentForUrl(Dashboard.this, ad);
						    	startActivity(intent);														
							}
						});
						aquery.id(R.id.product_dashboard_ad).visible().animate(R.anim.fadein);
					} 
					
					// Called whether or not an ad was shown, so recommendations and sharing follow
					// every ad reply.
					buildRecommendation();
					buildShare();
				}
			});
		} else {
			buildShare();
		}
	}
	
	private void buildRecommendation() {
		final String yahooCat = helper.getYahooCat();
		if (yahooCat != null) {
			// The category captured here is passed to the Recommendation screen when it is tapped.
			aquery.id(R.id.product_dashboard_recom_items).visible().animate(R.anim.fadein);
			aquery.id(R.id.product_dashboard_recom_items).clicked(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Dashboard.this, Recommendation.class);
					i.putExtra(DashboardHelper.CATEGORY_CODE_ID, yahooCat);
					startActivity(i);
				}
			});
		}
	}
	
	/**
	 * Wires the email, Twitter and Facebook buttons, then reveals the share panel.
	 */
	private void buildShare() {
		/** email **/
		aquery.id(R.id.product_dashboard_email).clicked(new OnClickListener() {
			public void onClick(View v) {
				final Intent textIntent = new Intent(Intent.ACTION_SEND);  
				textIntent.setType("text/html");  
				textIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_title));
				// The email body is built by the helper from this activity and the barcode.
				textIntent.putExtra(Intent.EXTRA_TEXT, helper.buildEmailMessage(Dashboard.this, ean));
				startActivity(Intent.createChooser(textIntent, getText(R.string.choose_application)));
			}
		});
		
		/** twitter **/
		aquery.id(R.id.product_dashboard_twitter).clicked(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, Tweet.class);
				// The tweet fills the format string with the product name and the web search URL
				// for this barcode.
				String tweet = String.format(getString(R.string.dashboard_tweet),
						helper.getProductName(),
						GarvotixWebService.getGarvotixWebSearchByEan(ean));
				i.putExtra(DashboardHelper.TWEET_MESSAGE, tweet);
				startActivity(i);
			}
		});
		
		/** facebook **/
		aquery.id(R.id.product_dashboard_facebook).clicked(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ShareOnFacebook fb = new ShareOnFacebook(Dashboard.this);
				// Reads the first preview URI; preview is set here because buildShare is reached
				// only after initPreviewImage has run.
				fb.init(GarvotixWebService.getGarvotixWebSearchByEan(ean), 
						preview.getUris().get(0).toString());
			}
		});
		
		/** share **/
		aquery.id(R.id.product_dashboard_share).visible().animate(R.anim.fadein);
	}
	
	/**
	 * Starts the throbber animation when posted to its view's queue.
	 */
	class Starter implements Runnable {
		AnimationDrawable anim;
		public Starter(AnimationDrawable throbberanim) {
			anim = throbberanim;
		}
		@Override
		public void run() {
			anim.start();
		}
	}
	
}
