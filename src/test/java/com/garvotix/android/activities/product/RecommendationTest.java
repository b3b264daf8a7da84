/*
 * Robolectric tests of Recommendation, a floating activity listing products for the category code
 * passed in CATEGORY_CODE_ID. Its list loads from the stub server. Clicking a row opens the
 * Dashboard for that product's EAN, and a touch outside the window finishes the activity.
 */
package com.garvotix.android.activities.product;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.stubs.WebApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendationTest {

	private WebApiServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aRecommendationOpensItsProduct() throws Exception {
		server = TestServer.start(TestData.JSON);
		Recommendation r = Robolectric.buildActivity(Recommendation.class, new Intent().putExtra("CATEGORY_CODE_ID", "c1")).setup().get();
		final ListView list = r.findViewById(R.id.recommend_row);
		// The adapter is only set once the asynchronous load completes, so it is checked for null
		// first; category c1 holds a single product in the test data.
		assertTrue(TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent i = shadowOf(r).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), i.getComponent().getClassName());
		assertEquals(TestData.APPLE, i.getStringExtra("EAN_INPUT_ID"));
	}

	@Test
	public void floatsAndATouchOutsideClosesIt() throws Exception {
		server = TestServer.start(TestData.JSON);
		Recommendation r = Robolectric.buildActivity(Recommendation.class, new Intent().putExtra("CATEGORY_CODE_ID", "c1")).setup().get();
		assertTrue(r.getWindow().isFloating());
		// An ACTION_OUTSIDE event at (-10, -10) falls outside the floating window.
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		assertTrue(r.isFinishing());
	}
}
