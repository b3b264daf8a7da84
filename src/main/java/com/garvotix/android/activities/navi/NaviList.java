/*
 * Shows a searchable list of stores and products and sends a chosen entry back to the Navi screen.
 * onCreate rebuilds a NaviHelper from a string intent extra, reuses any local items it already
 * holds, then init wires the adapter, the search box and the buttons; inventory mode runs a search
 * at once. scan clears naviItems, shows a throbber and fires an AQuery ajax request whose callback
 * refills that same list, which ListAdapter renders row by row through Holder. Leaving the screen
 * flattens the helper into an extra again so Navi can rebuild its state.
 */
package com.garvotix.android.activities.navi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.garvotix.android.map.MyMapUtils;

import java.util.ArrayList;

public class NaviList extends Activity{

	private AQuery aquery;
	
	private NaviHelper helper;
	/**
	 * Backing list handed to ListAdapter's constructor, so clearing or adding here changes the
	 * rows shown once notifyDataSetChanged is called.
	 */
	private ArrayList<NaviUIWrapper> naviItems = new ArrayList<NaviUIWrapper>();
	private ListAdapter adapter;
	
	/** The on click listener for list row selections. */
	private AdapterView.OnItemClickListener onRowClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Product rows expand or collapse their inline panel in place; store rows pass the
			// selected item to Navi inside the flattened helper and close this screen.
			NaviUIWrapper w = naviItems.get(pos);
			
			if (w.isProduct()) {
				w.toggleProductPanelVisibility();
				adapter.notifyDataSetChanged();
				
			} else {
				Intent i = new Intent(NaviList.this, Navi.class);
				helper.setNaviItemPayload(naviItems.get(pos));
				i.putExtra(NaviHelper.NAVILIST_2_NAVI_PAYLOAD, NaviHelper.flattenNaviHelper(helper));
				startActivity(i);
				finish();
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navi_list);
		
		aquery = new AQuery(this);
		
		// Two entry paths are told apart by which payload extra is present: one from Navi, one
		// from a store dashboard.
		if (this.getIntent().getStringExtra(NaviHelper.NAVI_2_NAVILIST_PAYLOAD) != null) {
			helper = NaviHelper.buildNavHelper(this.getIntent().getStringExtra(NaviHelper.NAVI_2_NAVILIST_PAYLOAD));
			
			//Build list and recycle previous json reponse
			if (helper != null && helper.getProductJson() != null && helper.getProductJson().getNumberLocalItemsReturned() > 0) {
				// Reuses the search results already held by the helper, so returning from Navi
				// shows the list without a new request.
				naviItems.addAll(NaviHelper.buildNaviItems(helper.getProductJson().getLocalItems(), helper.getUserGeoPoint()));
				helper.resetNaviListElements();
			}
			
		} else if (this.getIntent().getStringExtra(NaviHelper.STOREDASHBOARD_2_NAVILIST_PAYLOAD) != null) {
			helper = NaviHelper.buildNavHelper(this.getIntent().getStringExtra(NaviHelper.STOREDASHBOARD_2_NAVILIST_PAYLOAD));
			// Arriving from a store dashboard forces inventory mode, which labels the list with
			// the store name and limits searches to that store's id.
			helper.setInterest(NaviHelper.INTEREST_INVENTORY);
		}
		
		init();
		
		if (helper.getInterest().equals(NaviHelper.INTEREST_INVENTORY)) {
			// Inventory mode searches straight away with a null keyword, since the user has not
			// typed anything yet.
			scan(null);
		}
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		//Clear cache
		AQUtility.cleanCacheAsync(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Outside inventory mode Navi is relaunched; the helper is flattened only if a search ran
		// in this list, otherwise the extra is null. finish runs in both cases.
		if (!helper.getInterest().equals(NaviHelper.INTEREST_INVENTORY)) {
			Intent i = new Intent(this, Navi.class);
			String payload = null;
			if (helper.isNaviListNewSearch()) {
				payload = NaviHelper.flattenNaviHelper(helper);
			}
			
			i.putExtra(NaviHelper.NAVILIST_2_NAVI_PAYLOAD, payload);
			startActivity(i);
		}
		
		finish();
	}
	
	private void init(){
		adapter = new ListAdapter();
		// The adapter wraps naviItems, so rows loaded in onCreate appear as soon as it is
		// attached.
		aquery.id(R.id.navi_list).adapter(adapter).itemClicked(onRowClick);
		
		if (helper.getInterest().equals(NaviHelper.INTEREST_INVENTORY)) {
			aquery.id(R.id.navi_list_location).text(String.format(getString(R.string.navi_search_at), helper.getNaviItemPayload().getStoreName()));
		} else {
			aquery.id(R.id.navi_list_location).text(String.format(getString(R.string.navi_near_search), MyMapUtils.getAddressString(helper.getCenterGeoPoint(), this)));
		}
		
		aquery.id(R.id.navi_list_close).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//Hook up key listener to text field
		aquery.id(R.id.navi_list_edit).getEditText().setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to the key-down of Enter stops the key-up of the same press from
				// starting a second scan; returning true consumes the event.
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(aquery.id(R.id.navi_list_edit).getEditText().getWindowToken(),0);
					
					scan(aquery.id(R.id.navi_list_edit).getEditText().getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		
		//Focus on the input field
		aquery.id(R.id.navi_list_edit).getEditText().requestFocus();
		
		aquery.id(R.id.navi_list_edit).getEditText().addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The panel holding the clear button is shown only while the field has text, and
				// hides again once the text is cleared.
				if (s.length() > 0) {
					aquery.id(R.id.navi_list_edit_panel).visible();
				} else {
					aquery.id(R.id.navi_list_edit_panel).gone();
				}
			}
		});
		
		aquery.id(R.id.navi_list_delete_text).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				aquery.id(R.id.navi_list_edit).text("");
			}
		});
		
		aquery.id(R.id.navi_list_execute_search).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(aquery.id(R.id.navi_list_edit).getEditText().getWindowToken(),0);
				scan(aquery.id(R.id.navi_list_edit).getEditText().getText().toString());
			}
		});
		
	}
	
	private void startThrobber(){
		// The animation start is posted to the image view's queue so it runs once the view is in
		// the window rather than during onCreate, where starting it directly may not animate.
		AnimationDrawable throbberAnim = (AnimationDrawable)aquery.id(R.id.navi_list_throbber).visible().getImageView().getDrawable();
		aquery.id(R.id.navi_list_throbber).getImageView().post(new Starter(throbberAnim));
		aquery.id(R.id.navi_list).gone();
	}
	
	private void stopThrobber(){
		aquery.id(R.id.navi_list_throbber).gone().getImageView().clearAnimation();
		aquery.id(R.id.navi_list).visible();
	}
	
	/**
	 * Holds the callback of the most recent request; each new scan replaces it, which lets older
	 * callbacks detect that they are stale.
	 */
	private AjaxCallback<String> lastSearch;
	
	/**
	 * scan clears the list before the request, but the adapter is told only in the callback, so
	 * the list view stays hidden under the throbber meanwhile.
	 */
	private void scan(String keyword){
		startThrobber();
		naviItems.clear();
		
		helper.setProcessing(true);
		// Marks that this screen ran its own search, which onBackPressed uses to decide whether to
		// send the helper back to Navi.
		helper.setNaviListNewSearch(true);
		
		String storeid = null;
		// Only inventory mode passes a store id to the URL builder; otherwise it is null and the
		// search is centred on the helper's centre point.
		if (helper.getInterest().equals(NaviHelper.INTEREST_INVENTORY)) {
			storeid = helper.getNaviItemPayload().getStoreId();
		}
		
		String url = helper.getUrl(helper.getCenterGeoPoint(), keyword, storeid);
		aquery.ajax(url, String.class, lastSearch = new AjaxCallback<String>(){
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// Only the latest search fills the list.
				if (this != lastSearch)
					return;
				
				// Reached only by the latest request, so an earlier, slower response cannot
				// overwrite newer results or stop the throbber early.
				helper.setProcessing(false);
				stopThrobber();
				helper.buildProduct(json);
				
				if (helper.getProductJson() != null && helper.getProductJson().getNumberLocalItemsReturned() > 0) {
					
					//Build list from the new json response
					naviItems.addAll(NaviHelper.buildNaviItems(helper.getProductJson().getLocalItems(), helper.getUserGeoPoint()));
					
				} else {
					// With no local items the list stays empty and a short toast explains why.
					Toast.makeText(NaviList.this, getString(R.string.navi_list_no_result_found), Toast.LENGTH_SHORT).show();
				}
				
				adapter.notifyDataSetChanged();
			}
		});
		
		
	}
	
	
	/**
	 * Caches one row's child views; rows are recycled between stores and products, so populateFrom
	 * sets the visibility of every optional view for both kinds.
	 */
	class Holder {
		
		private static final int IMAGE_SIZE = 100;
		private View view;
		private TextView name;
		private ImageView image;
		private TextView distance;
		private TextView type;
		private TextView promo;
		private TextView price;
		
		private LinearLayout productPanel;
		private Button productToMap;
		private Button productToOnline;
		
		public Holder(View view) {
			this.view = view;
		}

		
		void populateFrom(final NaviUIWrapper navItem){
			
			if (!navItem.isProduct()) {
				TVName().setText(navItem.getStoreName());
				// Store rows show the store logo, sub-genre and promo text, and hide the price.
				aquery.id(IVImage()).image(navItem.getLogo(), true, true, IMAGE_SIZE, 0);
				TVDistance().setText(NaviUIWrapper.getDistanceUnitString(navItem.getDistance()));
				TVType().setText(navItem.getStoreSubGenreDisplay());
				aquery.id(TVPromo()).visible().text(navItem.getStorePromo());
				aquery.id(TVPrice()).gone();
				
				LLProductPanel().setVisibility(View.GONE);
				
			} else {
				TVName().setText(navItem.getName());
				aquery.id(IVImage()).image(navItem.getImgSmallUrl(), true, true, IMAGE_SIZE, 0);
				TVDistance().setText(NaviUIWrapper.getDistanceUnitString(navItem.getDistance()));
				TVType().setText(getString(R.string.item));
				aquery.id(TVPromo()).gone();
				aquery.id(TVPrice()).visible().text(getString(R.string.yen) + navItem.getPrice());
			
				// The listener is set on every bind so it captures the item now shown, not the one
				// the recycled row showed before.
				BProductToOnline().setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(NaviList.this, Dashboard.class);
						i.putExtra(DashboardHelper.EAN_INPUT_ID, navItem.getEan());
						startActivity(i);
					}
					
				});
				
				// Inventory mode already concerns a single store, so the map button is hidden;
				// otherwise it is wired to open Navi on this product and shown explicitly.
				if (helper.getInterest().equals(NaviHelper.INTEREST_INVENTORY)) {
					BProductToMap().setVisibility(View.GONE);
				} else {
					
					BProductToMap().setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent i = new Intent(NaviList.this, Navi.class);
							helper.setNaviItemPayload(navItem);
							i.putExtra(NaviHelper.NAVILIST_2_NAVI_PAYLOAD, NaviHelper.flattenNaviHelper(helper));
							startActivity(i);
							finish();
						}
					});
					
					BProductToMap().setVisibility(View.VISIBLE);
				}
				
				// The panel follows the flag kept on the item, so an expanded row stays expanded
				// after scrolling and rebinding.
				if (navItem.isProductPanelVisible()) {
					LLProductPanel().setVisibility(View.VISIBLE);
				} else {
					LLProductPanel().setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Each view is looked up once per holder on first use and then served from the field.
		 */
		TextView TVName(){
			if (name == null) {
				this.name = (TextView)view.findViewById(R.id.navi_list_name);
			}
			return this.name;
		}
		
		ImageView IVImage(){
			if (this.image == null) {
				this.image = (ImageView)view.findViewById(R.id.navi_list_image);
			}
			return this.image;
		}
		
		TextView TVDistance(){
			if (this.distance == null) {
				this.distance = (TextView)view.findViewById(R.id.navi_list_distance);
			}
			return this.distance;
		}
		
		TextView TVType(){
			if (this.type == null) {
				this.type = (TextView)view.findViewById(R.id.navi_list_type);
			}
			return this.type;
		}
		
		TextView TVPromo(){
			if (this.promo == null) {
				this.promo = (TextView)view.findViewById(R.id.navi_list_promo);
			}
			return this.promo;
		}
		
		TextView TVPrice(){
			if (price == null) {
				this.price = (TextView)view.findViewById(R.id.navi_list_price);
			}
			return this.price;
		}
		
		LinearLayout LLProductPanel(){
			if (this.productPanel == null) {
				this.productPanel = (LinearLayout)view.findViewById(R.id.navi_list_row_product_panel);
			}
			
			return this.productPanel;
		}
		
		Button BProductToMap(){
			if (this.productToMap == null) {
				this.productToMap = (Button)view.findViewById(R.id.navi_list_row_product_to_map);
			}
			
			return this.productToMap;
		}
		
		Button BProductToOnline(){
			if (this.productToOnline == null) {
				this.productToOnline = (Button)view.findViewById(R.id.navi_list_row_product_to_product_dashboard);
			}
			
			return this.productToOnline;
		}
		
	}
	
	/**
	 * getView inflates a row and tags it with a new Holder only when there is no view to recycle;
	 * recycled rows reuse the Holder stored in their tag.
	 */
	private class ListAdapter extends ArrayAdapter<NaviUIWrapper> {
		
		public ListAdapter(){
			super(NaviList.this, R.layout.navi_list_row, naviItems);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
	        if (convertView == null) {
	        	row = getLayoutInflater().inflate(R.layout.navi_list_row, parent, false);
	        	Holder holder = new Holder(row);
	        	row.setTag(holder);
	        	holder.populateFrom(naviItems.get(position));
	        } else {
	        	row = convertView;
	        	((Holder)row.getTag()).populateFrom(naviItems.get(position));
	        }
			return row;
		}
	}
	
	/**
	 * Runnable that starts the throbber animation when its posted turn comes.
	 */
	class Starter implements Runnable {
		
		AnimationDrawable anim;
		
		public Starter(AnimationDrawable throbberanim){
			this.anim = throbberanim;
		}
		
		@Override
		public void run() {
			anim.start();
		}
		
	}
	
	
}
