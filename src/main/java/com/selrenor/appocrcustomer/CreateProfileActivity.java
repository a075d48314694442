/*
 * Drives profile creation. The hosted fragment validates the form, and a background task saves the
 * profile. On success the profile becomes DataModel's current profile and a dialog offers the
 * photo step. Choosing "now" opens a how-to screen, and its return opens the picture activity,
 * whose result becomes this activity's result. The openingActivity flag keeps push listeners
 * enabled and skips the state refresh while one of these child activities is in front; any other
 * pause disables the listeners and makes the next resume refresh states.
 */
package com.selrenor.appocrcustomer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.asynctasks.SaveProfileInBackground;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Profile;

/**
 * Creates a profile, offers to take its picture, and reports the picture step's outcome to its
 * caller as RESULT_OK or RESULT_FIRST_USER.
 */
public class CreateProfileActivity extends FragmentActivity {

	/**
	 * Request codes that onActivityResult uses to tell the two child activities apart.
	 */
	private static final int TAKE_PROFILE_PICTURE = 100;
	private static final int HOW_TO = 101;
	
	/**
	 * Set on pause and consumed on the next resume, so states are refreshed only after the
	 * activity was really left.
	 */
	private boolean needToRefresh =  false;
	/**
	 * True from starting a child activity until the next onResume.
	 */
	private boolean openingActivity = false;
	
	/**
	 * Holds the profile returned by validation so that the save callback can make it current; it
	 * is replaced each time Next passes validation.
	 */
	private Profile newProfile;
	
	/**
	 * Both dialogs share this field, and their button handlers dismiss whichever dialog was
	 * created last.
	 */
	private AlertDialog customDialog;
	
	private CreateProfileFragment createProfileFragment;
	
	/**
	 * The save task reports its outcome here. Success publishes the new profile and offers the
	 * photo; failure shows an error and leaves the form open for another try.
	 */
	private SaveProfileInBackground.OnProfileListener profileListener = new SaveProfileInBackground.OnProfileListener() {
		
		@Override
		public void onProfileSaved(boolean success) {
			if (success) {
				DataModel.getInstance().setCurrentProfile(newProfile);
				showTakePhotoDialog();
			} else {
				showError(getString(R.string.dialog_processing_creating_profile_error));
			}
		}
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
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
		App.googleAnalyticsScreen("Create Profile");
		// Reset after the refresh check, so a return from a child activity starts with the flag
		// cleared.
		openingActivity = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A pause caused by this flow's own child activity keeps the listeners and does not mark a
		// refresh.
		if (!openingActivity) {
			MyFirebaseMessagingService.disableListeners();
			markToRefresh();
		}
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
		// Cleared in every case, including when the refresh throws.
		needToRefresh = false;
	}
	
	/**
	 * For the picture request, RESULT_OK passes through; anything else, such as back
	 * (RESULT_CANCELED), becomes RESULT_FIRST_USER. The how-to request opens picture capture
	 * whatever its result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TAKE_PROFILE_PICTURE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_FIRST_USER);
			}
			finish();
		} else if (requestCode == HOW_TO) {
			openTakeProfileActivity();
		}
	};
	
	 @Override
     public void onBackPressed() {
         super.onBackPressed();
         overridePendingTransition(R.anim.right_in, R.anim.right_out);
     }
	
	private void addContentFragment() {
		createProfileFragment = new CreateProfileFragment();
		// The fragment reference is kept because validateProfileData reads the form through it.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, createProfileFragment).commit();
	}
	
	private void setTitle() {
		((TextView) findViewById(R.id.HeaderTitle)).setText(getString(R.string.create_profile_title));
		((TextView) findViewById(R.id.HeaderBack)).setText("");
		((TextView) findViewById(R.id.HeaderNext)).setText(getString(R.string.save));
		((LinearLayout) findViewById(R.id.HeaderBackLayout)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.HeaderNextLayout)).setVisibility(View.VISIBLE);
	}
	
	public void goBack(View view) {
		onBackPressed();
	}
	
	public void goNext(View view) {
		validateProfileData();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * A null return from the fragment means the form is invalid, and nothing is saved.
	 */
	private void validateProfileData() {
		newProfile = createProfileFragment.validateProfileData();
		if (newProfile != null) {
			createProfileFragment.hideKeyboard();
			new SaveProfileInBackground(this, profileListener).execute(newProfile);
		}
	}
	
	/**
	 * Applies the same outcome handling as profileListener.
	 */
	public void profileSaved(boolean success) {
		if (success) {
			DataModel.getInstance().setCurrentProfile(newProfile);
			showTakePhotoDialog();
		} else {
			showError(getString(R.string.dialog_processing_creating_profile_error));
		}
	}
	
	private void openTakeProfileActivity() {
		Intent i = new Intent(this, TakeProfilePictureActivity.class);
		i.putExtra("total_height", getResources().getDisplayMetrics().widthPixels);
		i.putExtra("total_width", getResources().getDisplayMetrics().heightPixels);
		// The flag can be set after starting the activity because onPause is delivered later, so
		// the pause still keeps the listeners.
		startActivityForResult(i, TAKE_PROFILE_PICTURE);
		openingActivity = true;
		
	}
	
	private void showTakePhotoDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.create_profile_take_photo_title));
		
		View v = View.inflate(this, R.layout.dialog_question, null);
		
		((TextView) v.findViewById(R.id.DialogQuestionText)).setText(
				getString(R.string.create_profile_take_photo_body));
		
		// The buttons get null listeners here and View click handlers in onShow; this way the
		// dialog does not dismiss itself, and each handler dismisses it explicitly.
		alert.setView(v)
			.setPositiveButton(R.string.now, null)
			.setNegativeButton(R.string.late, null);
		
		// The back key cannot skip the question, so the user must choose now or later.
		alert.setCancelable(false);
		
		customDialog = alert.create();
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				Button yes = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				yes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
						Intent i = new Intent(CreateProfileActivity.this, HowToActivity.class);
						i.putExtra("how_to_type", HowToActivity.HOW_TO_TYPE_TAKE_PROFILE_PICTURE);
						CreateProfileActivity.this.startActivityForResult(i, HOW_TO);
						// Keeps listeners enabled while the how-to screen covers this activity.
						openingActivity = true;
					}
				});
				Button no = customDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				no.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
						// RESULT_FIRST_USER tells the caller that the profile exists but has no photo yet.
						setResult(RESULT_FIRST_USER);
						// The result is set first, and onBackPressed then finishes with the
						// closing transition.
						CreateProfileActivity.this.onBackPressed();
					}
				});
			}
		});
		
		customDialog.show();
		// The size is applied after show() so it takes effect on the displayed window, stretching
		// the dialog to full width.
		WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		customDialog.getWindow().setLayout(lp.width, lp.height);
	}
	

	/**
	 * OK only dismisses the dialog; the user stays on the form to retry.
	 */
	private void showError(String error) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.error));
		
		View v = View.inflate(this, R.layout.dialog_question, null);
		
		((TextView) v.findViewById(R.id.DialogQuestionText)).setText(error);
		
		alert.setView(v)
			.setPositiveButton(R.string.ok, null);
		
		alert.setCancelable(false);
		
		customDialog = alert.create();
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				Button yes = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				yes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
			}
		});
		
		customDialog.show();
	}
	
}
