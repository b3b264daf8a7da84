/*
 * Tests NewsMain and its NewsHelper against a TestServer that serves a chosen JSON body. The tests
 * cover the news rows, the article screens the rows open, the bottom buttons, the path with
 * location off, and the version row shown when the served version is newer. A fixed position in
 * microdegrees is stored before every test, and any server a test started is stopped after it.
 */
package com.garvotix.android.activities.welcome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestServer;
import com.garvotix.android.gson.ad.AdItem;
import com.garvotix.android.activities.article.Article;
import com.garvotix.android.activities.textsearch.Search;
import com.garvotix.android.activities.wishlist.Wishlist;
import com.garvotix.android.misc.MyConstants;
import com.garvotix.android.misc.MyPackage;
import com.google.zxing.client.android.CaptureActivity;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsMainTest {

	private WebApiServer server;

	@Before
	public void storedPosition() {
		MyPackage.updateGeoPoint(RuntimeEnvironment.getApplication(), new GeoPoint(35000000, 139000000));
	}

	@After
	public void stop() {
		// The NewsHelper test starts no server, so the teardown checks for null.
		if (server != null)
			server.stop();
	}

	/**
	 * Builds a JSON body with one version entry and two news rows. The asserts expect NewsMain to
	 * replace {base} in the row URLs with the server's base URL. Going by the two tests, 240
	 * counts as not newer and 999 as newer.
	 */
	private static String news(int version) {
		return "{\"version\":{\"type\":\"version\",\"version\":" + version + ",\"title\":\"v\",\"html\":\"{base}web\"},"
				+ "\"news\":[{\"type\":\"article\",\"title\":\"First news\",\"subtitle\":\"one\",\"html\":\"{base}web?1\"},"
				+ "{\"type\":\"front\",\"isJavaScriptSafe\":true,\"title\":\"Second news\",\"subtitle\":\"two\",\"html\":\"{base}web?2\"}]}";
	}

	@Test
	public void showsBothNewsRowsTheFirstAsHeadline() throws Exception {
		server = TestServer.start(news(240));
		NewsMain activity = Robolectric.buildActivity(NewsMain.class).setup().get();
		final ListView list = activity.findViewById(R.id.news_listview);
		// The rows arrive in the background, so this idles until the adapter holds exactly two,
		// which means the version row was left out for 240.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 2));
		// A ListView creates no child views until it is laid out, so it is measured and laid out
		// at 480×800 before getChildAt is called.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals(View.VISIBLE, first.findViewById(R.id.news_row_headline).getVisibility());
		assertEquals("First news", ((TextView) first.findViewById(R.id.news_row_headline_title)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.news_row_headline).getVisibility());
		assertEquals("Second news", ((TextView) second.findViewById(R.id.news_row_normal_title)).getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());

		// Drains any activity started during setup, so the next read returns the one the row click
		// starts.
		shadowOf(activity).getNextStartedActivity();
		list.performItemClick(first, 0, 0);
		// Advances the looper by 1300 ms, the time the test allows for the delayed start of the
		// article.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(Article.class.getName(), article.getComponent().getClassName());
		assertEquals(server.getBaseUrl() + "web?1", article.getStringExtra(Article.ARTICLE_URL_ID));

		list.performItemClick(second, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		article = shadowOf(activity).getNextStartedActivity();
		assertEquals("a JavaScript-safe row opens in the app", new ComponentName(activity, Article.class), article.getComponent());
		assertEquals(server.getBaseUrl() + "web?2", article.getStringExtra(Article.ARTICLE_URL_ID));
	}

	@Test
	public void theBottomPanelOpensScanSearchAndWishlist() throws Exception {
		server = TestServer.start("{}");
		// Marks the intro as shown, so NewsMain starts no intro and each getNextStartedActivity
		// below returns the screen of that button.
		MyPackage.updateIntroPagePreference(MyConstants.KEY_IS_SHOWN_FIRST_INTRO_V240, RuntimeEnvironment.getApplication());
		NewsMain activity = Robolectric.buildActivity(NewsMain.class).setup().get();
		int[] buttons = { R.id.news_scan, R.id.news_search, R.id.news_wishlist };
		Class<?>[] screens = { CaptureActivity.class, Search.class, Wishlist.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void withLocationOffTheFirstLookupEndsAndFreesTheBackground() throws Exception {
		server = TestServer.start("{}");
		// Clears the default preferences, and with both providers disabled below, the first
		// location lookup has nothing to use.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.buildActivity(NewsMain.class).setup();
		final boolean[] ran = { false };
		// AsyncTask.execute runs tasks one at a time on a serial executor. This task's flag
		// therefore turns true only after every earlier task has ended, including any the lookup
		// started.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				ran[0] = true;
				return null;
			}
		}.execute();
		assertTrue("the serial background executor is free again", TestServer.idleUntil(() -> ran[0]));
	}

	@Test
	public void aNewerServerVersionShowsTheToastAndLeadsTheList() throws Exception {
		server = TestServer.start(news(999));
		NewsMain activity = Robolectric.buildActivity(NewsMain.class).setup().get();
		final ListView list = activity.findViewById(R.id.news_listview);
		// With version 999 the version row is kept, which gives three rows with the version row
		// first.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 3));
		assertEquals("v", ((AdItem) list.getAdapter().getItem(0)).getTitle());
		assertEquals(activity.getString(R.string.new_update_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsHelperKeepsTheVersionRowOnlyForANewerVersion() {
		NewsHelper helper = new NewsHelper();
		// getAdList drops the version 5 entry when passed 5 and keeps it when passed 4, so an
		// equal version counts as not newer.
		helper.build("{\"listAds\":[{\"version\":5,\"title\":\"v\"},{\"title\":\"a\"}],\"itemCount\":2}");
		ArrayList<NewsUIWrapper> current = helper.getAdList(5);
		assertEquals(1, current.size());
		assertEquals("a", current.get(0).getTitle());
		// The first remaining row becomes the headline, even though it was at index 1 in the JSON.
		assertEquals(NewsUIWrapper.DISPLAY_TYPE_HEADLINE, current.get(0).getDisplayType());
		assertFalse(helper.isNewVersionAvailable());

		ArrayList<NewsUIWrapper> older = helper.getAdList(4);
		assertEquals(2, older.size());
		assertTrue(helper.isNewVersionAvailable());

		// Malformed JSON leaves an empty list instead of the earlier rows.
		helper.build("not json {");
		assertTrue(helper.getAdList(1).isEmpty());
	}
}
