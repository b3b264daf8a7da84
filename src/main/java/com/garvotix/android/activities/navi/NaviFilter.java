/*
 * Lets the user choose the local-search interest (food or store, default food) with radio buttons
 * that write it straight to the default shared preferences. Closing the screen starts Navi with a
 * flag telling whether any button was clicked.
 */
package com.garvotix.android.activities.navi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;

import com.androidquery.AQuery;
import com.garvotix.android.R;

public class NaviFilter extends Activity {

	public static final String BIZ_FILTER_CALLER_CLASS_ID = "filter_caller_class";

	private SharedPreferences sharedPrefs;

	private AQuery aquery;
	private boolean isChanged = false;
	
	private String caller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		aquery = new AQuery(this);
		setContentView(R.layout.navi_filter);
		init();
	}

	private void init() {

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		String checked = sharedPrefs
				.getString(getString(R.string.pref_key_local_search_interest), getString(R.string.pref_val_food));

		// If the stored value matches neither option, no button starts checked.
		if (checked.equals(getString(R.string.pref_val_food))) {
			aquery.id(R.id.filter_food).checked(true);
		} else if (checked.equals(getString(R.string.pref_val_store))) {
			aquery.id(R.id.filter_store).checked(true);
		}

		aquery.id(R.id.navi_filter_close).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	public void onBackPressed() {
		
		// super.onBackPressed finishes this screen; Navi is then started by a class name built
		// from the package.
		super.onBackPressed();
		
		try {
			Intent i = new Intent(this, Class.forName(getPackageName() + ".activities.navi.Navi"));
			
			// isChanged becomes true after any click, even re-selecting the current option, and
			// true makes Navi rescan.
			i.putExtra(NaviHelper.FILTER_2_NAVI_PAYLOAD, isChanged);
			
			startActivity(i);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		finish();
	}

	/**
	 * commit writes synchronously, so the new interest is already stored when Navi reloads it on
	 * resume; selecting a button that ends up unchecked writes nothing.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();

		isChanged = true;

		switch (view.getId()) {

		case R.id.filter_store:
			if (checked)
				sharedPrefs.edit()
						.putString(getString(R.string.pref_key_local_search_interest), getString(R.string.pref_val_store))
						.commit();
			break;
		case R.id.filter_food:
			if (checked)
				sharedPrefs.edit()
						.putString(getString(R.string.pref_key_local_search_interest), getString(R.string.pref_val_food))
						.commit();
			break;
		}
	}
}
