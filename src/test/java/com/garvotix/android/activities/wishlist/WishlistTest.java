/*
 * Tests the Wishlist screen and WishlistHelper on items written straight into the app's SQLite
 * database through SQLiteItem, with a TestServer serving TestData.JSON for price refreshes. The
 * tests cover paging ten rows at a time, opening a product, deleting and sharing checked rows, and
 * a refresh that updates the price and strikes through the old one. They also cover a refresh that
 * must survive the list emptying and the screen being destroyed. Each test gets a fresh server and
 * database handle, which are closed afterwards.
 */
package com.garvotix.android.activities.wishlist;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.sqlite.SQLiteConnection;
import com.garvotix.android.sqlite.SQLiteItem;
import com.garvotix.stubs.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WishlistTest {

	private WebApiServer server;
	private SQLiteDatabase db;

	@Before
	public void start() throws Exception {
		server = TestServer.start(TestData.JSON);
		// A writable handle on the same database the activity reads, so rows saved here are listed
		// once the activity is built.
		db = new SQLiteConnection(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@After
	public void stop() {
		server.stop();
		db.close();
	}

	/**
	 * Every test saves its items before building the activity, so the activity's first load lists
	 * them.
	 */
	private void save(String ean, String name, int price) {
		SQLiteItem item = new SQLiteItem();
		item.setEan(ean);
		item.setName(name);
		item.setPrice(price);
		item.setTimestamp("2026-12-01 10:00:00");
		item.save(db);
	}

	private static String name(ListView list, int position) {
		return ((WishlistUIWrapper) list.getAdapter().getItem(position)).getName();
	}

	@Test
	public void pagesOfTenAndARowOpensTheProduct() {
		// Twelve items give a first page of ten rows and a second page of two, which starts at
		// Item 10.
		for (int i = 0; i < 12; i++)
			save("ean" + i, "Item " + i, 100 + i);
		Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
		ListView list = wishlist.findViewById(R.id.wishlist_row);
		assertEquals(10, list.getAdapter().getCount());
		wishlist.findViewById(R.id.wishlist_nextpage).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Item 10", name(list, 0));
		wishlist.findViewById(R.id.wishlist_prevpage).performClick();
		assertEquals(10, list.getAdapter().getCount());

		// The view passed is null, so the handler must take the row from position 3, which holds
		// ean3.
		list.performItemClick(null, 3, 3);
		Intent i = shadowOf(wishlist).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), i.getComponent().getClassName());
		assertEquals("ean3", i.getStringExtra("EAN_INPUT_ID"));
	}

	@Test
	public void deleteAfterConfirmationAndShareByMail() {
		save("ean1", "Kept", 100);
		save("ean2", "Gone", 200);
		Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
		ListView list = wishlist.findViewById(R.id.wishlist_row);

		// The delete button brings up the extra bottom bar, and pressing its delete with nothing
		// checked gives the no_row_checked toast.
		wishlist.findViewById(R.id.wishlist_delete).performClick();
		wishlist.findViewById(R.id.wishlist_bottom_extra_delete).performClick();
		assertEquals(wishlist.getString(R.string.no_row_checked), ShadowToast.getTextOfLatestToast());
		((WishlistUIWrapper) list.getAdapter().getItem(1)).setChecked(true);
		wishlist.findViewById(R.id.wishlist_bottom_extra_delete).performClick();
		// The test takes item 0 of the confirmation dialog as the confirming choice. After it, the
		// row and its database entry are gone and the delete button is visible again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Kept", name(list, 0));
		assertEquals(1, SQLiteItem.getAll(db).size());
		assertEquals(View.VISIBLE, wishlist.findViewById(R.id.wishlist_delete).getVisibility());

		wishlist.findViewById(R.id.wishlist_share).performClick();
		((WishlistUIWrapper) list.getAdapter().getItem(0)).setChecked(true);
		wishlist.findViewById(R.id.wishlist_bottom_extra_share).performClick();
		Intent chooser = shadowOf(wishlist).getNextStartedActivity();
		// Sharing opens a chooser, so the mail intent sits inside it as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Kept"));
	}

	@Test
	public void refreshShowsTheOldPriceStruckThrough() throws Exception {
		save(TestData.APPLE, "Apple juice", 300);
		Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
		final ListView list = wishlist.findViewById(R.id.wishlist_row);
		wishlist.findViewById(R.id.wishlist_refresh).performClick();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Waits until the refresh has set the row's price to 198, the price this test expects the
		// served data to give for TestData.APPLE.
		assertTrue(TestServer.idleUntil(() -> ((WishlistUIWrapper) list.getAdapter().getItem(0)).getPrice() == 198));
		View row = list.getAdapter().getView(0, null, list);
		TextView last = row.findViewById(R.id.wishlist_last_price);
		// The stored 300 stays on screen as the last price with the strike-through paint flag set,
		// while the database now holds 198.
		assertEquals("¥300", last.getText().toString());
		assertTrue((last.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(198, SQLiteItem.getAll(db).get(0).getPrice());

		// Also checks that update writes a changed currency back to the same stored row.
		SQLiteItem stored = SQLiteItem.getAll(db).get(0);
		stored.setCurrency("USD");
		stored.update(db);
		assertEquals("USD", SQLiteItem.getAll(db).get(0).getCurrency());
	}

	@Test
	public void aRefreshEndsWhenThePageEmptiesAndIsDroppedWhenTheScreenCloses() throws Exception {
		save(TestData.APPLE, "Apple juice", 300);
		ActivityController<Wishlist> controller = Robolectric.buildActivity(Wishlist.class).setup();
		final Wishlist wishlist = controller.get();
		wishlist.findViewById(R.id.wishlist_refresh).performClick();
		// Deletes the rows while the refresh is running and reloads the page by pausing and
		// resuming. The refresh must still end and show its button again.
		SQLiteItem.deleteAll(db);
		controller.pause().resume();
		assertTrue(TestServer.idleUntil(() -> wishlist.findViewById(R.id.wishlist_refresh).getVisibility() == View.VISIBLE));

		save(TestData.APPLE, "Apple juice", 300);
		controller.pause().resume();
		wishlist.findViewById(R.id.wishlist_refresh).performClick();
		ListView list = wishlist.findViewById(R.id.wishlist_row);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		final Throwable[] failed = { null };
		// Routes the exceptions AQuery reports through AQUtility into this array, so a failure of
		// the refresh cut off by destroying the screen fails the test.
		AQUtility.setExceptionHandler((thread, e) -> failed[0] = e);
		controller.pause().stop().destroy();
		// Idles 1000 ms on a condition that never holds, giving the dropped refresh time to finish
		// or fail. The return value is ignored.
		TestServer.idleUntil(() -> false, 1000);
		// Resets the handler before asserting, so it does not outlive this test.
		AQUtility.setExceptionHandler(null);
		assertNull(failed[0]);
	}

	@Test
	public void pagedListSlicesTenAPage() {
		// Twenty-three items make pages of 10, 10 and 3. Pages are numbered from 1, so page 3
		// starts at n20.
		for (int i = 0; i < 23; i++)
			save("e" + i, "n" + i, 1);
		WishlistHelper helper = new WishlistHelper();
		helper.build(db);
		assertEquals(3, helper.getNumPages());
		assertEquals(10, helper.getPagedList(2).size());
		assertEquals(3, helper.getPagedList(3).size());
		assertEquals("n20", helper.getPagedList(3).get(0).getName());
	}
}
