/*
 * Hosts the profile data fragment under a header. The title depends on whether the current profile
 * is in the NO_PHOTO state. The back header goes through finishFail, the next header (labelled
 * cancel) goes through finishCancel, and finishSuccess is public for callers that complete the
 * step. Every pause disables push listeners and marks a refresh, which the next resume performs.
 */
package com.selrenor.appocrcustomer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Profile;

import java.io.File;

import org.apache.http.util.TextUtils;

/**
 * Hosts the profile data fragment and closes with RESULT_OK on success, RESULT_FIRST_USER on back and RESULT_CANCELED on cancel.
 * Back and cancel remove the unsaved image.
 */
public class CreateProfileDataActivity extends FragmentActivity {

	
	private CreateProfileDataFragment createProfileDataFragment;
	private boolean needToRefresh =  false;
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			setContentView(R.layout.main);
			addContentFragment();
			setTitle();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyFirebaseMessagingService.enableListeners();
		refreshIfNeeded();
		App.googleAnalyticsScreen("Send Profile Photo");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyFirebaseMessagingService.disableListeners();
		markToRefresh();
	}
	
	
	@Override
    public void onBackPressed() {
		// Deletes the image and sets the result before the default back handling runs.
		finishFail();
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

	private void markToRefresh() {
		needToRefresh = true;
	}
	
	private void refreshIfNeeded() {
		if (needToRefresh) {
			try {
				RefreshStatesInBackground.refreshStates();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared even if the refresh throws.
		needToRefresh = false;
	}
	
	
	private void addContentFragment() {
		createProfileDataFragment = new CreateProfileDataFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, createProfileDataFragment).commit();
	}
	
	private void setTitle() {
		TextView title = (TextView) findViewById(R.id.HeaderTitle);
		
		// If there is no current profile this throws, and the catch in onCreate finishes the
		// activity.
		if (DataModel.getInstance().getCurrentProfile().getState() == Profile.State.NO_PHOTO) {
			title.setText(getString(R.string.create_profile_data_title));
		} else {
			title.setText(getString(R.string.read_counter_data_title));
		}
		
		
		((TextView) findViewById(R.id.HeaderBack)).setText(getString(R.string.create_profile_data_back));
		((TextView) findViewById(R.id.HeaderNext)).setText(getString(R.string.cancel));
		((LinearLayout) findViewById(R.id.HeaderBackLayout)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.HeaderNextLayout)).setVisibility(View.VISIBLE);
	}
	
	public void goBack(View view) {
		onBackPressed();
	}
	
	public void goNext(View view) {
		finishCancel();
	}

	public void finishSuccess() {
		setResult(RESULT_OK);
		finish();
	}

	public void finishFail() {
		deleteProfileImage();
		setResult(RESULT_FIRST_USER);
		finish();
	}

	public void finishCancel() {
		deleteProfileImage();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	/**
	 * A profile without an id loses the file at its path, while one with an id loses only its new
	 * image path. For example, an id of null and a path of "/x.jpg" deletes /x.jpg. The return
	 * value of delete is ignored, so a missing file is not an error.
	 */
	private void deleteProfileImage() {
		Profile profile = DataModel.getInstance().getCurrentProfile();
		if (profile != null) {
			if (profile.getId() == null
					&& profile.getPath() != null 
					&& !TextUtils.isEmpty(profile.getPath())) {
				File delete = new File(profile.getPath());
				delete.delete();
			} else if (profile.getId() != null
					&& profile.getNewProfileImagePath() != null
					&& !TextUtils.isEmpty(profile.getNewProfileImagePath())) {
				File delete = new File(profile.getNewProfileImagePath());
				delete.delete();
			}
		}
	}
	
}
