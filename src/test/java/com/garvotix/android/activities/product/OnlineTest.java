/*
 * Robolectric tests of the Online offers list and of OnlineHelper paging. The first test puts 31
 * offers for one product in the stub server, fetches page one through the same URL the app builds,
 * and starts Online with that JSON as its initial data. Drawing the loading row fetches the next
 * page once, and the list ends with a row that shows the total. The second test feeds OnlineHelper
 * two pages by hand to show how items marked as cached are held back.
 */
package com.garvotix.android.activities.product;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestServer;
import com.garvotix.stubs.WebApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	private WebApiServer server;

	@After
	public void stop() {
		// Only the first test starts a server, so the field may still be null when the other test
		// ends.
		if (server != null)
			server.stop();
	}

	@Test
	public void offersByPageWithNamesAndExpandingRows() throws Exception {
		StringBuilder offers = new StringBuilder();
		// Offer i costs 100 + i, so offer 1 shows as ¥101 and offer 31 is the only one on page
		// two.
		for (int i = 1; i <= 31; i++)
			offers.append(i > 1 ? "," : "").append("{\"apiName\":\"Rakuten\",\"storeName\":\"Shop ").append(i)
					.append("\",\"price\":").append(100 + i).append(",\"description\":\"Offer ").append(i).append("\"}");
		server = TestServer.start("{\"products\":[{\"ean\":\"1\",\"name\":\"Green tea\",\"online\":[" + offers + "]}]}");
		// Page one of 30 items is read exactly as the activity would receive it; the "\\A"
		// delimiter makes the Scanner return the whole body as a single token.
		String first = new java.util.Scanner(new java.net.URL(
				com.garvotix.android.http.GarvotixWebService.getGarvotixOnlineProduct("1", 1, 30)).openStream()).useDelimiter("\\A").next();

		Online online = Robolectric.buildActivity(Online.class, new Intent().putExtra("INITIAL_PRODUCT_JSON_ID", first)).setup().get();
		final ListView list = online.findViewById(R.id.product_online_row);
		// 30 offers plus one throbber row make 31 entries, with the throbber at index 30.
		assertEquals(31, list.getAdapter().getCount());
		assertEquals(UIWrapper.THROBBER, ((UIWrapper) list.getAdapter().getItem(30)).getRowType());

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Green tea", ((TextView) row.findViewById(R.id.product_online_product_name)).getText().toString());
		assertEquals("¥101", ((TextView) row.findViewById(R.id.product_online_price)).getText().toString());
		// Clicking a row expands it, revealing the hidden part that carries the offer's
		// description.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.product_online_hidden).getVisibility());
		assertTrue(((TextView) row.findViewById(R.id.product_online_product_description)).getText().toString().contains("Offer 1"));

		// drawn twice, the loading row asks for its page once
		list.getAdapter().getView(30, null, list);
		// Drawing the throbber twice must start only one page request; otherwise page two would be
		// appended twice.
		list.getAdapter().getView(30, null, list);
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 32));
		// A condition that never holds just idles for 500 ms, giving a duplicate request time to
		// arrive before the count is checked again.
		TestServer.idleUntil(() -> false, 500);
		// 32 means 31 offers plus one closing row; "Shop 31" replaces the throbber at index 30 and
		// the end row at 31 reports "n = 31".
		assertEquals(32, list.getAdapter().getCount());
		assertEquals("Shop 31", ((UIWrapper) list.getAdapter().getItem(30)).getStoreName());
		View end = list.getAdapter().getView(31, null, list);
		assertEquals("n = 31", ((TextView) end.findViewById(R.id.product_online_total_results)).getText().toString());
	}

	@Test
	public void pagingHoldsBackCacheMarkedItemsUntilTheLastPage() {
		// On page one of two, the cache-marked offer at 300 and the one at 400 are both held back,
		// so only 100 is shown, followed by a throbber.
		OnlineHelper helper = new OnlineHelper("{\"standardItem\":{\"ean\":\"1\"},\"totalOnlinePages\":2,"
				+ "\"onlineItems\":[{\"price\":100},{\"price\":300,\"isCacheMark\":true},{\"price\":400}],\"numberOnlineItemsReturned\":3}");
		ArrayList<UIWrapper> page1 = helper.getDisplayList();
		assertEquals(2, page1.size());
		assertEquals(100, page1.get(0).getPrice());
		assertEquals(UIWrapper.THROBBER, page1.get(1).getRowType());

		// getNextPage advances the page counter before the second page is built, so the helper
		// knows page two is the last.
		helper.getNextPage();
		helper.buildProduct("{\"standardItem\":{\"ean\":\"1\"},\"totalOnlinePages\":2,"
				+ "\"onlineItems\":[{\"price\":200},{\"price\":350}],\"numberOnlineItemsReturned\":2}");
		ArrayList<UIWrapper> page2 = helper.getDisplayList();
		// On the last page the held-back 300 and 400 are merged with the new 200 and 350 in price
		// order, followed by a final padding row.
		int[] prices = { 200, 300, 350, 400 };
		for (int i = 0; i < prices.length; i++)
			assertEquals(prices[i], page2.get(i).getPrice());
		assertEquals(UIWrapper.FINALPADDING, page2.get(4).getRowType());
	}
}
