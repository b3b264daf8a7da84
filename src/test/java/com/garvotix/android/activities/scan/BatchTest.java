/*
 * Robolectric tests of Batch, a floating activity listing the EANs passed in EAN_ARRAY_ID. Each
 * row looks up its product when drawn. A found product shows its name and price and is saved to
 * SQLite; an unknown code shows not_available and is not stored. stop resets the default locale,
 * because the first test runs under Arabic to check that digits stay ASCII.
 */
package com.garvotix.android.activities.scan;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.sqlite.SQLiteConnection;
import com.garvotix.android.sqlite.SQLiteItem;
import com.garvotix.stubs.WebApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BatchTest {

	private WebApiServer server;

	@After
	public void stop() {
		server.stop();
		Locale.setDefault(Locale.US);
	}

	@Test
	public void aFoundCodeIsSavedAndAnUnknownOneIsNotAvailable() throws Exception {
		server = TestServer.start(TestData.JSON);
		// a language whose own digits are not ASCII
		Locale.setDefault(new Locale("ar"));
		// One EAN from the test data and one that is absent, so both outcomes appear in a single
		// list.
		Intent intent = new Intent().putStringArrayListExtra("EAN_ARRAY_ID",
				new ArrayList<String>(Arrays.asList(TestData.APPLE, "4900000000000")));
		Batch batch = Robolectric.buildActivity(Batch.class, intent).setup().get();
		final ListView list = batch.findViewById(R.id.batch_scan_row);
		// Drawing each row starts its product request, so both rows are drawn before waiting.
		list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, null, list);
		// Each row's wrapper reports whether its request is still running, and the wait ends when
		// neither is.
		assertTrue(TestServer.idleUntil(() -> !((BatchUIWrapper) list.getAdapter().getItem(0)).isRequesting()
				&& !((BatchUIWrapper) list.getAdapter().getItem(1)).isRequesting()));

		// Rows are drawn again so the views reflect the finished lookups.
		View found = list.getAdapter().getView(0, null, list), unknown = list.getAdapter().getView(1, null, list);
		assertEquals("Apple juice", ((TextView) found.findViewById(R.id.batch_scan_name)).getText().toString());
		// The price must read ¥198 in ASCII digits even under the Arabic locale.
		assertEquals("¥198", ((TextView) found.findViewById(R.id.batch_scan_text_throbber)).getText().toString());
		assertEquals(batch.getString(R.string.not_available),
				((TextView) unknown.findViewById(R.id.batch_scan_text_throbber)).getText().toString());

		// A separate readable handle checks what the activity stored, and it is closed when done.
		SQLiteDatabase db = new SQLiteConnection(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(198, SQLiteItem.getByBarcode(TestData.APPLE, db).getPrice());
		assertNull(SQLiteItem.getByBarcode("4900000000000", db));
		assertTrue(SQLiteItem.getByBarcode(TestData.APPLE, db).getTimestamp().matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"));
		db.close();
	}

	@Test
	public void floatsAndATouchOutsideClosesIt() throws Exception {
		server = TestServer.start(TestData.JSON);
		// An empty EAN list still builds a floating window that closes on an outside touch.
		Batch batch = Robolectric.buildActivity(Batch.class, new Intent().putStringArrayListExtra("EAN_ARRAY_ID",
				new ArrayList<String>())).setup().get();
		assertTrue(batch.getWindow().isFloating());
		batch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		assertTrue(batch.isFinishing());
	}
}
