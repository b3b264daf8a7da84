/*
 * Shows a list of reviews and their average score, built from a string extra of the launching
 * intent that DashboardHelper parses. onCreate hands the string to the helper, and init then reads
 * the parsed items and the average and binds the list through ReviewAdapter. Each row's
 * ParsedDataHolder caches its views and draws up to five star images from the review's score. It
 * clears the stars first because rows are recycled.
 */
package com.garvotix.android.activities.product;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.gson.review.ReviewItem;
import com.garvotix.android.misc.MyPackage;

import java.util.ArrayList;

public class Review extends Activity {
    private AQuery aquery;
    private ArrayAdapter<ReviewItem> reviewAdapter;
    private ArrayList<ReviewItem> reviews;

    /**
     * Created with the activity; buildReview must run before init reads getReviewJson.
     */
    private DashboardHelper helper = new DashboardHelper();

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product_review);

        aquery = new AQuery(this);
        helper.buildReview(getIntent().getStringExtra(DashboardHelper.REVIEW_ID));

        init();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
      @Override
      protected void onDestroy() {
        super.onDestroy();
        AQUtility.cleanCacheAsync(this);
      }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void init() {
        // The list is read once, and the adapter is backed by this same list.
        reviews = helper.getReviewJson().getReviewItems();

        reviewAdapter = new ReviewAdapter();
        aquery.id(R.id.review_row).adapter(reviewAdapter);

        double s = helper.getReviewJson().getAverage();

        // Two decimals in the default locale; for example, 3.456 shows as 3.46.
        aquery.id(R.id.product_review_score).text(String.format("%.2f", s));
        aquery.id(R.id.product_review_back).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Review.this.finish();
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    class ReviewAdapter extends ArrayAdapter<ReviewItem> {
        public ReviewAdapter() {
            // Backed by reviews, so getView indexes that list by position.
            super(Review.this, R.layout.product_review_row, reviews);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ParsedDataHolder holder = null;
            // Recycled rows reuse the holder in their tag, so view lookups happen once per row.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.product_review_row, parent, false);
                holder = new ParsedDataHolder(row);
                row.setTag(holder);
            } else {
                holder = (ParsedDataHolder) row.getTag();
            }
            
            holder.populateFrom(reviews.get(position));
            return (row);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    class ParsedDataHolder {
        private View row;
        private TextView reviewName;
        private ImageView[] stars;
        private TextView reviewStory;
        private Double indiviScore;

        ParsedDataHolder(View row) {
            this.reviewName = null;
            this.row = row;
        }

        private TextView TVTitle() {
            if (reviewName == null) {
                reviewName = (TextView) row.findViewById(R.id.review_name);
            }
            return (reviewName);
        }

        private ImageView[] IVStars() {
            if (stars == null) {
                // Five slots filled in star order, so index i is star number i+1.
                stars = new ImageView[5];
                stars[0] = (ImageView) row.findViewById(R.id.product_review_row_star_1);
                stars[1] = (ImageView) row.findViewById(R.id.product_review_row_star_2);
                stars[2] = (ImageView) row.findViewById(R.id.product_review_row_star_3);
                stars[3] = (ImageView) row.findViewById(R.id.product_review_row_star_4);
                stars[4] = (ImageView) row.findViewById(R.id.product_review_row_star_5);
            }
            return (stars);
        }

        private TextView TVStory() {
            if (reviewStory == null) {
                reviewStory = (TextView) row.findViewById(R.id.product_review_story);
            }
            return (reviewStory);
        }

        void populateFrom(ReviewItem parsed) {
            TVTitle().setText(parsed.getTitle());
            
            indiviScore = parsed.getScore();

            // A missing description shows as empty text, so a recycled row doesn't keep the
            // previous story.
            TVStory().setText((parsed.getDescription() != null) ? parsed.getDescription() : "");

            if (IVStars() != null) {
                // n[0] is used as the count of full stars, and a nonzero n[1] adds one half star
                // right after them; for example, n of {3, 0.5} fills stars 0 to 2 and half-fills
                // star 3.
                double[] n = MyPackage.getIntAndFrac(indiviScore);
                // A recycled row may still show another review's stars.
                for (ImageView star : stars) {
                    star.setBackgroundResource(0);
                }
                for (int i = 0; i < (int) n[0]; i++) {
                    stars[i].setBackgroundResource(R.drawable.star_full);
                }
                if (n[1] != 0) {
                    stars[(int) n[0]].setBackgroundResource(R.drawable.star_half_full);
                }
            }

        }

    }

}
