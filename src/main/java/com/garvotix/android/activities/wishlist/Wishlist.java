package com.garvotix.android.activities.wishlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.garvotix.android.side.SideMenuActivity;
import com.garvotix.android.sqlite.SQLiteConnection;
import com.garvotix.android.sqlite.SQLiteItem;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the saved items ten per page, with a bottom panel in one of four modes: "main", "delete",
 * "share" or "refresh". In any mode but "main", row taps do nothing and the checkboxes or the
 * throbbers take over.
 */
public class Wishlist extends SideMenuActivity {

	private SQLiteDatabase db;
	private ItemManagerAdapter adapter;
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place and never
	 * reassigned. The refresh thread reads it while the UI thread changes it, so it is copied on
	 * write.
	 */
	private CopyOnWriteArrayList<WishlistUIWrapper> pagedList = new CopyOnWriteArrayList<WishlistUIWrapper>();
	private AQuery aquery;
	/**
	 * Only true while the bottom panel is in "main" mode. Row taps open Dashboard only then.
	 */
	private boolean isRowClickable = true;
	/**
	 * Polls in the background until no row on the page is processing, then restores the main
	 * panel.
	 */
	private WaitForRefreshAllDone wfra = null;
	private WishlistHelper helper = new WishlistHelper();
	/**
	 * when set, pending refresh callbacks no longer update the rows
	 */
	private boolean interruptCallback = false;
	/**
	 * Target width passed to AQuery when the previews load.
	 */
	private static int IMAGE_SIZE = 50;

	/**
     * Called when the activity is first created.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        aquery = new AQuery(this);
		initSideMenu( R.layout.wishlist, getPackageName() + ".activities.wishlist.Wishlist" );
		// Writable because deletes and refresh callbacks write through this handle. It is closed
		// in onDestroy.
		db = new SQLiteConnection(this).getWritableDatabase();
        init();

    }

	@Override protected void onDestroy() {
		super.onDestroy();
		// Refresh answers still on their way must not write through the closed database.
		interruptCallback = true;
		if (wfra != null) {
			wfra.interrupt();
		}
		if(db != null && db.isOpen()) {
			db.close();
		}
		if(aquery != null)
			AQUtility.cleanCacheAsync(this);
	}

    @Override protected void onResume() {
    	super.onResume();
    	// Rebuilds from the database so changes made elsewhere show up. The current page is kept.
    	helper.build(db);
    	pagedList.clear();
    	pagedList.addAll(helper.getPagedList(helper.getCurrentPage()));
    	paging();
    	if(adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    }

	@SuppressWarnings("deprecation")
	private void init() {
        adapter = new ItemManagerAdapter();
        aquery.id(R.id.wishlist_row).adapter(adapter).itemClicked( onListClick );
        ((ListView) aquery.id(R.id.wishlist_row).getView()).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //cancel -> default state of the bottom bar is clicked
        aquery.id(R.id.wishlist_bottom_extra_cancel).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		//no need to wait anymore
        		if (wfra != null && wfra.isAlive()) {
        			// Set before interrupting so that responses still in flight stop updating rows
        			// once the user has cancelled.
        			interruptCallback = true;
        			wfra.interrupt();
        		}
        		// getView sends a price request only for processing rows. Clearing the flag hides
        		// the throbbers and stops further requests.
        		for(WishlistUIWrapper p : pagedList)
        			p.setProcessing(false);
        		toggleCheckButtonVisibility(false, true);
        		adapter.notifyDataSetChanged();
        		toggleBottomPanel("main");
        	}
        });

        //select all
        aquery.id(R.id.wishlist_select_all).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		for(WishlistUIWrapper wrapper : pagedList)  {
        			wrapper.setChecked(true);
        		}
        		adapter.notifyDataSetChanged();
        	}
        });

        //deselect all
        aquery.id(R.id.wishlist_deselect_all).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		for(WishlistUIWrapper wrapper : pagedList)  {
        			wrapper.setChecked(false);
        		}
        		adapter.notifyDataSetChanged();
        	}
        });

        //delete button from bottom panel
        aquery.id(R.id.wishlist_delete).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		toggleCheckButtonVisibility(true, true);
        		adapter.notifyDataSetChanged();
        		toggleBottomPanel("delete");
        	}
        });

        //actually deletes the selected items from the wishlist
        aquery.id(R.id.wishlist_bottom_extra_delete).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Only rows on the current page can be checked, so only they are deleted.
        		final ArrayList<WishlistUIWrapper> checkedItems = getcheckedRows();
        		if(!checkedItems.isEmpty()) {
            		final CharSequence[] items = { getText(R.string.yes), getText(R.string.no) };
            		AlertDialog.Builder builder = new AlertDialog.Builder(Wishlist.this);
            		builder.setTitle(getText(R.string.confirm_delete));
            		builder.setItems(items, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int item) {
            				if(item == 0) {
            					for(WishlistUIWrapper p : checkedItems) {
            						SQLiteItem.delete(p.getEan(), db);
            					}
                    			// Back to page 1, because after a delete the page count may fall
                    			// below the current page.
                    			helper.build(db);
                    			helper.resetPage();
                    			pagedList.clear();
                    			pagedList.addAll(helper.getPagedList(helper.getCurrentPage()));
                    			adapter.notifyDataSetChanged();
                    			paging();
                    			toggleBottomPanel("main");
                			}
            			}
            		});
            		AlertDialog alert = builder.create();
            		alert.show();
        		} else {
        			Toast.makeText(Wishlist.this, getText(R.string.no_row_checked), Toast.LENGTH_SHORT).show();
        		}
        	}
        });

        //share button from bottom panel
        aquery.id(R.id.wishlist_share).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		toggleCheckButtonVisibility(true, true);
        		adapter.notifyDataSetChanged();
        		toggleBottomPanel("share");
        	}
        });

        //actually share selected items
        aquery.id(R.id.wishlist_bottom_extra_share).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ArrayList<WishlistUIWrapper> checkedItems = getcheckedRows();
        		if(!checkedItems.isEmpty()) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    // EXTRA_TEXT below is a Spanned built from HTML.
                    email.setType("text/html");
                    email.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_title));
                    email.putExtra(Intent.EXTRA_TEXT, helper.buildEmailMessage(Wishlist.this, checkedItems));
                    startActivity(Intent.createChooser(email, getText(R.string.choose_application)));
                    toggleCheckButtonVisibility(false, true);
                    toggleBottomPanel("main");
                    adapter.notifyDataSetChanged();
        		} else {
        			Toast.makeText(Wishlist.this, getText(R.string.no_row_checked), Toast.LENGTH_SHORT).show();
        		}
        	}
        });

        //refresh button from bottom panel
        aquery.id(R.id.wishlist_refresh).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Only the current page is refreshed.
        		if(!pagedList.isEmpty()) {
        			// A previous cancel leaves this true, which would drop every response of the
        			// new run.
        			interruptCallback = false;
            		//WaitForRefreshAllDone will alter the components of the bottom bar
            		toggleBottomPanel("refresh");
            		//for each sqlitem of pagedlist
            		for(WishlistUIWrapper pd : pagedList) {
            			//set state to processing to show the throbber
                		pd.setProcessing(true);
                		//reset the callback counter
                		pd.setCallbackCount(0);
            		}
            		// Started after the rows are flagged, so its first pass already sees them as
            		// processing.
            		wfra = new WaitForRefreshAllDone();
            		wfra.start();
            		// The rebind runs getView, which starts a request for each processing row it
            		// binds.
            		adapter.notifyDataSetChanged();
        		} else {
        			Toast.makeText(Wishlist.this, getText(R.string.wishlist_is_empty), Toast.LENGTH_LONG).show();
        		}
        	}
        });

        aquery.id(R.id.wishlist_nextpage).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The helper does no bounds check. paging() makes the next button unclickable on
        		// the last page.
        		helper.setNextPage();
        		pagedList.clear();
        		helper.build(db);
        		pagedList.addAll(helper.getPagedList(helper.getCurrentPage()));
        		paging();
        		adapter.notifyDataSetChanged();
        	}
        });

        aquery.id(R.id.wishlist_prevpage).clicked(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		helper.setPreviousPage();
        		pagedList.clear();
        		helper.build(db);
        		pagedList.addAll(helper.getPagedList(helper.getCurrentPage()));
        		paging();
        		adapter.notifyDataSetChanged();
        	}
        });

    }

    /**
     * Returns an empty list when nothing is checked. Callers show a toast in that case.
     */
    private ArrayList<WishlistUIWrapper> getcheckedRows() {
    	ArrayList<WishlistUIWrapper> res = new ArrayList<WishlistUIWrapper>();
    	for(WishlistUIWrapper p : pagedList) {
    		if(p.isChecked()) {
    			res.add(p);
    		}
    	}
    	return res;
    }

    @SuppressWarnings("deprecation")
	void paging() {
		// Pages are 1-based. With an empty wishlist numPages is 0, so both buttons are disabled.
		if(helper.getCurrentPage() < helper.getNumPages()) {
			aquery.id(R.id.wishlist_nextpage).clickable(true).image(R.drawable.clickable_next);
		} else {
			aquery.id(R.id.wishlist_nextpage).clickable(false).image(R.drawable.next_inactive);
		}
		if(helper.getCurrentPage() > 1) {
			aquery.id(R.id.wishlist_prevpage).clickable(true).image(R.drawable.clickable_back);
		} else {
			aquery.id(R.id.wishlist_prevpage).clickable(false).image(R.drawable.left_inactive);
		}
    }

	/**
	 * Changes only the wrappers. The caller must call notifyDataSetChanged for the rows to show
	 * it.
	 */
	void toggleCheckButtonVisibility( boolean isCheckBoxVisible, boolean resetCheckBox) {
	    for(WishlistUIWrapper pd : pagedList) {
	    	pd.setCheckBoxVisible(isCheckBoxVisible);
	    	if(resetCheckBox)  {
	    		pd.setChecked(false);
	    	}
	    }
	}

	/**
	 * Any value other than "main" hides the main buttons and paging and shows cancel. "refresh",
	 * or an unknown value, shows nothing more.
	 */
	void toggleBottomPanel(String setWhichVisible) {
        if(setWhichVisible.equals("main")) {
        	isRowClickable = true;
    		aquery.id(R.id.wishlist_delete).visible();
    		aquery.id(R.id.wishlist_share).visible();
    		aquery.id(R.id.wishlist_refresh).visible();
    		aquery.id(R.id.wishlist_bottom_extra_cancel).gone();
    		aquery.id(R.id.wishlist_bottom_extra_delete).gone();
    		aquery.id(R.id.wishlist_bottom_extra_share).gone();
    		aquery.id(R.id.wishlist_select_all).gone();
    		aquery.id(R.id.wishlist_deselect_all).gone();
    		aquery.id(R.id.wishlist_nextpage).visible();
    		aquery.id(R.id.wishlist_prevpage).visible();
        } else {
        	isRowClickable = false;
    		aquery.id(R.id.wishlist_delete).gone();
    		aquery.id(R.id.wishlist_share).gone();
    		aquery.id(R.id.wishlist_refresh).gone();
    		aquery.id(R.id.wishlist_bottom_extra_cancel).visible();
    		aquery.id(R.id.wishlist_nextpage).gone();
    		aquery.id(R.id.wishlist_prevpage).gone();
        	if(setWhichVisible.equals("delete")) {
        		aquery.id(R.id.wishlist_select_all).visible();
        		aquery.id(R.id.wishlist_deselect_all).visible();
        		aquery.id(R.id.wishlist_bottom_extra_delete).visible();
        	} else if(setWhichVisible.equals("share")) {
        		aquery.id(R.id.wishlist_select_all).visible();
        		aquery.id(R.id.wishlist_deselect_all).visible();
        		aquery.id(R.id.wishlist_bottom_extra_share).visible();
        	} else if(setWhichVisible.equals("refresh")) {
        		//nothing to do
        	}
        }
	}

//	Stuff for the AdapterList

    class ItemManagerAdapter extends ArrayAdapter<WishlistUIWrapper> {
    	public ItemManagerAdapter() {
    		// Backed by pagedList itself, so changes to that list show after notifyDataSetChanged.
    		super(Wishlist.this, R.layout.wishlist_row, pagedList);
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
            ItemManagerHolder imh = null;

    		// Views are recycled, so the holder is created once per inflated row and reused.
    		if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.wishlist_row, parent, false);
                imh = new ItemManagerHolder(convertView);
                convertView.setTag(imh);
            } else {
                imh = (ItemManagerHolder) convertView.getTag();
            }
            imh.populateFrom(pagedList.get(position));

            //set visibility/state of the checkbox
    	    final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.wishlist_check);
    	    // Visibility and checked state are set on every bind, so a recycled row never shows
    	    // another item's state.
    	    checkBox.setVisibility(pagedList.get(position).isCheckBoxVisible() ? View.VISIBLE : View.GONE);
    	    checkBox.setChecked(pagedList.get(position).isChecked());
    		//if the row is not clickable that means that we can use the checkboxes for selection
            if (!isRowClickable) {
    	    	// The listener writes to the item at the position bound here, keeping the wrapper
    	    	// in step with the box.
    	    	checkBox.setOnClickListener(new View.OnClickListener() {
    	    		@Override
    	    		public void onClick(View v) {
    	    			if (checkBox.isChecked()) {
    	    				pagedList.get(position).setChecked(true);
    	    			} else {
    	    				pagedList.get(position).setChecked(false);
    	    			}
    	    		}
    	    	});
    	    }
    		return convertView;
    	}
    }

	class ItemManagerHolder {
    	private View view;
    	private ImageView preview, throbber;
    	private TextView name, price, lastprice;

    	public ItemManagerHolder(View view) {
    		this.view = view;
    	}

    	void populateFrom( final WishlistUIWrapper p ) {

    		// The URL comes from the EAN. The image is cached in memory and on disk.
    		aquery.id(IVPreview()).image(GarvotixWebService.getImageSmallS3(p.getEan()), true, true, IMAGE_SIZE, 0);
    		// Fades once per wrapper. Wrappers are recreated on every page load, so a reload fades
    		// again.
    		if(!p.hasFaded()) {
        		aquery.id(IVPreview()).animate(R.anim.fadein);
        		p.setHasFaded(true);
    		}
    		aquery.id(TVName()).text(p.getName());
    		// A price of zero or below is shown as not available.
    		if(p.getPrice() > 0) {
    			aquery.id(TVPrice()).text(getString(R.string.yen) + String.valueOf(p.getPrice()));
    		} else {
    			aquery.id(TVPrice()).text(getString(R.string.not_available));
    		}
    		// Reset on every bind. The cast below needs frame1 to be an animation drawable.
    		IVThrobber().setBackgroundResource(R.drawable.frame1);
    		AnimationDrawable throbberanim = (AnimationDrawable) IVThrobber().getBackground();
    		//if state is not set as processing (that means that we can hide the throbber
    		if(!p.isProcessing()) {
    			TVPrice().setVisibility(View.VISIBLE);
    			if(p.isOldPriceShown()) {
    				if(p.getOldPrice() > 0)
    					TVLastPrice().setText(getResources().getString(R.string.yen) + p.getOldPrice());
    				else
    					TVLastPrice().setText(getString(R.string.not_available));
    				// The old price is shown struck through next to the new one.
    				TVLastPrice().setPaintFlags(TVLastPrice().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    				TVLastPrice().setVisibility(View.VISIBLE);
    			} else {
    				TVLastPrice().setVisibility(View.GONE);
    			}
    			//stop anim
    			IVThrobber().clearAnimation();
    			//hide the throbber
    			IVThrobber().setVisibility(View.GONE);
    		} else {
    			//state set as processing for the refreshall
    			IVThrobber().setVisibility(View.VISIBLE);
        		TVPrice().setVisibility(View.GONE);
        		TVLastPrice().setVisibility(View.GONE);
    			String url = GarvotixWebService.getGarvotixOnlineProduct( p.getEan(), 1, 1 );
    			aquery.ajax( url, String.class, new AjaxCallback<String>() {
    				@Override
    				public void callback( String url, String response, AjaxStatus status ) {
    					// AQuery delivers callbacks on the UI thread, so the adapter can be
    					// notified directly.
    					if(!interruptCallback) {
    						// The waiting thread ends only when every row stops processing.
    						// Nothing in this class clears that flag on a response.
    						p.buildFromCallback( response, db );
    						adapter.notifyDataSetChanged();
    					}
    				}
    			});
    			throbberanim.start();
    		}
    	}
    	/**
    	 * Child views are looked up once per holder and then cached.
    	 */
    	TextView TVName() {
    		if(name == null) {
    			name = (TextView) view.findViewById(R.id.wishlist_name);
    		}
    		return name;
    	}
    	ImageView IVPreview() {
    		if(preview == null) {
    			preview = (ImageView) view.findViewById(R.id.wishlist_preview);
    		}
    		return preview;
    	}
    	TextView TVPrice() {
    		if(price == null) {
    			price = (TextView) view.findViewById(R.id.wishlist_price);
    		}
    		return price;
    	}
    	ImageView IVThrobber() {
    		if(throbber == null) {
    			throbber = (ImageView) view.findViewById(R.id.wishlist_price_throbber);
    		}
    		return throbber;
    	}
    	TextView TVLastPrice() {
    		if(lastprice == null) {
    			lastprice = (TextView) view.findViewById(R.id.wishlist_last_price);
    		}
    		return lastprice;
    	}
    }


    /**
     * onclick behavior
     */
    private AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
    		// Rows open the product only in main mode. In the other modes the checkboxes handle
    		// selection.
    		if(isRowClickable) {
		        Intent i = new Intent( Wishlist.this, Dashboard.class);
		        // Dashboard reads the item under this key.
		        i.putExtra(DashboardHelper.EAN_INPUT_ID, pagedList.get(position).getEan());
		        startActivity(i);
    		} //eventual else {} to toggle the checkbox
    	}
    };


    /**
     * the thread used for "refresh button" (when bottom panel shows refresh, delete, share)
     * and checks for all the ajax calls has ended<br/>
     * <br/>
     * When it ends the ajax calls (or when ALL the items have the isProcessing state sets to false)
     * it shows the main panel (share, refresh, delete)
     */
    class WaitForRefreshAllDone extends Thread{

    	@Override
    	public void run() {
			try {
				//start checking
				boolean b = true;
				// Ends only when a full pass over the page finds no processing row. Refresh starts
				// this only with a non-empty page, but the page may be emptied meanwhile.
				while(b) {
					//b = false if all the running ajax calls have ended or if all the state of
					//the items are set to isProcessing=false, or if the page has become empty
					b = false;
					for(WishlistUIWrapper pd : pagedList) {
						if(pd.isProcessing()) {
							//a timestamp has not yet retrieved, go back to loop
							b=true;
							// Cancel interrupts the thread here. The catch then skips the UI
							// reset, which cancel has already done.
							sleep(100);
							break;
						} else {
							b=false;
						}
					}

				}
				//if we reach here that means that all the sqlitems have retrieved their timestamps
				//go on ui thread and set the default bottom bar panel
		        Wishlist.this.runOnUiThread(new OnUIThread());
			} catch (InterruptedException e) {
			}
    	}
    }

    /**
     * Resets the checkboxes and the panel but does not notify the adapter.
     */
    class OnUIThread implements Runnable {
		@Override
		public void run() {
	        toggleCheckButtonVisibility(false, true);
	        toggleBottomPanel("main");
		}
    }

}
