/*
 * Shows the online offers for one product in a list that loads further pages when its end is
 * reached. It starts from the product JSON passed in the launching Intent, turns it into rows
 * through OnlineHelper, and binds those rows with ProductAdapter and ParsedDataHolder. There are
 * three row kinds. Item rows expand to show a description. A loading row, when first bound,
 * requests the next page and is then replaced by that page's rows. A closing row shows the item
 * count. The adapter wraps the same products list that the request callback edits, so changes
 * appear after notifyDataSetChanged.
 */
package com.garvotix.android.activities.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.http.GarvotixWebService;

import java.util.ArrayList;

public class Online extends Activity {
	
	private AQuery aquery;
	
	private OnlineHelper helper;
	
	/**
	 * ArrayAdapter keeps a reference to this list, so the list must be reassigned before the
	 * adapter is built and afterwards only changed in place.
	 */
	private ArrayList<UIWrapper> products = new ArrayList<UIWrapper>();
	private ProductAdapter adapter; 
	/** The loading row whose page has been asked for. */
	private UIWrapper loadingRow;
	private ListView productListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_online);
		
		aquery = new AQuery(this);
		
		helper = new OnlineHelper(
				getIntent().getStringExtra(DashboardHelper.INITIAL_PRODUCT_JSON_ID));
		// This must run before init creates the adapter; otherwise the adapter would wrap the
		// empty list created in the field initialiser.
		products = helper.getDisplayList();
	
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Asks AQuery to clean its cache in the background when the screen is destroyed.
		AQUtility.cleanCacheAsync(this);
	}
	
	void init() {
		
		// The title comes from the first page's product, and getProductName caches it.
		aquery.id(R.id.product_online_product_name).text(helper.getProductName());
		aquery.id(R.id.product_online_back).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		productListView = (ListView) findViewById(R.id.product_online_row);
		productListView.setOnItemClickListener(onRowClick);
		adapter = new ProductAdapter();
		productListView.setAdapter(adapter);
	
	}
	
	private AdapterView.OnItemClickListener onRowClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
			// Every row view carries its holder as a tag, set in getView.
			ParsedDataHolder holder = (ParsedDataHolder) v.getTag();
			// only item rows expand
			if (products.get(pos).getRowType() == UIWrapper.NORMAL) {
				// The expanded state is stored on the UIWrapper rather than the view, so it
				// survives view recycling.
				holder.toggleVisibility(products.get(pos));
			}
			
		}
		
	};
	
	class ProductAdapter extends ArrayAdapter<UIWrapper> {
		
		public ProductAdapter() {
			super(Online.this, R.layout.product_online_row, products);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ParsedDataHolder holder;
			
			// A new row gets a holder that caches its child views, and a recycled row reuses its
			// holder. populateFrom must therefore reset every visibility, because the row may last
			// have shown another row type.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.product_online_row, parent, false);
				holder = new ParsedDataHolder(row);
				row.setTag(holder);
			}
			else {
				holder = (ParsedDataHolder) row.getTag();
			}
			
			holder.populateFrom(products.get(position));
			
			return row;
		}
	}
	
	/**
	 * Caches the child views of one row, each found on first use, and fills them from a UIWrapper.
	 */
	class ParsedDataHolder {
		
		private LinearLayout normalChild,
		throbberChild,
		finalPaddingChild,
		hidden;
		private ImageView throbber;
		private TextView productname,
		storename,
		description,
		price,
		apiname,
		itemcount,
		tags;
		private Button toShopUrl;
		
		private View row;

		ParsedDataHolder(View row) {
			this.row = row;
		}
		
		ImageView IVThrobber() {
			if (throbber == null) {
				throbber = (ImageView) row.findViewById(R.id.product_online_list_throbber);
				// The frame animation is set as the background once, when the view is first looked
				// up.
				throbber.setBackgroundResource(R.drawable.frame1);
			}
			return throbber;
		}
		
		TextView TVTotalRows() {
			if(itemcount == null) {
				itemcount = (TextView) row.findViewById(R.id.product_online_total_results);
			}
			return itemcount;
		}
		
		LinearLayout LLFinalPaddingChild() {
			if (finalPaddingChild == null) {
				finalPaddingChild = (LinearLayout) row.findViewById(R.id.product_online_final_padding_child);
			}
			
			return finalPaddingChild;
		}
		
		LinearLayout LLThrobberChild() {
			if (throbberChild == null) {
				throbberChild = (LinearLayout) row.findViewById(R.id.product_online_throbber_child);
			}
			return throbberChild;
		}
		
		LinearLayout LLNormalChild() {
			if(normalChild == null) {
				normalChild = (LinearLayout) row.findViewById(R.id.product_online_normal_child);
			}
			return normalChild;
		}
	
		Button BToShop() {
			if(toShopUrl == null) {
				toShopUrl = (Button) row.findViewById(R.id.product_online_toshop);
			}
			return toShopUrl;
		}
		
		TextView TVTags() {
			if(tags == null) {
				tags = (TextView) row.findViewById(R.id.product_online_tags);
			}
			return tags;
		}
		
		TextView TVDesription() {
			if(description == null) {
				description = (TextView) row.findViewById(R.id.product_online_product_description);
			}
			return description;
		}

		LinearLayout LLHidden() {
			if (hidden == null) {
				hidden = (LinearLayout) row.findViewById(R.id.product_online_hidden);
			}
			return hidden;
		}

		TextView TVPrice() {
			if (price == null) {
				price = (TextView) row.findViewById(R.id.product_online_price);
			}
			return price;
		}
		
		TextView TVStoreName() {
			if (storename == null) {
				storename = (TextView) row.findViewById(R.id.product_online_store_name);
			}
			return storename;
		}
	

		TextView TVProductName() {
			if(productname == null) {
				productname = (TextView) row.findViewById(R.id.product_online_product_name);
			}
			return productname;
		}
		
		TextView TVApiName() {
			if (apiname == null) {
				apiname = (TextView) row.findViewById(R.id.product_online_api);
			}
			return apiname;
		}
		
		View getView() {
			return row;
		}
		
		void populateFrom(final UIWrapper parsed) {
			
			// row types: item, loading next page, final row
			if (parsed.getRowType() == UIWrapper.NORMAL) {
				LLThrobberChild().setVisibility(View.GONE);
				LLFinalPaddingChild().setVisibility(View.GONE);
				
				LLNormalChild().setVisibility(View.VISIBLE);
				
				TVStoreName().setText(parsed.getStoreName());
				TVProductName().setText(parsed.getName());
				TVApiName().setText(parsed.getApiName());
				// The price is shown as the yen string resource followed directly by the integer
				// price.
				TVPrice().setText(getResources().getString(R.string.yen) + parsed.getPrice());
				
				// An empty tag string hides the view, so a recycled row does not keep the previous
				// item's tags.
				if (!getProductTags(parsed).equals("")) {
					TVTags().setVisibility(View.VISIBLE);
					TVTags().setText(getProductTags(parsed));	
				}
				else {
					TVTags().setVisibility(View.GONE);
				}
				
				// A new listener is set on each bind, so the button opens the URL of the item now
				// shown rather than one from a recycled row.
				BToShop().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(parsed.getStoreUrl()));
						startActivity(i);
					}
				});
			
				
				// Descriptions shorter than three characters show an escaped placeholder that
				// renders as <empty> after the bold label.
				TVDesription().setText(
						parsed.getDescription().length() < 3 ? 
								Html.fromHtml("<b>" + getResources().getString(R.string.description) + ":</b>" + " &lt;empty&gt;")
								: Html.fromHtml("<b>" + getResources().getString(R.string.description) + ":</b> " + parsed.getDescription())
								);
				
				// Restores the expanded or collapsed state saved on the wrapper.
				if (parsed.isDescriptionVisible()) {
					displayDescription();
				}
				else {
					hideDescription();
				}
			}
			else if(parsed.getRowType() == UIWrapper.THROBBER){
				LLNormalChild().setVisibility(View.GONE);
				LLFinalPaddingChild().setVisibility(View.GONE);
				LLThrobberChild().setVisibility(View.VISIBLE);
				AnimationDrawable throbberanim = (AnimationDrawable) IVThrobber().getBackground();
				// Starting the animation is posted to the view's queue rather than done inline.
				IVThrobber().post(new Starter(throbberanim));	
				 
				// The first bind of this row advances the page counter and sends a request for 30
				// items; later binds of the same row send nothing.
				if (parsed == loadingRow)
					return;
				// The row is remembered before sending, so a later bind during the request hits
				// the check above. getNextPage also advances the helper's page counter as a side
				// effect.
				loadingRow = parsed;
				String url = GarvotixWebService.getGarvotixOnlineProduct(
						helper.getEan(), helper.getNextPage(), 30);
				
				aquery.ajax(url, String.class, new AjaxCallback<String>() {
					
					@Override
					public void callback(String url, String response, AjaxStatus status) {
						
						IVThrobber().clearAnimation();
						// The loading row is always last in the list, so removing the last element
						// drops it before the new page's rows are added.
						products.remove(products.size() - 1);
						
						// On a failed request the loading row is removed and nothing replaces it,
						// so the list ends without a closing row; an unparsable response does the
						// same because buildProduct leaves the product null.
						if (response != null) {
							helper.buildProduct(response);
							if (helper.getProductJson() != null){
								// getDisplayList reads the page just parsed and may end with
								// another loading row or with the closing row.
								products.addAll(helper.getDisplayList());
							}	
						}
						
						adapter.notifyDataSetChanged();
					}
				});
			}
			else if(parsed.getRowType() == UIWrapper.FINALPADDING) {
				LLNormalChild().setVisibility(View.GONE);
				LLThrobberChild().setVisibility(View.GONE);
				LLFinalPaddingChild().setVisibility(View.VISIBLE);
				// The count subtracts one for the closing row itself; for example, 45 entries
				// including this row show n = 44.
				TVTotalRows().setText("n = " + String.valueOf(products.size() - 1));
			}
			
		}
		
		void toggleVisibility(UIWrapper parsed) {
			
			// Flips both the shown state and the flag on the wrapper, so populateFrom can restore
			// the state after recycling.
			if(!parsed.isDescriptionVisible()) {
				displayDescription();
				parsed.setDescriptionVisible(true);
			}
			else if (parsed.isDescriptionVisible()) {
				hideDescription();
				parsed.setDescriptionVisible(false);
			}
		}
		
		/**
		 * Runnable that starts the frame animation when the posted message runs.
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
		
		private void displayDescription() {
			
			// Expanded rows allow five lines of tags and use darker colours, and hideDescription
			// returns to two lines and grey.
			TVTags().setMaxLines(5);
			
			TVProductName().setTextColor(getResources().getColor(R.color.black150517));
			TVDesription().setTextColor(getResources().getColor(R.color.black150517));
			
			TVTags().setTextColor(getResources().getColor(R.color.blue306EFF));
			TVStoreName().setTextColor(getResources().getColor(R.color.black150517));

			LLHidden().setVisibility(View.VISIBLE);
		}
		
		private void hideDescription() {
			
			// Collapsing resets only the tag and store name colours; the product name and
			// description keep the colour they had.
			TVTags().setMaxLines(2);
			TVTags().setTextColor(getResources().getColor(R.color.grayBEBEBE));
			TVStoreName().setTextColor(getResources().getColor(R.color.grayBEBEBE));
			LLHidden().setVisibility(View.GONE);
		}

		String getProductTags(UIWrapper parsed) {
			String s = "";

			// Tags are joined with a newline, and when only the new-condition tag is present its
			// trailing newline is cut below so no empty line shows.
			if (parsed.isNew()) {
				s += getString(R.string.newcondition) + "\n";
			}
			if (parsed.isFreeShipping()) {
				s += getString(R.string.free_shipping);
			}
			if (s.endsWith("\n")) s = s.substring(0, s.length() - 1);

			return s;
		}
		
	}

	
}
