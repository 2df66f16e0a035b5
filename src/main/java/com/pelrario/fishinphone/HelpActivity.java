/*
 * Help screen with a toolbar whose up button returns to the parent activity. It preloads an
 * interstitial ad both on creation and when back is pressed, so another screen can show it later.
 */
package com.pelrario.fishinphone;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dexati.adclient.AdManager;

public class HelpActivity extends AppCompatActivity {



	@Override
	public void onBackPressed() {
		if (AdManager.shouldLoadInterstitial(getApplication())) {
			AdManager.loadInterstitial();
		}
		// Back only requests an ad load and never shows one; navigation proceeds at once.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		if (AdManager.shouldLoadInterstitial(getApplication())) {
			AdManager.loadInterstitial();
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Returns to the parent declared for this activity; super is still called
				// afterward.
				NavUtils.navigateUpFromSameTask(this);
				break;
		}

        return super.onOptionsItemSelected(item);
	}


}
