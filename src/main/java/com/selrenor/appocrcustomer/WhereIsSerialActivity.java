/*
 * Shows a static help screen that slides up when opened and down when left. Only the header's next
 * area is visible and the back area is hidden. Close routes through onBackPressed, so both ways
 * out play the same push-down animation.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class WhereIsSerialActivity extends Activity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			overridePendingTransition(R.anim.push_up_in, R.anim.no_anim);

			setContentView(R.layout.where_is_serial);

			eventsDefinition();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Placed after super.onBackPressed so the push-down transition applies to the finish that
		// call triggers.
		overridePendingTransition(R.anim.no_anim, R.anim.push_down_out);
	}

	// Events
	private void eventsDefinition() {
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.HeaderBackLayout);
		backLayout.setVisibility(View.GONE);

		LinearLayout nextLayout = (LinearLayout) findViewById(R.id.HeaderNextLayout);
		nextLayout.setVisibility(View.VISIBLE);
	}

	public void close(View view) {
		onBackPressed();
	}
}
