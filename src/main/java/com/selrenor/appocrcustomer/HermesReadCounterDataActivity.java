/*
 * Hosts HermesReadCounterDataFragment under a header that shows a title and a visible back entry.
 * Each pause marks a refresh, and the next resume asks HermesRefreshStatesInBackground to refresh
 * the image states. The screen ends through finishSuccess with RESULT_OK or through finishFail
 * with RESULT_CANCELED, and the back entry always takes the fail path.
 */
package com.selrenor.appocrcustomer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.HermesRefreshStatesInBackground;

public class HermesReadCounterDataActivity extends FragmentActivity {
	private boolean needToRefresh = false;
	private HermesReadCounterDataFragment hermesReadCounterDataFragment;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any failure while building the layout, the fragment or the header logs the error and
		// closes the screen.
		try {
			setContentView(R.layout.main);

			addContentFragment();

			setTitle();
		} catch (Exception e) {
			e.printStackTrace();

			HermesReadCounterDataActivity.this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		refreshIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unlike HermesActivity there is no exception for launching other screens; every pause,
		// whatever its cause, leads to a refresh on the next resume.
		markToRefresh();
	}

	private void markToRefresh() {
		needToRefresh = true;
	}

	/**
	 * Refresh the images states if the activity was marked to refresh
	 */
	private void refreshIfNeeded() {
		if (needToRefresh) {
			try {
				HermesRefreshStatesInBackground.refreshStates();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cleared even if refreshStates throws, so a failed refresh is not repeated on later
		// resumes without a new pause.
		needToRefresh = false;
	}
	
	private void addContentFragment() {
		hermesReadCounterDataFragment = new HermesReadCounterDataFragment();

		getSupportFragmentManager()
				.beginTransaction()
				.replace(com.selrenor.appocrcustomer.R.id.content_frame,
						hermesReadCounterDataFragment).commit();
	}

	private void setTitle() {
		TextView hermesTitle = (TextView) findViewById(R.id.HeaderTitle);

		hermesTitle.setText(getString(R.string.hermes_read_counter_data_title));
		
		TextView headerBackText = (TextView) findViewById(R.id.HeaderBack);
		
		headerBackText.setText(getString(R.string.hermes_read_counter_data_back));
		
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.HeaderBackLayout);

		backLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Bound to a header view; leaving through back always reports RESULT_CANCELED to the caller.
	 */
	public void goBack(View view) {
		finishFail();
	}

	/**
	 * Set the OK result and finish
	 */
	public void finishSuccess() {
		// The result is set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		
		finish();
	}

	public void finishFail() {
		setResult(RESULT_CANCELED);
		
		finish();
	}
}
