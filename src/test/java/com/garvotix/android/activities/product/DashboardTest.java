/*
 * Robolectric tests of the product Dashboard activity and of DashboardHelper, run against a stub
 * web API that start serves from TestData.JSON. Before each test a writable SQLite handle is
 * opened and a fixed GeoPoint is stored through MyPackage; stop shuts the server, closes the
 * handle and resets the default locale. The shared open helper builds the activity for an EAN and
 * idles until loading has settled, and the other product tests reuse it. The tests check the
 * fields shown, the intents each button starts, the rows stored in the database, and the helper's
 * price-drop and insert-or-update rules.
 */
package com.garvotix.android.activities.product;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.activities.welcome.NewsMain;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.android.sqlite.SQLiteConnection;
import com.garvotix.android.sqlite.SQLiteItem;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Stub web API serving TestData.JSON; it is started in start and must be stopped in stop so
	 * the next test can start its own.
	 */
	private WebApiServer server;
	private SQLiteDatabase db;

	@Before
	public void start() throws Exception {
		server = TestServer.start(TestData.JSON);
		// The tests read back through this handle the rows the activity writes, so it is opened
		// before any activity exists and closed after each test.
		db = new SQLiteConnection(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The location is stored before any dashboard opens, so it is already in place when the
		// screen loads.
		MyPackage.updateGeoPoint(RuntimeEnvironment.getApplication(), new GeoPoint(35681236, 139767125));
	}

	@After
	public void stop() {
		server.stop();
		db.close();
		// The default locale is process-wide and some tests switch it to Arabic, so it is put back
		// here so later tests are not affected.
		Locale.setDefault(Locale.US);
	}

	/** Opens the product dashboard of the EAN and waits until the share row shows. */
	static Dashboard open(String ean) throws Exception {
		// setup() drives the activity through create, start and resume, but product data arrives
		// asynchronously, so the returned activity is not yet filled in.
		final Dashboard d = Robolectric.buildActivity(Dashboard.class, new Intent().putExtra("EAN_INPUT_ID", ean)).setup().get();
		// Either end state counts as loaded: the share row becomes visible for a found product, or
		// the name field shows the no_item string for an unknown one; assertTrue fails if neither
		// happens within TestServer's wait.
		assertTrue(TestServer.idleUntil(() -> d.findViewById(R.id.product_dashboard_share).getVisibility() == View.VISIBLE
				|| text(d, R.id.product_dashboard_name).equals(d.getString(R.string.no_item))));
		return d;
	}

	/**
	 * Casts the view to TextView, so the id must name a text view; any other widget throws
	 * ClassCastException.
	 */
	static String text(Dashboard d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void aKnownProductShowsItsPricesReviewsAdAndIsSaved() throws Exception {
		// A stored row priced 300 is older than the online price of 198, so the dashboard shows a
		// price drop from ¥300; after loading, the row is overwritten with price 198 and the name
		// from the server.
		SQLiteItem stored = new SQLiteItem();
		stored.setEan(TestData.APPLE);
		stored.setName("old");
		stored.setPrice(300);
		stored.save(db);

		Dashboard d = open(TestData.APPLE);
		assertEquals("Apple juice", text(d, R.id.product_dashboard_name));
		// A hit count of "1" shows that this first open is counted even though the row already
		// existed.
		assertEquals("1", text(d, R.id.product_dashboard_hits));
		assertEquals("198", text(d, R.id.product_dashboard_online_price));
		assertEquals("(2)", text(d, R.id.product_dashboard_number_of_onlines));
		assertEquals("180", text(d, R.id.product_dashboard_local_price));
		assertEquals("(1)", text(d, R.id.product_dashboard_number_of_locals));
		assertEquals(View.VISIBLE, d.findViewById(R.id.product_dashboard_online_price_drop).getVisibility());
		assertEquals("¥300", text(d, R.id.product_dashboard_online_price_drop_text));
		assertEquals("(2)", text(d, R.id.product_dashboard_number_of_reviews));
		// The review average fills star 3 completely and star 4 by half, checked through the
		// resource each drawable was created from.
		assertEquals(R.drawable.star_full, shadowOf(((android.widget.ImageView) d.findViewById(R.id.product_dashboard_star_3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.star_half_full, shadowOf(((android.widget.ImageView) d.findViewById(R.id.product_dashboard_star_4)).getDrawable()).getCreatedFromResId());
		assertEquals("Juice fair", text(d, R.id.product_dashboard_ad_text1));
		assertEquals(View.VISIBLE, d.findViewById(R.id.product_dashboard_recom_items).getVisibility());
		assertEquals(198, SQLiteItem.getByBarcode(TestData.APPLE, db).getPrice());
		assertEquals("Apple juice", SQLiteItem.getByBarcode(TestData.APPLE, db).getName());

		// getNextStartedActivity removes the intent it returns, so reading it right after each
		// click pairs every button with the activity it starts.
		d.findViewById(R.id.product_dashboard_online).performClick();
		assertEquals(Online.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		d.findViewById(R.id.product_dashboard_review).performClick();
		assertEquals(Review.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		d.findViewById(R.id.product_dashboard_recom_items).performClick();
		// The recommendations row passes the product's category code, "c1" in the test data, to
		// the activity it starts.
		assertEquals("c1", shadowOf(d).getNextStartedActivity().getStringExtra("CATEGORY_CODE_ID"));
		d.findViewById(R.id.product_dashboard_home).performClick();
		assertEquals(NewsMain.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		d.findViewById(R.id.product_dashboard_scan).performClick();
		assertEquals(CaptureActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		d.findViewById(R.id.product_dashboard_email).performClick();
		// The email button starts a chooser, so the mail intent sits inside EXTRA_INTENT; its body
		// must carry the current online price ¥198.
		Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("¥198"));
	}

	@Test
	public void aNewProductIsInsertedAndTheHitsCount() throws Exception {
		// a language whose own digits are not ASCII
		Locale.setDefault(new Locale("ar"));
		// The first open inserts the pear with one hit, and the second open reads that row and
		// raises the count to 2.
		open(TestData.PEAR);
		Dashboard d = open(TestData.PEAR);
		assertEquals("2", text(d, R.id.product_dashboard_hits));
		// The stored price is 300; on the second open the online price equals it, and an equal
		// price is not a drop, so the drop row stays gone.
		assertEquals(300, SQLiteItem.getByBarcode(TestData.PEAR, db).getPrice());
		assertEquals(View.GONE, d.findViewById(R.id.product_dashboard_online_price_drop).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.product_dashboard_local).getVisibility());
		// The timestamp must use ASCII digits even though the default locale is Arabic, which
		// would otherwise format its own digits.
		assertTrue(SQLiteItem.getByBarcode(TestData.PEAR, db).getTimestamp().matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"));
	}

	@Test
	public void anUnknownProductShowsNoItemAndStoresNothing() throws Exception {
		// This EAN is absent from the test data, so open settles on the no_item branch.
		Dashboard d = open("4900000000000");
		assertEquals(d.getString(R.string.no_item), text(d, R.id.product_dashboard_name));
		assertNull(SQLiteItem.getByBarcode("4900000000000", db));
	}

	@Test
	public void priceDropRule() {
		// With no stored item there is nothing to compare, so no drop; a stored price of 0 also
		// means no drop, as does an equal 980.
		DashboardHelper helper = new DashboardHelper();
		helper.buildProduct("{\"onlineItems\":[{\"price\":980}],\"numberOnlineItemsReturned\":1}");
		assertFalse(helper.isOnlinePriceDrop());
		SQLiteItem stored = new SQLiteItem();
		// The helper keeps the stored object it is given, so later setPrice calls change its
		// answer without setting it again.
		helper.setSqliteItem(stored);
		stored.setPrice(0);
		assertFalse(helper.isOnlinePriceDrop());
		stored.setPrice(980);
		assertFalse(helper.isOnlinePriceDrop());
		stored.setPrice(1200);
		// 1200 stored against 980 online is a drop, and getOldPrice reports the stored 1200.
		assertTrue(helper.isOnlinePriceDrop());
		assertEquals(1200, helper.getOldPrice());
	}

	@Test
	public void insdateInsertsOnceThenUpdates() {
		DashboardHelper helper = new DashboardHelper();
		helper.buildProduct("{\"standardItem\":{\"ean\":\"1\",\"name\":\"Tea\"},\"onlineItems\":[{\"price\":500}],\"numberOnlineItemsReturned\":1}");
		// No row exists for EAN "1" yet, so buildSQLiteItem leaves getSqliteItem null and insdate
		// inserts a new row with the online price 500.
		helper.buildSQLiteItem("1", db);
		assertNull(helper.getSqliteItem());
		helper.insdate(db);
		assertEquals(500, SQLiteItem.getByBarcode("1", db).getPrice());

		DashboardHelper again = new DashboardHelper();
		again.buildProduct("{\"standardItem\":{\"ean\":\"1\",\"name\":\"Tea\"},\"onlineItems\":[{\"price\":450}],\"numberOnlineItemsReturned\":1}");
		// The second helper finds the existing row, so insdate updates its price to 450 in place;
		// the table still holds exactly one row.
		again.buildSQLiteItem("1", db);
		again.insdate(db);
		assertEquals(1, SQLiteItem.getAll(db).size());
		assertEquals(450, SQLiteItem.getByBarcode("1", db).getPrice());
	}
}
