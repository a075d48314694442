/*
 * Shows a help screen for one of two topics, chosen by the "how_to_type" extra; each topic gets
 * text built from string resources with coloured phrases and two decoded images. Messaging
 * listeners are enabled on resume and disabled on pause, and a resume that follows a pause
 * refreshes the states. The header's OK calls goNext, which leads to closeActivity: for the
 * read-counter topic this stores the checkbox choice, then it sets RESULT_OK and goes back with a
 * fade. Both bitmaps are recycled in onDestroy.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.model.DataModel;

public class HowToActivity extends Activity {

	/**
	 * The two topic values carried by the "how_to_type" extra.
	 */
	public static final int HOW_TO_TYPE_TAKE_PROFILE_PICTURE = 0;
	public static final int HOW_TO_TYPE_READ_COUNTER = 1;
	/**
	 * Stays -1 when the extra is missing; no switch case then matches, so nothing is filled in,
	 * and analytics reports "Reading Help".
	 */
	private int howToType = -1;
	private Bitmap howToBitmap1;
	private Bitmap howToBitmap2;

	/**
	 * Set on pause, so the first resume after creation does not refresh, but later ones do.
	 */
	private boolean needToRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			this.overridePendingTransition(R.anim.fade_in,
					R.anim.fade_out);
			setContentView(R.layout.how_to);

			// Extras that are missing make getExtras() return null; the resulting exception is
			// caught below and the activity finishes.
			howToType = getIntent().getExtras().getInt("how_to_type",-1);
			setTitle();

			eventsDefinition();
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MyFirebaseMessagingService.enableListeners();
		// Example: create, then resume (no refresh), then pause (marked), then resume (refresh and
		// clear).
		refreshIfNeeded();

		// Analytics screen
		if (this.howToType==HOW_TO_TYPE_TAKE_PROFILE_PICTURE){
			App.googleAnalyticsScreen("Profile Help");
		}
		else {
			App.googleAnalyticsScreen("Reading Help");}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MyFirebaseMessagingService.disableListeners();
		markToRefresh();
	}

	private void markToRefresh() {
		this.needToRefresh = true;
	}

	private void refreshIfNeeded() {
		if (this.needToRefresh == true) {
			try {
				RefreshStatesInBackground.refreshStates();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cleared even when the refresh throws, so the refresh is retried only after another
		// pause.
		this.needToRefresh = false;
	}

	@Override
  	public void onDestroy(){
  		super.onDestroy();
  		try {
  			
  			// Each bitmap is recycled only if eventsDefinition decoded it and it has not been
  			// recycled already.
  			if (this.howToBitmap1!=null && !this.howToBitmap1.isRecycled()){
  				this.howToBitmap1.recycle();
  				this.howToBitmap1=null;
  			}
  			
  			if (this.howToBitmap2!=null && !this.howToBitmap2.isRecycled()){
  				this.howToBitmap2.recycle();
  				this.howToBitmap2=null;
  			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The fade is applied after the back navigation so that leaving uses the same animation as
		// entering.
		this.overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);
	}

	private void setTitle() {
		TextView tvTitle = (TextView) findViewById(R.id.HeaderTitle);
		tvTitle.setText(this.getString(R.string.how_to_title));

		TextView tvNext = (TextView) findViewById(R.id.HeaderNext);
		tvNext.setText(this.getString(R.string.ok));
		LinearLayout nextLayout = (LinearLayout)findViewById(R.id.HeaderNextLayout);
		nextLayout.setVisibility(View.VISIBLE);
	}
	
	public void goNext(View view) {
		this.closeActivity();
	}

	private void eventsDefinition(){
		
		switch (this.howToType) {
		
		case HowToActivity.HOW_TO_TYPE_TAKE_PROFILE_PICTURE:
			
			String info1 = this.getString(R.string.how_to_take_profile_picture_info1);
			// The middle phrase is padded with spaces so the highlight covers them. Example: info1
			// "Hold" (4 characters) and info2 " camera " (8 characters) colour the range [4,12).
			String info2 = " " + this.getString(R.string.how_to_take_profile_picture_info2) + " ";
			String info3 = this.getString(R.string.how_to_take_profile_picture_info3);
			
			TextView tvHowToText = (TextView)findViewById(R.id.HowToInfo);
			// SPANNABLE makes getText() return a Spannable, which the cast on the next line relies
			// on.
			tvHowToText.setText(info1 + info2 + info3,BufferType.SPANNABLE);
			Spannable spans = (Spannable)tvHowToText.getText();
			int i1 = info1.length();
			int f1 = i1 + info2.length();
			spans.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.how_to_orange_color)), i1,f1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ImageView imageView1 = (ImageView)findViewById(R.id.HowToImage1);
			this.howToBitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_info);
			imageView1.setImageBitmap(this.howToBitmap1);
			
			ImageView imageView2 = (ImageView)findViewById(R.id.HowToImage2);
			this.howToBitmap2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_profile_picture_how_to);
			imageView2.setImageBitmap(this.howToBitmap2);
			
			CheckBox cb = (CheckBox)findViewById(R.id.HowToCheckBox);
			// The checkbox is hidden here because only the read-counter topic stores its state.
			cb.setVisibility(View.GONE);

			break;

		case HowToActivity.HOW_TO_TYPE_READ_COUNTER:

			String info11 = this.getString(R.string.how_to_read_counter_info1);
			String info12 = " " + this.getString(R.string.how_to_read_counter_info2) + " ";
			String info21 = this.getString(R.string.how_to_read_counter_info3);
			String info22 = " " + this.getString(R.string.how_to_read_counter_info4) + " ";
			String info5 = this.getString(R.string.how_to_read_counter_info5);
			
			TextView tvHowToText2 = (TextView)findViewById(R.id.HowToInfo);
			tvHowToText2.setText(info11 + info12 + info21 + info22 + info5,BufferType.SPANNABLE);
			Spannable spans2 = (Spannable)tvHowToText2.getText();
			int ii1 = info11.length();
			int ff1 = ii1 + info12.length();
			spans2.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.how_to_green_color)), ii1,ff1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The second span starts after info11, info12 and info21. Example: lengths 5, 7 and 6
			// give the range [18,18+info22 length).
			int ii2 = info11.length() + info12.length() + info21.length();
			int ff2 = ii2 + info22.length();
			spans2.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.how_to_orange_color)), ii2,ff2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ImageView imageView1b = (ImageView)findViewById(R.id.HowToImage1);
			this.howToBitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_info);
			imageView1b.setImageBitmap(this.howToBitmap1);
			
			ImageView imageView2b = (ImageView)findViewById(R.id.HowToImage2);
			this.howToBitmap2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_read_counter_how_to);
			imageView2b.setImageBitmap(this.howToBitmap2);
			
			break;
		}
	}
	
	private void closeActivity() {

		if (this.howToType==HowToActivity.HOW_TO_TYPE_READ_COUNTER){
			CheckBox cb = (CheckBox)findViewById(R.id.HowToCheckBox);
			// A checked box means the dialog should not be shown again, so the flag is stored
			// inverted.
			DataModel.getInstance().setShowReadCounterHowToDialog(!cb.isChecked());
		}
		
		// OK confirms the steps; a plain back leaves the result cancelled.
		setResult(RESULT_OK);
		// The result must be set before going back, because onBackPressed finishes the activity
		// and delivers the result along with the fade.
		this.onBackPressed();
	}
}
