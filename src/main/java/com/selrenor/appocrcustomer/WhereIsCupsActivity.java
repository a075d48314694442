/*
 * Entry screen offering two information options, each of which opens WhereIsCupsDetailActivity
 * with an "option" extra. Option 1 is started for a result so that a cancelled detail screen
 * closes this one too; option 2 is started without a result. The screen slides up on entry and
 * down on back.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class WhereIsCupsActivity extends Activity {
	
	private static final int DETAIL = 100;	// Request code of the detail activity, checked in onActivityResult.
	
	
	//-------------------------------------------------------------------------
	//	Inherited methods from class Activity.
	//-------------------------------------------------------------------------
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                
		// Any exception while building the layout is printed, and the activity finishes instead of
		// staying open half-built.
		try {
			overridePendingTransition(R.anim.push_up_in, R.anim.no_anim);
			setContentView(R.layout.where_is_cups);
			eventsDefinition();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
		overridePendingTransition(R.anim.no_anim, R.anim.push_down_out);
    }
	
	/**
	 * Called when the detail activity returns. If it was cancelled, this screen is closed too.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
        // An activity that finishes without setting a result returns RESULT_CANCELED, so leaving
        // the option 1 detail with back also closes this screen.
        if (request == DETAIL && result == Activity.RESULT_CANCELED) {
        	close(null);
        }
	}
	
	
	//-------------------------------------------------------------------------
	// Events listeners.
	//-------------------------------------------------------------------------
	
	/**
	 * Generate the representative elements on the screen.
	 */
	private void eventsDefinition() {
		((LinearLayout) findViewById(R.id.HeaderBackLayout)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.HeaderNextLayout)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens and shows a new activity with the info of option 1.
	 * @param view		view the button that has called the function.
	 */
	public void openOption1(View view) {
		Intent intent = new Intent(WhereIsCupsActivity.this, WhereIsCupsDetailActivity.class);
		intent.putExtra("option", 1);
		startActivityForResult(intent, DETAIL);
	}
	
	/**
	 * Opens and shows a new activity with the info of option 2.
	 * @param view		view the button that has called the function.
	 */
	public void openOption2(View view) {
		Intent intent = new Intent(WhereIsCupsActivity.this, WhereIsCupsDetailActivity.class);
		intent.putExtra("option", 2);
		// No request code is used, so returning from option 2 never reaches onActivityResult and
		// this screen stays open.
		startActivity(intent);
	}
	
	/**
	 * Closes the activity
	 * @param view		view the button that has called the function.
	 */
	public void close(View view) {
		// Takes a View only so it can serve as a layout click handler; onActivityResult calls it
		// with null.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		onBackPressed();
	}
}
