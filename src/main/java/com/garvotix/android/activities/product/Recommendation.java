/*
 * Shows a small floating window of recommended products for a category code taken from the
 * launching intent. onCreate makes the window non-modal and watches outside touches, so a tap
 * outside reaches onTouchEvent and closes it. fetch sizes the flipper, starts a loading throbber
 * and requests the recommendations. Its callback either fills a list through RecomAdapter and
 * flips to it, or falls back to initDismiss. Tapping a row opens Dashboard for that item's EAN.
 * The adapter, the row holders and the click handler all read the same itemsAdapter list.
 */
package com.garvotix.android.activities.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.gson.product.OnlineItem;
import com.garvotix.android.http.GarvotixWebService;

import java.util.ArrayList;

public class Recommendation extends Activity {

    /**
     * Target width in pixels for row thumbnails loaded through AQuery.
     */
    private static final int IMAGE_SIZE = 40;

    private AQuery aquery; //Access UI
    private DashboardHelper helper;

    /**
     * Flipper width in density-independent pixels, converted to pixels in fetch.
     */
    private int flipperWidthDip = 300;

    private ArrayList<OnlineItem> itemsAdapter; //Adapter items for recommend items in arrayadapter recomadapter
    private RecomAdapter adapter; //Adapter of recommended items

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Non-touch-modal lets touches outside this window reach the windows behind it, and
        // watch-outside-touch still reports them here as ACTION_OUTSIDE.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setContentView(R.layout.recommend);

        aquery = new AQuery(this);
        helper = new DashboardHelper();

        String catYahoo=getIntent().getStringExtra(DashboardHelper.CATEGORY_CODE_ID);
        fetch(catYahoo);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      @Override
      protected void onDestroy() {
        super.onDestroy();
        // Asks AQuery to trim its file cache in the background once the activity is destroyed.
        AQUtility.cleanCacheAsync(this);
      }

    // //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // An outside tap closes the window and consumes the event; other events get default
        // handling.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    //////////////////////////////////////////////////////////////////////////
    private void fetch(String catYahoo) {
        // Fixed loading size of 300 by 60 dip, converted with the display density: at density 2.0
        // that is 600 by 120 pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (flipperWidthDip * getResources().getDisplayMetrics().density),
                (int) (60 * getResources().getDisplayMetrics().density));
        ((ViewFlipper) aquery.id(R.id.recommend_flipper).getView()).setLayoutParams(params);

        AnimationDrawable throbberAnim = (AnimationDrawable) aquery.id(R.id.recommend_main_throbber).image(R.drawable.frame1).getImageView().getDrawable();
        // Starting the frame animation is posted to the view's queue, because an AnimationDrawable
        // started before its view is attached to a window may not run.
        aquery.id(R.id.recommend_main_throbber).image(R.drawable.frame1).getImageView().post(new Starter(throbberAnim));

        String url = GarvotixWebService.getProductDashboarsRecommendedItems(catYahoo, 30);

        aquery.ajax(url, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {

                aquery.id(R.id.recommend_main_throbber).image(R.drawable.frame1).getImageView().clearAnimation();

                // Every failure case (no response, no parsed product or zero online items) ends in
                // initDismiss.
                if (json != null) {

                    helper.buildProduct(json);

                    if (helper.getProductJson() != null) {
                        if (helper.getProductJson().getNumberOnlineItemsReturned() > 0) {
                            // Duplicates are pruned in the helper before the list is read, so row
                            // positions match the deduplicated list.
                            helper.removeDuplicatesOnOnlineItems(helper.getProductJson().getOnlineItems());
                            // itemsAdapter must be set before the adapter is built, because
                            // RecomAdapter's constructor reads it.
                            itemsAdapter = helper.getRecommendedOnline();
                            adapter = new RecomAdapter();
                            aquery.id(R.id.recommend_row).adapter(adapter).itemClicked(onListClick);

                            aquery.id(R.id.recommend_title).text(R.string.recommended_items);

                            aquery.id(R.id.recommend_close).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Recommendation.this.finish();
                                }
                            });

                            FrameLayout.LayoutParams params;

                            // Keeps the width but lets the height wrap the list, replacing the
                            // fixed 60 dip loading height; showNext then flips from the loading
                            // child to the list.
                            params = new FrameLayout.LayoutParams(
                                    (int) (flipperWidthDip * getResources().getDisplayMetrics().density),
                                    FrameLayout.LayoutParams.WRAP_CONTENT);


                            ((ViewFlipper) aquery.id(R.id.recommend_flipper).getView()).setLayoutParams(params);
                            ((ViewFlipper) aquery.id(R.id.recommend_flipper).getView()).showNext();

                        } else {
                            initDismiss();
                        }
                    } else {
                        initDismiss();
                    }
                } else {
                    initDismiss();
                }

            }
        });
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    private OnItemClickListener onListClick = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes itemsAdapter directly, because the adapter is backed by that same
            // list.
            Intent i = new Intent(Recommendation.this, Dashboard.class);
            i.putExtra(DashboardHelper.EAN_INPUT_ID, itemsAdapter.get(position).getEan());
            startActivity(i);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////
    class RecomAdapter extends ArrayAdapter<OnlineItem> {
        public RecomAdapter() {
            // Backed by itemsAdapter, so getView and the click handler index the same list.
            super(Recommendation.this, R.layout.recommend_row, itemsAdapter);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ParsedDataHolder holder = null;
            // Inflates a row and attaches a holder only when no view is offered; recycled rows
            // reuse the holder stored in their tag.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.recommend_row, parent, false);

                holder = new ParsedDataHolder(row);

                row.setTag(holder);
            } else {
                holder = (ParsedDataHolder) row.getTag();
            }
            holder.populateFrom(itemsAdapter.get(position));
            return (row);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    class ParsedDataHolder {
        private View row;
        private TextView name;
        private ImageView preview;

        ParsedDataHolder(View row) {
            this.row = row;
        }

        void populateFrom(OnlineItem o) {
            // Uses the activity's shared AQuery to set the name and load the small image with
            // memory and file caching at IMAGE_SIZE width.
            aquery.id(TVName()).text(o.getName());
            aquery.id(IVPreview()).image(o.getImgSmallUrl(), true, true, IMAGE_SIZE, 0);
        }

        TextView TVName() {
            // Looks the view up once per row and caches it in the holder.
            if (name == null) {
                name = (TextView) row.findViewById(R.id.recommend_row_name);
            }
            return (name);
        }

        ImageView IVPreview() {
            if (preview == null) {
                preview = (ImageView) row.findViewById(R.id.recommend_row_preview);
            }
            return (preview);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    class Starter implements Runnable {
        AnimationDrawable anim;

        public Starter(AnimationDrawable throbberanim) {
            this.anim = throbberanim;
        }

        @Override
        public void run() {
            // Runs on the UI thread once the posted view processes its queue.
            anim.start();
        }

    }


    // //////////////////////////////////////////////////////////////////////////////////////////
    private void initDismiss() {
        // Replaces the throbber with a not-available view whose tap closes the activity.
        aquery.id(R.id.recommend_main_throbber).gone();
        aquery.id(R.id.recommend_na_dismiss).visible()
                .clicked(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

    }
}
