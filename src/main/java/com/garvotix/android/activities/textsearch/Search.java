/*
 * Text search screen inside the side menu. A keyword can come from the edit field, from an intent
 * extra, or from voice recognition, and every path ends in startNewSearch. That method URL-encodes
 * the keyword and, if it is an EAN, opens Dashboard directly; otherwise it loads the first page of
 * up to 30 results into searchresults. The adapter draws each entry as a normal product row (type
 * 0) or a throbber row (type 1). Drawing a throbber row loads the next page, which then replaces
 * that row. helper holds the keyword, the page counter and the parsed results, and both the
 * first-page and next-page callbacks share it.
 */
package com.garvotix.android.activities.textsearch;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.activities.product.DashboardHelper;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.android.side.SideMenuActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Search extends SideMenuActivity {

	/**
	 * Target width passed to AQuery when it loads a preview image.
	 */
	private static final int IMAGE_SIZE = 70;
	private ArrayList<SearchUIWrapper> searchresults;
	private SearchHelper helper;
	private AQuery aquery;
	private SearchAdapter adapter;
	/**
	 * The throbber row whose next page has been asked for.
	 */
	private SearchUIWrapper loadingRow;

	/**
	 * The list is created here so the adapter built in init can wrap it. Later searches clear and
	 * refill this same list.
	 */
	public Search() {
		searchresults = new ArrayList<SearchUIWrapper>();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is placed inside the side menu, which is given this screen's full class name
		// built from the package name.
		initSideMenu(R.layout.search, getPackageName() + ".activities.textsearch.Search");
		aquery = new AQuery(this);
		helper = new SearchHelper();
		init();
		// Must follow init, because a search it starts needs the adapter and the views to exist.
		interceptKeyword();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AQUtility.cleanCacheAsync(this);
	}

	private void interceptKeyword() {
		// Lets another screen open this one with a search already running.
		String interceptKeyword = getIntent().getStringExtra(SearchHelper.INTERCEPT_KEYWORD_ID);
		if (interceptKeyword != null) {
			helper.setKeyword(interceptKeyword);
			aquery.id(R.id.search_keyword).text(helper.getKeyword());
			startNewSearch();
		}
	}

	void init() {
		adapter = new SearchAdapter();
		aquery.id(R.id.search_row).adapter(adapter).itemClicked(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// if clicked row is normal row
				if (searchresults.get(pos).getRowType() == SearchUIWrapper.NORMAL) {
					Intent intent = new Intent(Search.this, Dashboard.class);
					intent.putExtra(DashboardHelper.EAN_INPUT_ID, searchresults.get(pos).getEan());
					startActivity(intent);
				}
			}
		});
		aquery.id(R.id.search_execute_search).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startNewSearch();
			}
		});
		// Keeps the soft keyboard closed when the screen opens, even though the field gets focus
		// below.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		aquery.id(R.id.search_keyword).getEditText().setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN of Enter runs one search per key press. Other keys
				// return false so the field handles them as usual.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						startNewSearch();
						return true;
					}
				}
				return false;
			}
		});
		aquery.id(R.id.search_keyword).getEditText().requestFocus();
		aquery.id(R.id.search_delete_text).clicked(new OnClickListener() {
			public void onClick(View arg0) {
				// Emptying the field also fires the watcher below, which hides the search panel.
				aquery.id(R.id.search_keyword).text("");
			};
		});
		aquery.id(R.id.search_keyword).getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The search panel is shown only while the field holds at least one character.
				if (s.length() > 0) {
					aquery.id(R.id.search_search_panel).visible();
				} else {
					aquery.id(R.id.search_search_panel).gone();
				};
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		final PackageManager pm = getPackageManager();
		// Queried once, here. An empty list means no speech recognizer is installed, and tapping
		// the voice icon then only shows a toast.
		final List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		ImageView voicesearch = (ImageView) findViewById(R.id.search_header_voice);
		voicesearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activities.size() == 0) {
					Toast.makeText(Search.this, getText(R.string.recognizer_na), Toast.LENGTH_SHORT).show();
				} else {
					aquery.id(R.id.search_keyword).text("");
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getText(R.string.speak_now));
					// The request code is checked again in onActivityResult to pick out this
					// result.
					startActivityForResult(intent, SearchHelper.VOICE_RECOGNITION_REQUEST_CODE);
				}
			}
		});
		aquery.id(R.id.search_throbber).gone();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SearchHelper.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Uses the recognizer's first match.
			String voiceresult = matches.get(0);
			// A non-null result replaces the spoken text with digits read as an EAN; otherwise the
			// spoken text is searched as it is.
			String possibleBrokenEAN = SearchHelper.fixEANFromSpeech(voiceresult);
			if (possibleBrokenEAN != null)
				voiceresult = possibleBrokenEAN;
			helper.setKeyword(voiceresult);
			aquery.id(R.id.search_keyword).text(helper.getKeyword());
			startNewSearch();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void startNewSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard so the results are not covered.
		imm.hideSoftInputFromWindow(aquery.id(R.id.search_keyword).getEditText().getWindowToken(), 0);
		// encoding should be done before the ean tester. Otherwise there will be many junk true
		helper.setKeyword(URLEncoder.encode(aquery.id(R.id.search_keyword).getEditText().getText().toString()));
		// An empty field does nothing.
		if (!helper.getKeyword().trim().equals("")) {
			// An EAN keyword goes straight to the product screen, and no text search is run.
			if (SearchHelper.EANTester(helper.getKeyword())) {
				Intent intent = new Intent(this, Dashboard.class);
				intent.putExtra(DashboardHelper.EAN_INPUT_ID, helper.getKeyword());
				startActivity(intent);
			}
			else {
				// A new search always starts again from the first page.
				helper.resetPage();
				aquery.id(R.id.search_throbber).background(R.drawable.frame3);
				final AnimationDrawable throbber1anim = (AnimationDrawable) aquery.id(R.id.search_throbber).getImageView().getBackground();
				// The animation start is posted to the view's queue, so it runs later on the UI
				// thread rather than during this call.
				aquery.id(R.id.search_throbber).getImageView().post(new Starter(throbber1anim));
				aquery.id(R.id.search_throbber).visible();
				aquery.id(R.id.search_throbber_container).visible();
				aquery.id(R.id.search_row).gone();
				// The page size 30 matches the next-page request made by throbber rows.
				String url = GarvotixWebService.getTextSearch(helper.getKeyword(), helper.getCurrentPage(), 30);
				aquery.ajax(url, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String json, AjaxStatus status) {
						aquery.id(R.id.search_throbber_container).gone();
						aquery.id(R.id.search_row).visible();
						aquery.id(R.id.search_keyword);
						aquery.id(R.id.search_throbber).getImageView().clearAnimation();
						helper.buildJson(json);
						// The old results are replaced, not added to, and notifyDataSetChanged
						// redraws the list.
						searchresults.clear();
						searchresults.addAll(helper.getSearchResult());
						adapter.notifyDataSetChanged();
						if (searchresults.isEmpty())
							Toast.makeText(Search.this, getString(R.string.search_not_found), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	class Holder {

		/**
		 * Number of star views in a row.
		 */
		private static final int REVIEW_STARS_NUM = 5;
		private LinearLayout throbberChild, normalChild;
		private TextView name;
		private ImageView preview;
		private ImageView throbber2, reviewStars[];
		private AnimationDrawable throbber2anim;
		private View view;

		public Holder(View view) {
			this.view = view;
		}

		void populateFrom(final SearchUIWrapper pd) {
			// normal row
			if (pd.getRowType() == SearchUIWrapper.NORMAL) {
				
				// Row views are recycled, so both child layouts are set explicitly for every row.
				LLThrobberChild().setVisibility(View.GONE);
				LLNormalChild().setVisibility(View.VISIBLE);
				TVName().setText(pd.getName());
				// Download the image out of the Main thread so, no main thread freezing anymore
				aquery.id(IVPreview()).image(pd.getImgSmallUrl(), true, true, IMAGE_SIZE, 0);
				// The score is split into an integer part and a fractional part. For example, 3.5
				// gives stars 0 to 2 full, star 3 half-full and star 4 empty. A score of 5.0 gives
				// five full stars and no half star.
				double[] scoreParts = MyPackage.getIntAndFrac(pd.getScore());
				ImageView[] views = IVReviewStars();
				// All stars are reset first, because a recycled view may still show another
				// product's stars.
				for (ImageView view : views)
					view.setImageResource(R.drawable.star_empty);
				for (int i = 0; i < (int) scoreParts[0]; i++)
					IVReviewStars()[i].setImageResource(R.drawable.star_full);
				if (scoreParts[1] != 0)
					IVReviewStars()[(int) scoreParts[0]].setImageResource(R.drawable.star_half_full);
			} 
			// throbber row: load the next page
			else if (pd.getRowType() == SearchUIWrapper.THROBBER) {
				
				LLNormalChild().setVisibility(View.GONE);
				LLThrobberChild().setVisibility(View.VISIBLE);
				IVThrobber().setVisibility(View.VISIBLE);
				// Asks helper for the next page, using the same keyword and page size as the first
				// search, once per throbber row however often the row is drawn.
				if (pd == loadingRow)
					return;
				loadingRow = pd;
				String url = GarvotixWebService.getTextSearch(helper.getKeyword(), helper.getNextPage(), 30);
				aquery.ajax(url, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String json, AjaxStatus status) {
						IVThrobber().clearAnimation();
						IVThrobber().setVisibility(View.GONE);
						// A new search has replaced the list since this row asked: its page is
						// dropped.
						if (!searchresults.contains(pd))
							return;
						helper.buildJson(json);
						// Drops the last entry, which is the throbber row that triggered this
						// load, then appends the new page's results.
						searchresults.remove(searchresults.size() - 1);
						searchresults.addAll(helper.getSearchResult());
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
		
		/**
		 * Each view lookup is done once per holder and then reused while the row is recycled.
		 */
		LinearLayout LLThrobberChild() {
			if (throbberChild == null)
				throbberChild = (LinearLayout) view.findViewById(R.id.search_throbber_child);
			return throbberChild;
		}

		LinearLayout LLNormalChild() {
			if (normalChild == null)
				normalChild = (LinearLayout) view.findViewById(R.id.search_normal_child);
			return normalChild;
		}

		/**
		 * The five star views are gathered once, in display order, so index i is the (i+1)th star.
		 */
		ImageView[] IVReviewStars() {
			if (reviewStars == null) {
				reviewStars = new ImageView[REVIEW_STARS_NUM];
				reviewStars[0] = (ImageView) view.findViewById(R.id.search_review_star_1);
				reviewStars[1] = (ImageView) view.findViewById(R.id.search_review_star_2);
				reviewStars[2] = (ImageView) view.findViewById(R.id.search_review_star_3);
				reviewStars[3] = (ImageView) view.findViewById(R.id.search_review_star_4);
				reviewStars[4] = (ImageView) view.findViewById(R.id.search_review_star_5);
			}
			return reviewStars;
		}

		ImageView IVThrobber() {
			if (throbber2 == null) {
				throbber2 = (ImageView) view.findViewById(R.id.search_list_throbber);
				throbber2.setBackgroundResource(R.drawable.frame1);
				// The inner call returns throbber2, which is already set. The animation is
				// therefore created and started only on the first access for each holder.
				throbber2anim = (AnimationDrawable) IVThrobber().getBackground();
				throbber2.post(new Starter(throbber2anim));
			}
			return throbber2;
		}

		TextView TVName() {
			if (name == null) {
				name = (TextView) view.findViewById(R.id.search_name);
				name.setMaxLines(3);
			}
			return name;
		}

		ImageView IVPreview() {
			if (preview == null)
				preview = (ImageView) view.findViewById(R.id.search_preview);
			return preview;
		}
	}

	class SearchAdapter extends ArrayAdapter<SearchUIWrapper> {
		public SearchAdapter() {
			super(Search.this, R.layout.search_row, searchresults);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.search_row, parent, false);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} 
			else
				holder = (Holder) convertView.getTag();
			holder.populateFrom(searchresults.get(position));
			return (convertView);
		}
	}

	/**
	 * Starts an AnimationDrawable when run. It is posted to a view so the start happens later on
	 * the UI thread.
	 */
	class Starter implements Runnable {
		AnimationDrawable anim;

		public Starter(AnimationDrawable throbberanim) {
			this.anim = throbberanim;
		}

		public void run() {
			anim.start();
		}
	}
}
