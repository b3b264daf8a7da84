/*
 * Robolectric tests of the text Search activity and SearchHelper against the stub server. A
 * keyword lists matching products, and a throbber row loads the next page once. A page that
 * arrives late, after a new search, must not touch the new results. An EAN keyword jumps straight
 * to the Dashboard, an empty keyword does nothing, and an unknown one shows a toast. Voice search
 * goes through RecognizerIntent and turns spoken digit groups into an EAN. The helper tests cover
 * the five-page cap and the EAN rules.
 */
package com.garvotix.android.activities.textsearch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.gson.product.OnlineItem;
import com.garvotix.stubs.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private WebApiServer server;

	@Before
	public void start() throws Exception {
		server = TestServer.start(TestData.JSON);
	}

	@After
	public void stop() {
		server.stop();
	}

	private Search search(String keyword) {
		// Builds a fresh activity, types the keyword and presses search, leaving any loading to
		// the caller.
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		((EditText) search.findViewById(R.id.search_keyword)).setText(keyword);
		search.findViewById(R.id.search_execute_search).performClick();
		return search;
	}

	@Test
	public void aKeywordListsTheMatchingProducts() throws Exception {
		Search search = search("juice");
		final ListView list = search.findViewById(R.id.search_row);
		// "juice" matches two products in the test data; the first, Apple juice, has price 198 and
		// score 3.5.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 2));
		assertEquals("Apple juice", ((OnlineItem) list.getAdapter().getItem(0)).getName());
		assertEquals(198, ((OnlineItem) list.getAdapter().getItem(0)).getPrice());
		assertEquals(3.5, ((OnlineItem) list.getAdapter().getItem(0)).getScore(), 0.001);

		// The row view is not needed, so null is passed; position 1 is the pear, whose EAN goes to
		// the Dashboard.
		list.performItemClick(null, 1, 1);
		Intent i = shadowOf(search).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), i.getComponent().getClassName());
		assertEquals(TestData.PEAR, i.getStringExtra("EAN_INPUT_ID"));
	}

	@Test
	public void theThrobberRowLoadsTheNextPage() throws Exception {
		server.stop();
		StringBuilder data = new StringBuilder("{\"products\":[");
		// Products "Tea 1" to "Tea 61" fill pages of 30: the first page shows 30 rows plus a
		// throbber, so 31 entries.
		for (int i = 1; i <= 61; i++)
			data.append(i > 1 ? "," : "").append("{\"ean\":\"").append(i).append("\",\"name\":\"Tea ").append(i).append("\"}");
		server = TestServer.start(data.append("]}").toString());
		Search search = search("tea");
		final ListView list = search.findViewById(R.id.search_row);
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 31));
		assertEquals(SearchUIWrapper.THROBBER, ((SearchUIWrapper) list.getAdapter().getItem(30)).getRowType());
		// drawn twice, the row asks for the next page once
		list.getAdapter().getView(30, null, list);
		// Drawing the throbber a second time must not start another request.
		list.getAdapter().getView(30, null, list);
		assertTrue(TestServer.idleUntil(() -> ((SearchUIWrapper) list.getAdapter().getItem(30)).getRowType() == SearchUIWrapper.NORMAL));
		// Idling 500 ms lets any duplicate page arrive; after page two, 60 rows plus a throbber
		// make 61, since one item remains for page three.
		TestServer.idleUntil(() -> false, 500);
		assertEquals("Tea 31", ((SearchUIWrapper) list.getAdapter().getItem(30)).getName());
		assertEquals(61, list.getAdapter().getCount());
		assertEquals(SearchUIWrapper.THROBBER, ((SearchUIWrapper) list.getAdapter().getItem(60)).getRowType());

		// a next page that answers after a new search leaves the new results alone
		search.findViewById(R.id.search_execute_search).performClick();
		// A new search replaces the list with the first page again.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 31));
		// The socket is bound but never accepts, so a page request sent while the server property
		// points at it stays unanswered until the socket closes after the block.
		try (ServerSocket late = new ServerSocket(0)) {
			System.setProperty("garvotix.server", "http://127.0.0.1:" + late.getLocalPort() + "/");
			list.getAdapter().getView(30, null, list);
			// The property is restored right after the throbber starts its request, so only that
			// next-page request goes to the silent socket.
			System.setProperty("garvotix.server", server.getBaseUrl());
			((EditText) search.findViewById(R.id.search_keyword)).setText("61");
			// The search for "61" finishes while the page request is still pending and leaves one
			// result.
			search.findViewById(R.id.search_execute_search).performClick();
			assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 1));
		}
		// After the socket closes and a second has passed, the stale page request must have left
		// the single "Tea 61" result untouched.
		TestServer.idleUntil(() -> false, 1000);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Tea 61", ((SearchUIWrapper) list.getAdapter().getItem(0)).getName());
	}

	@Test
	public void eanEmptyAndUnknownKeywords() throws Exception {
		// A keyword that is a valid EAN opens the Dashboard directly instead of listing results.
		Search search = search(TestData.APPLE);
		assertEquals(TestData.APPLE, shadowOf(search).getNextStartedActivity().getStringExtra("EAN_INPUT_ID"));

		// An empty keyword shows no throbber and starts no activity.
		search = search("");
		assertFalse(search.findViewById(R.id.search_throbber_container).isShown());
		assertNull(shadowOf(search).getNextStartedActivity());

		search("nothing like it");
		// String.valueOf is used because no toast may exist yet while idling, and comparing a null
		// would fail.
		assertTrue(TestServer.idleUntil(() -> "Not found".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}

	@Test
	public void voiceSearch() throws Exception {
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		// With no recognizer installed, the voice button shows the recognizer_na toast.
		search.findViewById(R.id.search_header_voice).performClick();
		assertEquals(search.getString(R.string.recognizer_na), ShadowToast.getTextOfLatestToast());

		Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "voice";
		info.activityInfo.name = "Voice";
		// A resolver is registered for the recognize-speech intent and the activity is built
		// again, so now the voice button starts the recognizer.
		shadowOf(search.getPackageManager()).addResolveInfoForIntent(recognize, info);
		search = Robolectric.buildActivity(Search.class).setup().get();
		search.findViewById(R.id.search_header_voice).performClick();
		Intent asked = shadowOf(search).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		ArrayList<String> matches = new ArrayList<String>();
		// The spoken "490123 4567894" is joined into a 13-digit EAN, which opens the apple
		// Dashboard.
		matches.add("490123 4567894");
		shadowOf(search).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches));
		assertEquals(TestData.APPLE, shadowOf(search).getNextStartedActivity().getStringExtra("EAN_INPUT_ID"));
	}

	@Test
	public void pagingStopsAtTheLastOrFifthPage() {
		SearchHelper helper = new SearchHelper();
		// With 12 pages on the server, page one shows one item plus a throbber.
		helper.buildJson("{\"onlineItems\":[{\"name\":\"a\"}],\"numberOnlineItemsReturned\":1,\"totalOnlinePages\":12}");
		ArrayList<SearchUIWrapper> rows = helper.getSearchResult();
		assertEquals(SearchUIWrapper.THROBBER, rows.get(1).getRowType());
		// Pages 2 to 4 still end with a throbber, so each result holds 2 rows.
		for (int page = 2; page < 5; page++) {
			helper.getNextPage();
			assertEquals(2, helper.getSearchResult().size());
		}
		// Page 5 is the last page fetched despite 12 existing, so only the item is shown and no
		// throbber follows.
		helper.getNextPage();
		assertEquals(1, helper.getSearchResult().size());

		// After resetting, a single-page result has no throbber, and a reply with zero items gives
		// an empty list.
		helper.resetPage();
		helper.buildJson("{\"onlineItems\":[{\"name\":\"a\"}],\"numberOnlineItemsReturned\":1,\"totalOnlinePages\":1}");
		assertEquals(1, helper.getSearchResult().size());
		helper.buildJson("{\"numberOnlineItemsReturned\":0}");
		assertTrue(helper.getSearchResult().isEmpty());
	}

	@Test
	public void eanRules() {
		// EANTester accepts exactly 13 digits; 12 digits, 14 digits or a letter are rejected.
		assertTrue(SearchHelper.EANTester("4901234567894"));
		assertFalse(SearchHelper.EANTester("490123456789"));
		assertFalse(SearchHelper.EANTester("49012345678945"));
		assertFalse(SearchHelper.EANTester("49012345678a4"));
		// fixEANFromSpeech joins spoken digit groups into 13 digits, as in "4901 234 567894", but
		// returns null for an input with no spaces, for many short groups such as "49 01 23 45 67
		// 89 4", and for words.
		assertEquals("4901234567894", SearchHelper.fixEANFromSpeech("4901 234 567894"));
		assertNull(SearchHelper.fixEANFromSpeech("4901234567894"));
		assertNull(SearchHelper.fixEANFromSpeech("49 01 23 45 67 89 4"));
		assertEquals("4589720100024", SearchHelper.fixEANFromSpeech("4589 720100 024"));
		assertNull(SearchHelper.fixEANFromSpeech("hojicha powder"));
	}
}
