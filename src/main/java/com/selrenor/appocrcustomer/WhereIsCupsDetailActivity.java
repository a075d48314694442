/*
 * Shows one of two detail screens, picked by the integer "option" extra of the launching intent.
 * onCreate reads that extra and then calls eventsDefinition, which swaps in the second image and
 * body text only when the value is 2; otherwise the layout's own content stays. Back returns
 * RESULT_OK while close returns RESULT_CANCELED, so the caller can tell the two exits apart.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WhereIsCupsDetailActivity extends Activity {

	/**
	 * Any value other than 2, including one read from the extras, keeps the layout's built-in
	 * image and text.
	 */
	private int option = 1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Slides in from the left; the back path plays the matching right-side pair when
			// leaving.
			overridePendingTransition(R.anim.left_in, R.anim.left_out);

			setContentView(R.layout.where_is_cups_detail);

			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				option = extras.getInt("option");
			} else
				finish();

			eventsDefinition();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed, because that call finishes the activity and the result
		// has to be in place before finishing.
		setResult(RESULT_OK);
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	// Events
	private void eventsDefinition() {
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.HeaderBackLayout);
		backLayout.setVisibility(View.VISIBLE);

		LinearLayout nextLayout = (LinearLayout) findViewById(R.id.HeaderNextLayout);
		nextLayout.setVisibility(View.VISIBLE);

		if (option == 2) {
			ImageView image = (ImageView) findViewById(R.id.WhereIsCupsDetailImage);
			image.setImageDrawable(getResources().getDrawable(R.drawable.ic_where_is_cups_detail_2));

			TextView body = (TextView) findViewById(R.id.WhereIsCupsDetailBody);
			body.setText(getString(R.string.where_is_cups_detail_body_2));
		}
	}

	public void goBack(View view) {
		onBackPressed();
	}

	public void close(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
