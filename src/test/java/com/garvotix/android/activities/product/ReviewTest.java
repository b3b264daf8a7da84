/*
 * Robolectric test of Review, which gets its review JSON from the REVIEW_ID extra and shows the
 * average, one row per review, and star backgrounds per score. It also checks that a recycled row
 * clears the stars a lower score does not reach.
 */
package com.garvotix.android.activities.product;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

	@Test
	public void listsTheReviewsWithTheAverageAndStars() {
		// A score of 4.5 gives four full stars and a half fifth, and 3 gives three; the second
		// review has no description.
		String json = "{\"reviewItems\":[{\"title\":\"Good\",\"score\":4.5,\"description\":\"Tasty\"},{\"title\":\"Fine\",\"score\":3}],"
				+ "\"numberReviewsReturned\":2,\"average\":3.75}";
		Review review = Robolectric.buildActivity(Review.class, new Intent().putExtra("REVIEW_ID", json)).setup().get();
		assertEquals("3.75", ((TextView) review.findViewById(R.id.product_review_score)).getText().toString());
		ListView list = review.findViewById(R.id.review_row);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Good", ((TextView) row.findViewById(R.id.review_name)).getText().toString());
		assertEquals("Tasty", ((TextView) row.findViewById(R.id.product_review_story)).getText().toString());
		assertEquals(R.drawable.star_full, shadowOf(((ImageView) row.findViewById(R.id.product_review_row_star_4)).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.star_half_full, shadowOf(((ImageView) row.findViewById(R.id.product_review_row_star_5)).getBackground()).getCreatedFromResId());
		// the row reused for a lower score
		row = list.getAdapter().getView(1, row, list);
		// The first row is passed back as convertView for the score 3 review, so stars 4 and 5
		// must be cleared; otherwise the 4.5 stars would remain.
		assertEquals(R.drawable.star_full, shadowOf(((ImageView) row.findViewById(R.id.product_review_row_star_3)).getBackground()).getCreatedFromResId());
		assertNull(((ImageView) row.findViewById(R.id.product_review_row_star_4)).getBackground());
		assertNull(((ImageView) row.findViewById(R.id.product_review_row_star_5)).getBackground());
	}
}
