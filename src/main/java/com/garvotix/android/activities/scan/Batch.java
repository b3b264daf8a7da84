/*
 * Floating window that lists a batch of scanned EANs and looks each one up online the first time
 * its row is drawn. When a lookup returns, the row's wrapper parses the JSON and saves any found
 * item to SQLite. The adapter is then refreshed, so the row switches to the product name and price
 * or to "not available". The uiItems list backs the adapter. The writable database opened in
 * onCreate is shared by all rows and closed in onDestroy. isInterrupt stops late callbacks from
 * touching the database or the adapter after the window is destroyed.
 */
package com.garvotix.android.activities.scan;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.sqlite.SQLiteConnection;

import java.util.ArrayList;

public class Batch extends Activity {

	private ArrayList<BatchUIWrapper> uiItems;
	private BatchAdapter adapter;
	private SQLiteDatabase db;
	private AQuery aquery;
	private boolean isInterrupt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not-touch-modal together with watch-outside-touch lets touches outside the window reach
		// onTouchEvent as ACTION_OUTSIDE, which closes the window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		setContentView(R.layout.batch_scan);
		// One writable connection stays open for the activity's lifetime and is passed to every
		// wrapper's save.
		db = new SQLiteConnection(this).getWritableDatabase();
		aquery = new AQuery(this);
		// We receive here the list of eans read
		uiItems = BatchUIWrapper.buildWrapperList(getIntent().getStringArrayListExtra("EAN_ARRAY_ID"));
		// Must run after uiItems is built, because the adapter wraps that exact list.
		init();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// if outside touch, we leave
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the database is closed, so any AJAX callback still pending skips the database
		// write and the adapter refresh.
		isInterrupt = true;
		if (db != null && db.isOpen())
			db.close();
		// Clears the AQuery cache this screen may have filled.
		AQUtility.cleanCacheAsync(this);
	}

	private void init() {
		adapter = new BatchAdapter();
		aquery.id(R.id.batch_scan_row).adapter(adapter);
	}

	/**
	 * Caches one recycled row's view and looks up its two TextViews lazily.
	 */
	class ItemHolder {
		private TextView name, price;
		private View view;

		public ItemHolder(View view) {
			this.view = view;
		}

		void populateFrom(final BatchUIWrapper p) {
			// We haven't gone fetching the info for this product
			if (p.isRequesting()) {
				// While a row is still requesting, it shows the raw EAN and a searching message.
				TVName().setText(p.getEan());
				TVPrice().setText(getString(R.string.msg_searching));
				String url = GarvotixWebService.getGarvotixOnlineProduct(p.getEan(), 1, 1);
				// getView can run several times for a row that is still requesting, so several
				// lookups may start. BatchUIWrapper handles only the first response.
				aquery.ajax(url, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String json, AjaxStatus status) {
						super.callback(url, json, status);
						if (!isInterrupt) {
							// We will update the model object (pure memory) and the adapter
							p.buildFromCallback(json, db);
							// The refresh redraws the row. Since p is no longer requesting, the
							// row now takes the available or not-available branch and starts no
							// new request.
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			else if (p.isAvailable()) {
				TVName().setText(p.getName());
				// The price is shown after the yen string, for example "¥" followed by 1980.
				TVPrice().setText(getString(R.string.yen) + p.getPrice());
			} 
			else {
				// Reached when the lookup failed, the JSON was bad, or no item was returned.
				TVName().setText(p.getEan());
				TVPrice().setText(getString(R.string.not_available));
			}
		}

		TextView TVName() {
			if (name == null) {
				name = (TextView) view.findViewById(R.id.batch_scan_name);
				name.setMaxLines(3);
			}
			return name;
		}

		TextView TVPrice() {
			if (price == null)
				price = (TextView) view.findViewById(R.id.batch_scan_text_throbber);
			return price;
		}
	}

	class BatchAdapter extends ArrayAdapter<BatchUIWrapper> {

		public BatchAdapter() {
			// The adapter shares uiItems itself, so changes made through the wrappers appear after
			// notifyDataSetChanged.
			super(Batch.this, R.layout.batch_scan_row, uiItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder imh;
			// New rows are inflated and tagged with their holder, and recycled rows reuse that
			// holder. The holder is refilled in both cases, because a recycled row may belong to
			// another item.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.batch_scan_row, parent, false);
				imh = new ItemHolder(convertView);
				convertView.setTag(imh);
			}
			else
				imh = (ItemHolder) convertView.getTag();
			imh.populateFrom(uiItems.get(position));
			return convertView;
		}
	}
}
