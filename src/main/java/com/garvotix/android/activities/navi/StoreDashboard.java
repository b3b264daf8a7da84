/*
 * Shows one store's details, rebuilt from a string extra on the launching intent, and closes at
 * once if no store can be recovered. onCreate decodes the helper and its store item, then init
 * fills the title, address and access text, the feature image with optional web API credit, and
 * the link buttons, adds genre-specific buttons, and requests an area ad. The helper and store
 * item are shared fields read by every setup method and click listener, so init runs only after
 * both are set. Two tab icons switch between a location panel and a specialties panel.
 */
package com.garvotix.android.activities.navi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.activities.article.Util;
import com.garvotix.android.gson.ad.AdItem;
import com.garvotix.android.gson.product.LocalItem;

public class StoreDashboard extends Activity
{
    /**
     * Passed as the target width when the feature image is loaded in setFeatureImage.
     */
    private int FEATURE_IMAGE_SIZE = 300;
    /**
     * Decoded from the intent extra; its centre point drives the ad request, and it is flattened
     * back into an extra when opening the all-deals list.
     */
    private NaviHelper helper;

    /**
     * The store being shown; when it is null the activity finishes in onCreate and init never
     * runs.
     */
    private NaviUIWrapper bizItem;

    private AQuery aquery;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        aquery = new AQuery(this);
        setContentView(R.layout.store_dashboard);
        // If no helper can be built, bizItem stays null and the screen closes.
        helper = NaviHelper.buildNavHelper(getIntent()
                .getStringExtra(NaviHelper.NAVILIST_2_STOREDASHBOARD_PAYLOAD));
        if (helper != null) {
            bizItem = helper.getNaviItemPayload();
        }
        // Without a store there is nothing to show: the screen closes.
        if (bizItem != null) {
            init();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        // Asks AQuery to trim its file cache in the background as the screen is destroyed.
        AQUtility.cleanCacheAsync(this);
    }

    void init ()
    {
        setTitle();
        setPanels();
        setFeatureImage();
        setLocateInMap();
        setWebsite();
        // Genre picks the extra buttons: "food" gets a coupon, "store" gets a leaflet and
        // all-deals, and any other genre gets neither. A null genre throws here.
        if (bizItem.getStoreGenre().equals(LocalItem.GENRE_FOOD)) {
            setCoupon();
        } else if (bizItem.getStoreGenre().equals(LocalItem.GENRE_STORE)) {
            setLeaflet();
            setToAllShopDeals();
        }

        // helper is non-null here, because bizItem could only have come from it.
        buildAd();
    }

    private void setPanels ()
    {
        // The zip goes on its own line only when it is non-blank, so zip "123" and address "Main
        // St" give "123\nMain St", while a blank zip gives just "Main St".
        String address = "";
        if (bizItem.getZip() != null && bizItem.getZip().trim().length() > 0) {
            address += bizItem.getZip() + "\n";
        }
        address += bizItem.getAddress();
        aquery.id(R.id.store_dashboard_address).text(address);

        String access;
        // Null, empty or blank is shown as "-". Any other value is shown as given.
        if (bizItem.getStoreAccess() == null || bizItem.getStoreAccess().trim().length() == 0) {
            access = "-";
        } else {
            access = bizItem.getStoreAccess();
        }
        // The access value fills the placeholder of the localized access string.
        aquery.id(R.id.store_dashboard_access).text(
                String.format(
                        getString(R.string.store_dashboard_access),
                        access));

        // The location tab shows the location panel and hides the tag panel, swapping both icons
        // to match; the tag listener below does the reverse.
        aquery.id(R.id.store_dashboard_location).clicked(
                new OnClickListener() {
                    public void onClick (View v)
                    {
                        aquery.id(R.id.store_dashboard_location)
                                .image(R.drawable.location);
                        aquery.id(R.id.store_dashboard_tag)
                                .image(R.drawable.tag_inactive);
                        aquery.id(R.id.store_dashboard_location_panel)
                                .visible();
                        aquery.id(R.id.store_dashboard_tag_panel).gone();
                    }
                });

        // Only food stores fill the info text, with a formatted budget line first and then the
        // promo; for other genres the info view keeps its layout text.
        if (bizItem.getStoreGenre().equals(LocalItem.GENRE_FOOD)) {
            String info = "";
            if (bizItem.getStoreBudget() != null
                    && bizItem.getStoreBudget().trim().length() > 0) {
                info += String.format(
                        getString(R.string.store_dashboard_budget),
                        bizItem.getStoreBudget()) + "\n";
            }
            if (bizItem.getStorePromo() != null
                    && bizItem.getStorePromo().trim().length() > 0) {
                info += bizItem.getStorePromo();
            }
            aquery.id(R.id.store_dashboard_info).text(info);
        }

        String tags = "";
        if (bizItem.getSpecialties() != null && !bizItem.getSpecialties().isEmpty()) {
            for (String tag : bizItem.getSpecialties()) {
                tags += tag + ", ";
            }
            // Drops the trailing ", " left by the loop, so tags a and b build "a, b, " and end as
            // "a, b".
            tags = tags.substring(0, tags.length() - 2);
        } else {
            tags += "-";
        }
        aquery.id(R.id.store_dashboard_specialties).text(tags);

        aquery.id(R.id.store_dashboard_tag).clicked(
                new OnClickListener() {
                    public void onClick (View v)
                    {
                        aquery.id(R.id.store_dashboard_location)
                                .image(R.drawable.location_inactive);
                        aquery.id(R.id.store_dashboard_tag).image(
                                R.drawable.tag);
                        aquery.id(R.id.store_dashboard_location_panel)
                                .gone();
                        aquery.id(R.id.store_dashboard_tag_panel).visible();
                    }
                });
    }

    private void setLocateInMap ()
    {
        aquery.id(R.id.store_dashboard_to_map).clicked(
                new OnClickListener() {
                    public void onClick (View v)
                    {
                        // Going back to the map simply closes this screen, returning to the
                        // activity beneath it.
                        finish();
                    }
                });
    }

    private void setTitle ()
    {
        aquery.id(R.id.store_dashboard_title).text(bizItem.getStoreName());
    }

    private void setFeatureImage ()
    {
        // Loads the feature image with memory and file caching on, the fixed target width, and 0
        // as the aspect ratio argument.
        aquery.id(R.id.store_dashboard_feature_image).image(
                bizItem.getImgFeature(), true, true, FEATURE_IMAGE_SIZE,
                0);

        // A non-blank web API URL shows the API logo as a link to that URL plus the image credit;
        // otherwise both views are hidden.
        if (bizItem.getWebApiUrl() != null
                && bizItem.getWebApiUrl().trim().length() > 0) {
            aquery.id(R.id.store_dashboard_webapi_logo).image(
                    bizItem.getWebApiLogo()).clicked(
                    new View.OnClickListener() {
                        @Override
                        public void onClick (View v)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(bizItem.getWebApiUrl())));
                        }
                    });

            aquery.id(R.id.store_dashboard_image_credit).text(
                    bizItem.getWebApiImageCredit());
        } else {
            aquery.id(R.id.store_dashboard_webapi_logo).gone();
            aquery.id(R.id.store_dashboard_image_credit).gone();
        }
    }

    private void setWebsite ()
    {
        // The website button is shown only for a non-null URL; an empty string still shows it.
        if (bizItem.getStoreUrl() != null) {
            aquery.id(R.id.store_dashboard_website).visible()
                    .clicked(new OnClickListener() {
                        @Override
                        public void onClick (View v)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(bizItem.getStoreUrl())));
                        }
                    });
        }
    }

    private void setCoupon ()
    {
        // The coupon button appears only when a coupon URL exists, opening it in a viewer app.
        if (bizItem.getStoreCouponUrl() != null) {
            aquery.id(R.id.store_dashboard_coupon).visible().clicked(
                    new OnClickListener() {
                        @Override
                        public void onClick (View v)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(bizItem.getStoreCouponUrl())));
                        }
                    });
        }
    }

    private void setToAllShopDeals ()
    {
        aquery.id(R.id.store_dashboard_shop_all_deals).visible().clicked(
                new OnClickListener() {
                    @Override
                    public void onClick (View v)
                    {
                        // Reopens the list screen with the helper flattened back into a string,
                        // the reverse of the decoding in onCreate.
                        Intent i = new Intent(StoreDashboard.this, NaviList.class);
                        i.putExtra(NaviHelper.STOREDASHBOARD_2_NAVILIST_PAYLOAD,
                                NaviHelper.flattenNaviHelper(helper));
                        startActivity(i);
                    }
                });
    }

    private void setLeaflet ()
    {
        // The leaflet intent is built once at setup; when none is built the button keeps its
        // layout visibility and gets no listener.
        final Intent leafletIntent = NaviHelper
                .buildLeafletIntent(this, bizItem);
        if (leafletIntent != null) {
            aquery.id(R.id.store_dashboard_leaflet).visible().clicked(
                    new OnClickListener() {
                        @Override
                        public void onClick (View v)
                        {
                            startActivity(leafletIntent);
                        }
                    });
        }
    }

    private void buildAd ()
    {
        // Without a centre point no ad request is made and the ad view stays as laid out.
        if (helper.getCenterGeoPoint() != null) {
            // The ad URL combines the helper's centre point with this store's genre.
            String url = NaviHelper.getAreaAdUrl(helper.getCenterGeoPoint(),bizItem.getStoreGenre());
            aquery.ajax(url, String.class,
                    new AjaxCallback<String>() {
                        @Override
                        public void callback (String url, String json, AjaxStatus status)
                        {
                            // The callback runs on the UI thread, so views can be touched
                            // directly; only when buildAd yields an ad is the row filled, wired
                            // and faded in.
                            final AdItem ad = NaviHelper.buildAd(json);
                            if (ad != null) {
                                aquery.id(R.id.store_dashboard_ad_icon).image(ad.getImgsmall());
                                aquery.id(R.id.store_dashboard_ad_text1).text(ad.getTitle());
                                aquery.id(R.id.store_dashboard_ad_text2).text(
                                        ad.getSubtitle());
                                aquery.id(R.id.store_dashboard_ad).clicked(new OnClickListener() {
                                    @Override
                                    public void onClick (View v)
                                    {
                                        // Util builds the intent the ad should open, and it is
                                        // started when the ad row is tapped.
                                        Intent intent = Util.getIntentForUrl(StoreDashboard.this, ad);
                                        startActivity(intent);
                                    }
                                });
                                aquery.id(R.id.store_dashboard_ad).visible().animate(R.anim.fadein);
                            }
                        }
                    });
        }
    }
}
