/*
 * Shows an introduction screen whose handling depends on a request code in the launching intent,
 * defaulting to the first-run code. Only for that code are click handlers attached: tapping the
 * first page flips to the next view, and the switcher on the second page closes the activity.
 * AQuery's cache is cleared asynchronously once the activity is destroyed.
 */
package com.garvotix.android.activities.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;

public class NewInstallIntro extends Activity{

	private AQuery aquery;
	private int requestCode = NewsHelper.FIRST_RUN_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro_page);

		
		aquery = new AQuery(this);
		requestCode = getIntent().getIntExtra(NewsHelper.REQUEST_CODE_ID, NewsHelper.FIRST_RUN_ID);
		
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		AQUtility.cleanCacheAsync(this);
	}

	private void init() {
		// With any other request code the pages get no click handlers.
		if (requestCode == NewsHelper.FIRST_RUN_ID) {

			aquery.id(R.id.intro_page_1).clicked( new View.OnClickListener() {
				public void onClick(View v) {

					ViewFlipper flipper = (ViewFlipper) aquery.id(R.id.intro_page_flipper_main).getView();
					flipper.showNext();
				}

			});

			aquery.id(R.id.intro_page_2_switcher).clicked(new View.OnClickListener() {
				public void onClick(View v) {

					finish();
				}

			});
		}
	}
}
