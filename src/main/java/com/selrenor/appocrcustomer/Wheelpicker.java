/*
 * Lets the user correct an OCR-read meter value digit by digit, with one wheel per character, and
 * returns the chosen entries as a string array in the activity result. Wheels and dividers are
 * found by resource names built from their index, so the layout must provide enough of them.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;

public class Wheelpicker extends FragmentActivity {
	
	public static final String KEY_OCRVALUE  = "ocrvalue";
	public static final String KEY_RESULTS   = "results";
	
	private WheelPicker[] pickers;
	/**
	 * Entries shown on every wheel; goNext treats the last entry as no choice and refuses to save
	 * it.
	 */
	private String[] options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.push_up_in, R.anim.no_anim);
	    setContentView(R.layout.wheelpicker);
	    App.googleAnalyticsScreen("Wheelpicker");
	    String value = this.getIntent().getStringExtra(KEY_OCRVALUE);
	    eventsDefinition(value);
	    setTitle();
	}

	@Override
	public void finish() {
	    super.finish();
	    overridePendingTransition(R.anim.no_anim, R.anim.push_down_out);
	}
	
	/**
	 * Definition of view title and back/next buttons.
	 */
	private void setTitle() {
		((TextView) findViewById(R.id.HeaderTitle)).setText(R.string.edit_counter_value);
		((LinearLayout) findViewById(R.id.HeaderBackLayout)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.HeaderNextLayout)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.HeaderNext)).setText(R.string.save);
	}
	
	public void goBack(View view) {
		onBackPressed();
	}
	
	public void goNext(View view) {
		String[] results = new String[pickers.length];
		for (int i = 0; i < pickers.length; i++) {
			int index = pickers[i].getCurrentItemPosition();
			// A single wheel left on the last entry cancels the whole save with a toast, so no
			// partial result is ever returned.
			if (index == options.length - 1) {
				Toast.makeText(Wheelpicker.this, R.string.error_meter_value_not_specified, Toast.LENGTH_SHORT).show();
				return;
			}
			else {
				results[i] = options[index];
			}
		}
		
		// The results follow wheel order, which is the character order of the incoming value.
		Intent returnIntent = new Intent();
		returnIntent.putExtra(KEY_RESULTS, results);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
	
	private void eventsDefinition(String value) {
		options = getResources().getStringArray(R.array.wheel);
		// There is one wheel for each character of the OCR value, so the layout needs wheel_0 up
		// to wheel_(length-1).
		pickers = new WheelPicker[value.length()];
		
		for(int i = 0; i < value.length(); i++) {
			int id = getResources().getIdentifier("wheel_" + i, "id", getPackageName());
			// A character that isn't a digit keeps the default position 10. For example, "0a7"
			// gives positions 0, 10 and 7.
			int position = 10;
			try {
				position = Integer.parseInt(String.valueOf(value.charAt(i)));
			} catch (NumberFormatException e) {}
			
			pickers[i] = ((WheelPicker) findViewById(id));
			pickers[i].setSelectedItemPosition(position);
			pickers[i].setVisibility(View.VISIBLE);
			
			if (i > 0) {
				// divider_(i-1) sits before wheel i, so a four-character value shows dividers 0, 1
				// and 2.
				findViewById(getResources().getIdentifier("divider_" + (i - 1), "id", getPackageName())).setVisibility(View.VISIBLE);
			}
		}
		
	}
}
