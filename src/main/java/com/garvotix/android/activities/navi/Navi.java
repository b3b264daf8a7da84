/*
 * Shows a map that centres on the user or a chosen place, scans for nearby items around the map
 * centre and draws a radius overlay plus pins from the result. onResume acts on the extras of the
 * current intent, which onNewIntent replaces: a mode extra (optionally with a product payload), a
 * list payload, or a filter flag returned from NaviFilter. Each branch calls setIntent(null) so
 * that resuming again does not replay it. NaviHelper holds the shared state (mode, user and centre
 * points, processing flag, parsed result). mapOverlays is the MapView's own overlay list, so
 * editing it changes what is drawn once the map is invalidated.
 */
package com.garvotix.android.activities.navi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.map.CurrentLocationUpdate;
import com.garvotix.android.map.MyMapUtils;
import com.garvotix.android.map.PinOverlay;
import com.garvotix.android.map.SimplePinOverlay;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.android.side.SideMenuMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Navi extends SideMenuMapActivity {

	private AQuery aquery;
	
	// Helper
	private NaviHelper helper;
	
	/**
	 * The map's live overlay list, taken in init; it is null until init has run, and clearMap and
	 * every overlay add depend on that.
	 */
	private List<Overlay> mapOverlays;
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override 
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		// Requested before initSideMenu is given the layout, because window features must be
		// requested before content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aquery = new AQuery(this);
		
        initSideMenu(R.layout.navi, null);
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		
		// On any resume with an existing helper, the positioning mode is reread and the adapter
		// refreshed before the intent extras are handled.
		if (helper != null) {
			helper.setAutomaticUserPositioningMode(this);
			refreshAdapter();
		}
		
		if (getIntent() != null) {
			
			if (getIntent().hasExtra(NaviHelper.NAVI_MODE)) {
				
				// The first mode intent creates the helper, loads the interest preference and
				// wires the views; later mode intents reuse the same helper.
				if (helper == null) {
					helper = new NaviHelper();
					
					helper.updateInterestFromPreference(this);
					
					init();
				}
				
				helper.setMode(getIntent().getExtras().getString(NaviHelper.NAVI_MODE));
				
				changeClassName(NaviHelper.buildClassName(this.getPackageName(), helper.getMode()));
				
				refreshAdapter();
				
				if (getIntent().hasExtra(NaviHelper.PRODUCT_DASHBOARD_2_NAVI)) {
					
					String payload = getIntent().getStringExtra(NaviHelper.PRODUCT_DASHBOARD_2_NAVI);
					
					// The payload is read before the intent is cleared, so a later resume (for
					// example, coming back from NaviList) does not rebuild the same product.
					setIntent(null);
					
					// A product handed over with the mode turns off automatic positioning and
					// cancels the initial scan. Results are drawn around the saved location, which
					// becomes both the user and the centre point.
					helper.setAutomaticUserPositioningMode(false);
					
					helper.buildProduct(payload);
					
					helper.setInitialScan(false);
					
					helper.setUserGeoPoint(MyPackage.getGeoPoint(this));
					
					helper.setCenterGeoPoint(helper.getUserGeoPoint());
					
					// The radius overlay is added before the pins so that the pins draw above it.
					mapOverlays.add(helper.buildOpaqueOverlay(this, helper.getUserGeoPoint(), helper.getSearchRadius()));
					
					mapOverlays.addAll(NaviHelper.buildPinOverlay(this, (MapView) aquery.id(R.id.navi_map).getView(), helper.getProductJson().getLocalItems(), helper.getUserGeoPoint()));
					
					((MapView) aquery.id(R.id.navi_map).getView()).invalidate();
					
					activate();
					
				} else {
					
					setIntent(null);
					
					if (mapOverlays != null) {
						
						helper.setProductJson(null);
						
						clearMap(true, true);
						
						((MapView) aquery.id(R.id.navi_map).getView()).invalidate();
						
					}
				}
				
				// Runs after the payload handling, so in "search" mode the product branch, having
				// cleared the initial scan, leads to showing the saved location rather than a new
				// scan.
				switchMode(helper.getMode());
				
			} else if (getIntent().hasExtra(NaviHelper.NAVILIST_2_NAVI_PAYLOAD)) {
				
				String payload = getIntent().getStringExtra(NaviHelper.NAVILIST_2_NAVI_PAYLOAD);
				
				setIntent(null);
				
				// The helper is replaced wholesale by one rebuilt from the payload. An item with
				// no new search reopens that pin; a new search with results redraws everything,
				// then reopens the item if there is one. Any other combination, such as a new
				// search with zero results, leaves the map as it was.
				if (payload != null) {
					
					helper = NaviHelper.buildNavHelper(payload);
					
					if (!helper.isNaviListNewSearch() && helper.getNaviItemPayload() != null) {
						
						// Balloons are hidden but pins and overlays are kept, so onTap at the
						// stored position opens only the chosen item's balloon.
						clearMap(false, false);
						
						NaviHelper.getPinOverlay(mapOverlays, helper.getNaviItemPayload()).onTap(helper.getNaviItemPayload().getPositionInOverlay());
						
					} else if (helper.isNaviListNewSearch() && helper.getNaviItemPayload() == null
							&& helper.getProductJson() != null && helper.getProductJson().getNumberLocalItemsReturned() > 0) {
						
						clearMap(true, true);
						
						mapOverlays.add(helper.buildOpaqueOverlay(this, helper.getCenterGeoPoint(), helper.getSearchRadius()));
						
						mapOverlays.addAll(NaviHelper.buildPinOverlay(this, (MapView) aquery.id(R.id.navi_map).getView(), 
								helper.getProductJson().getLocalItems(), helper.getUserGeoPoint()));
						
					} else if (helper.isNaviListNewSearch() && helper.getNaviItemPayload() != null
							&& helper.getProductJson() != null && helper.getProductJson().getNumberLocalItemsReturned() > 0) {
						
						clearMap(true, true);
												
						mapOverlays.add(helper.buildOpaqueOverlay(this, helper.getCenterGeoPoint(), helper.getSearchRadius()));
						
						mapOverlays.addAll(NaviHelper.buildPinOverlay(this, (MapView) aquery.id(R.id.navi_map).getView(), 
								helper.getProductJson().getLocalItems(), helper.getUserGeoPoint()));
						
						NaviHelper.getPinOverlay(mapOverlays, helper.getNaviItemPayload()).onTap(helper.getNaviItemPayload().getPositionInOverlay());
						
						
					}
					
					((MapView) aquery.id(R.id.navi_map).getView()).invalidate();
				}
				
				helper.resetNaviListElements();
				
			} else if (getIntent().hasExtra(NaviHelper.FILTER_2_NAVI_PAYLOAD)) {
				
				// The flag is true only when a radio button was clicked in NaviFilter; then the
				// interest is reloaded, the zoom reset and the map rescanned from an empty overlay
				// list. False changes nothing.
				boolean isFilterUpdated = getIntent().getBooleanExtra(NaviHelper.FILTER_2_NAVI_PAYLOAD, false);
				
				setIntent(null);
				
				if (isFilterUpdated) {
					
					helper.updateInterestFromPreference(this);
					
					((MapView) aquery.id(R.id.navi_map).getView()).getController().setZoom(helper.getZoomLevel());
					
					clearMap(true, true);
					
					scan();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears AQuery's cache when the activity is destroyed.
		AQUtility.cleanCacheAsync(this);
	}
	
	@Override
    public void onNewIntent (Intent newIntent) {
     
		super.onNewIntent(newIntent);
        // Without this, getIntent would keep returning the old, possibly nulled intent, and
        // onResume would miss the new extras.
        setIntent(newIntent);
    }
	
	/**
	 * "position" shows the positioning panel and locates the user without an initial scan.
	 * "search" shows the search panel and locates (and possibly scans) only while the initial scan
	 * is pending; otherwise it shows the saved location. Any other string changes nothing.
	 */
	private void switchMode(String in) {
		
		if (in.equals("position")) {
			
			helper.setInitialScan(false);
			
			aquery.id(R.id.navi_search_layout).gone();
			
			aquery.id(R.id.navi_positioning_layout).visible();
			
			setStartingUserLocation();
            
		} else if (in.equals("search")) {
			
			aquery.id(R.id.navi_search_layout).visible();
			
			aquery.id(R.id.navi_positioning_layout).gone();
			
			if (helper.isInitialScan()) {
				
				setStartingUserLocation();
				
			} else {
				
				helper.setUserGeoPoint(MyPackage.getGeoPoint(getBaseContext()));
				
				toastAndAnimate(helper.getUserGeoPoint(), MyPackage.getCurrentLocationString(getApplicationContext()));
				
			}
		}
	}
	
	/**
	 * Hides balloons on every PinOverlay and empties a PinOverlay only when clearPinOverlay is
	 * set; SimplePinOverlays are always emptied. For example, (false, false) keeps all pins on the
	 * map, while (true, true) also drops every overlay from the map.
	 */
	private void clearMap(boolean clearPinOverlay, boolean clearAllOverlays) {
		
		for (Overlay olay : mapOverlays) {
			
			if (olay instanceof PinOverlay) {
				
				((PinOverlay) olay).hideAllBalloons();
				((PinOverlay) olay).hideBalloon();
				
				if (clearPinOverlay) {
					((PinOverlay) olay).clearOverlay();
				}
				
			} else if (olay instanceof SimplePinOverlay) {
				
				((SimplePinOverlay) olay).clearOverlay();
			}
		}
		
		if (clearAllOverlays) {
			mapOverlays.clear();
		}
		
		((MapView) aquery.id(R.id.navi_map).getView()).invalidate();
	}
	
	private void init() {
		
		((MapView) aquery.id(R.id.navi_map).getView()).setBuiltInZoomControls(true);
		((MapView) aquery.id(R.id.navi_map).getView()).getController().setZoom(helper.getZoomLevel());
		// getOverlays hands back the map's own list, so the class mutates it directly instead of
		// replacing it.
		mapOverlays = ((MapView) aquery.id(R.id.navi_map).getView()).getOverlays();
		
		aquery.id(R.id.navi_current).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Each action button refuses while a location fix or scan is running
				// (startThrobber sets the flag and stopThrobber clears it) and shows a wait toast
				// instead.
				if (!helper.isProcessing()) {
					startThrobber();
					
					// The fix arrives asynchronously through locationResult.
					currentLocUpdate.getLocation(Navi.this, locationResult);
				} else {
					Toast.makeText(Navi.this, getString(R.string.navi_please_wait), Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		aquery.id(R.id.navi_set).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!helper.isProcessing()) {
					
					clearMap(true, true);
					
					scan();
					
				} else {
					Toast.makeText(Navi.this, getString(R.string.navi_please_wait), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		aquery.id(R.id.navi_list).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
                if (helper.isProcessing()) {
					
					Toast.makeText(Navi.this, getString(R.string.navi_please_wait), Toast.LENGTH_SHORT).show();
					
				} else {
					
					Intent i = new Intent(Navi.this, NaviList.class);
	                
					// The whole helper state travels as one flattened string; the
					// NAVILIST_2_NAVI_PAYLOAD branch of onResume rebuilds a helper from a string
					// of that form.
					i.putExtra(NaviHelper.NAVI_2_NAVILIST_PAYLOAD, NaviHelper.flattenNaviHelper(helper));
					
	                startActivity(i);
				}
			}
		});
		
		aquery.id(R.id.navi_filter).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (helper.isProcessing()) {
					Toast.makeText(Navi.this, getString(R.string.navi_please_wait), Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(Navi.this, NaviFilter.class);
					
					startActivity(i);
				}
			}
		});
		
		aquery.id(R.id.fixed_geo_local_set).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Takes the current map centre as the new saved location, stores its point and
				// address string, and replaces all overlays with a single marker.
				GeoPoint center = ((MapView)aquery.id(R.id.navi_map).getView()).getMapCenter();
				
				MyPackage.updateGeoPoint(getApplicationContext(), center);
				MyPackage.updateLocationString(getApplicationContext(), center);
				
				addMarker(center);
				
				Toast.makeText(Navi.this, MyMapUtils.getAddressString(center, getBaseContext()), Toast.LENGTH_SHORT).show();
				
				refreshAdapter();	
			}
		});
		
		aquery.id(R.id.fixed_geo_local_edit).getEditText().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only an Enter key-down is consumed; every other key falls through to the
				// EditText's default handling.
				boolean handled = false;
				
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					
					// Reacting only to ACTION_DOWN runs the search once per press rather than again
					// on key up.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
                         // Enter pressed, carry out the search.
						startNewSearch();
						handled = true;
					}
				}
				
				return handled;
			}
			
		});
		
		aquery.id(R.id.fixed_geo_local_edit).getEditText().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The search panel is visible only while the field holds text.
				if (s.length() > 0) {
				    aquery.id(R.id.fixed_geo_local_search_panel).visible();	
				} else {
					aquery.id(R.id.fixed_geo_local_search_panel).gone();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		
		aquery.id(R.id.fixed_geo_local_delete_text).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				aquery.id(R.id.fixed_geo_local_edit).getEditText().setText("");
			}
		});
		
		aquery.id(R.id.fixed_geo_local_execute_search).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				startNewSearch();
			}
		});
		
		// The list and filter icons show as inactive until a scan or a product payload calls
		// activate; this changes only the images, not the click handlers.
		deactivate();
	}
	
	private void deactivate() {
		
		aquery.id(R.id.navi_list).image(R.drawable.list_inactive);
		aquery.id(R.id.navi_filter).image(R.drawable.filter_inactive);
	}
	
	private void activate() {
		
		aquery.id(R.id.navi_list).image(R.drawable.clickable_list);
		aquery.id(R.id.navi_filter).image(R.drawable.clickable_filter);
	}
	
	/**
	 * Shared by the current-location button and setStartingUserLocation; both deliver their fix to
	 * locationResult.
	 */
	private CurrentLocationUpdate currentLocUpdate = new CurrentLocationUpdate();
	
	/**
	 * In automatic mode the fix is requested asynchronously, and any pending initial scan happens
	 * in locationResult. Otherwise the saved point is shown at once and the one-time initial scan
	 * runs here.
	 */
	private void setStartingUserLocation() {
		
		if (helper.isAutomaticUserPositioningMode()) {
			
			startThrobber();

			currentLocUpdate.getLocation(Navi.this, locationResult);	
			
		} else {
			
			helper.setUserGeoPoint(MyPackage.getGeoPoint(getBaseContext()));
			
			toastAndAnimate(helper.getUserGeoPoint(), MyPackage.getCurrentLocationString(getApplicationContext()));
			
			
			if (helper.isInitialScan()) {
				
				helper.setInitialScan(false);
				
				scan();
			}
		}
	}
	
	/**
	 * gotLocation may be called off the UI thread, so all view work goes through runOnUiThread. A
	 * null fix falls back to the saved point, only toasts, and leaves the initial-scan flag set. A
	 * fix converts degrees to integer microdegrees, for example 48.137154 to 48137154.
	 */
	public CurrentLocationUpdate.LocationResult locationResult = new CurrentLocationUpdate.LocationResult() {
		
		@Override
		public void gotLocation(Location loc) {
			
			if (loc == null) {
				
				helper.setUserGeoPoint(MyPackage.getGeoPoint(getBaseContext()));
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						Toast.makeText(Navi.this, getString(R.string.position_na), Toast.LENGTH_SHORT).show();
						
						stopThrobber();
					}
				});
				
			} else {
				
				helper.setUserGeoPoint(new GeoPoint((int)(loc.getLatitude()*1E6),
				(int)(loc.getLongitude()*1E6)));
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The saved location is overwritten only in "position" mode or automatic
						// mode; a fix in manual search mode only moves the map.
						if (helper.getMode().equals("position") || helper.isAutomaticUserPositioningMode()) {
							MyPackage.updateGeoPoint(Navi.this, helper.getUserGeoPoint());
							MyPackage.updateLocationString(Navi.this, helper.getUserGeoPoint());
							refreshAdapter();
						}
						
						toastAndAnimate(helper.getUserGeoPoint(), null);
						
						stopThrobber();
				
						// On the UI thread too, after the throbber of the fix has stopped.
						if (helper.isInitialScan()) {
					
							helper.setInitialScan(false);
					
							scan();
						}
					}
				});
			}
		}
	};
	
	/**
	 * Starts the throbber animation from the image view's message queue, so start runs after the
	 * view has been made visible.
	 */
	class Starter implements Runnable {

		AnimationDrawable anim;
		
		public Starter(AnimationDrawable throbberanim) {
			
			this.anim = throbberanim;
		}
		
		@Override
		public void run() {
			
			this.anim.start();
		}
    }
	
	private void startThrobber() {
		
		// Assumes the throbber image's drawable is an AnimationDrawable; any other drawable makes
		// this cast throw.
		AnimationDrawable throbberAnim = ((AnimationDrawable) aquery.id(R.id.navi_throbber).visible().getImageView().getDrawable());
		aquery.id(R.id.navi_throbber).getImageView().post(new Starter(throbberAnim));
        
        helper.setProcessing(true);
	}
	
	private void stopThrobber() {
		
		aquery.id(R.id.navi_throbber).gone().getImageView().clearAnimation();
        
        helper.setProcessing(false);
	}
	
	/**
	 * Removes every overlay, including the radius and pins, leaving only the single simple pin.
	 */
	private void addMarker(GeoPoint geoPoint) {
		
		mapOverlays.clear();
		
		mapOverlays.add(helper.buildSimplePinOverlay(this, geoPoint, (MapView) aquery.id(R.id.navi_map).getView()));
		
		((MapView) aquery.id(R.id.navi_map).getView()).invalidate();
	}
	
	/**
	 * Geocodes the typed text to at most one match on the calling thread, stores it as the saved
	 * location, marks it and centres the map. No match gives a "not found" toast, and an
	 * IOException gives the "position not available" toast.
	 */
	private void startNewSearch() {
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(aquery.id(R.id.fixed_geo_local_edit).getEditText().getWindowToken(), 0);
		
		Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
		try {
			List<Address> addresses = geoCoder.getFromLocationName(
			aquery.id(R.id.fixed_geo_local_edit).getEditText().getText().toString(), 1);
			
			if (addresses != null && addresses.size() > 0) {
				
				final GeoPoint p = new GeoPoint((int) (addresses.get(0).getLatitude() * 1E6), 
						(int) (addresses.get(0).getLongitude() * 1E6));
				
				MyPackage.updateGeoPoint(getApplicationContext(), p);
				
				MyPackage.updateLocationString(getApplicationContext(), p);
			
				
				addMarker(p);
				
				// Both callers run on the UI thread, so runOnUiThread executes this immediately.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((MapView) aquery.id(R.id.navi_map).getView()).getController().setCenter(p);
						((MapView) aquery.id(R.id.navi_map).getView()).invalidate();
						aquery.id(R.id.navi_location).
						text(MyMapUtils.getAddressString(p, getBaseContext()));
						
						refreshAdapter();
					}
				});
				
			} else {
				Toast.makeText(this, getText(R.string.fgl_place_not_found), Toast.LENGTH_SHORT).show();
			}
			
		} catch (IOException e) {
			Toast.makeText(this, getText(R.string.position_na), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows no toast: it centres the map, labels it with the given address or, when that is null,
	 * a reverse-geocoded one, and adds a blinking point.
	 */
	private void toastAndAnimate(GeoPoint geoPoint, String currentAddress) {
		
		((MapView) aquery.id(R.id.navi_map).getView()).getController().setCenter(geoPoint);
		
		String s = (currentAddress == null ? MyMapUtils.getAddressString(geoPoint, getBaseContext()) : currentAddress);
		
		aquery.id(R.id.navi_location).
		text(s);
		
		MyMapUtils.addBlinkingPoint((MapView) aquery.id(R.id.navi_map).getView(), R.drawable.blinking_circle, geoPoint);
	}
	
	/**
	 * The centre is read from the map at call time and the request URL is built from it. Overlays
	 * are only added here, never removed, so the button and filter callers clear the map first.
	 */
	private void scan() {
		
		startThrobber();
		
		deactivate();
		
		helper.setProcessing(true);
		
		helper.setCenterGeoPoint(((MapView) aquery.id(R.id.navi_map).getView()).getMapCenter());
		
		aquery.ajax(helper.getUrl(helper.getCenterGeoPoint(), null, null), String.class, new AjaxCallback<String>() {
			
			@Override
			public void callback(String url, String html, AjaxStatus status) {
				    
				stopThrobber();
				
				aquery.id(R.id.navi_location).
				text(MyMapUtils.getAddressString(helper.getCenterGeoPoint(), Navi.this));
						
				// The radius overlay is added whatever the response; pins are added only when the
				// parsed result has at least one item, otherwise a "no results" toast is shown.
				mapOverlays.add(helper.buildOpaqueOverlay(Navi.this, 
						helper.getCenterGeoPoint(), helper.getSearchRadius()));
						
				helper.buildProduct(html);
				
				if (helper.getProductJson() != null && helper.getProductJson().getNumberLocalItemsReturned() > 0) {
						
					mapOverlays.addAll(NaviHelper.buildPinOverlay(Navi.this, (MapView) aquery.id(R.id.navi_map).getView(), 
							helper.getProductJson().getLocalItems(), helper.getUserGeoPoint()));
						
				} else {
						Toast.makeText(Navi.this, getString(R.string.navi_no_results), Toast.LENGTH_SHORT).show();
				}
				
				// Icons are reactivated after every response, including an empty one.
				activate();
				
				((MapView) aquery.id(R.id.navi_map).getView()).invalidate();	
			}
		});
	}
}
