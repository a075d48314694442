/*
 * Hosts the Hermes screen. On creation it needs a mounted SD card and a usable camera; if either
 * is missing it shows an error dialog whose OK closes the activity. Otherwise it shows a
 * non-cancelable progress dialog and starts a background preparation task. prepareAppFinish takes
 * the result: it installs the images fragment, turns on Hermes mode in DataModel, registers for
 * connectivity changes and starts sending and state refresh, then reads the launching intent. An
 * intent carrying a cups and meter id becomes the current HermesImage and opens the read-counter
 * screen for a result, while the openingActivity and needToRefresh flags decide whether returning
 * here triggers a state refresh.
 */
package com.selrenor.appocrcustomer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.HermesPrepareAppInBackground;
import com.selrenor.appocrcustomer.asynctasks.HermesRefreshStatesInBackground;
import com.selrenor.appocrcustomer.asynctasks.HermesSendInternalDataInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.push.C2DMBaseReceiver;
import com.selrenor.appocrcustomer.push.PushMessage;
import com.selrenor.appocrcustomer.sender.ConnectivityService;
import com.selrenor.appocrcustomer.sender.HermesBackgroundSender;
import com.selrenor.appocrcustomer.utils.Utils;

import net.hockeyapp.android.UpdateManager;

public class HermesActivity extends FragmentActivity implements
		ConnectivityService.OnConnectivityChangeListener, C2DMBaseReceiver.OnNewPushListener {
	/**
	 * Extra keys read by processIntent; cups and meter_id are required, and the other four may be
	 * absent, in which case null is stored on the image.
	 */
	private static final String HERMES_INTENT_CUPS = "cups";
	private static final String HERMES_INTENT_METER_ID = "meter_id";
	private static final String HERMES_INTENT_OPER_ID = "oper_id";
	private static final String HERMES_INTENT_OPER_NAME = "oper_name";
	private static final String HERMES_INTENT_MARCA = "marca";
	private static final String HERMES_INTENT_MODELO = "modelo";
	
	/**
	 * Request code checked in onActivityResult to recognise the return from
	 * HermesReadCounterActivity.
	 */
	private static final int HERMES_READ_COUNTER_ACTIVITY = 100;
	
	/**
	 * Kept in a field so the button listener attached in onShow can dismiss this same dialog.
	 */
	private AlertDialog customDialog;
	/**
	 * Kept so hideProgressDialog can dismiss the dialog shown by prepareApp.
	 */
	private AlertDialog processingDialog;
	private HermesImagesFragment hermesImagesFragment;
	/**
	 * Set just after launching the read-counter screen so the pause that launch causes does not
	 * mark a refresh; cleared at the end of every onResume.
	 */
	private boolean openingActivity = false;
	/**
	 * Set by onPause, then consumed and reset by refreshIfNeeded in the next onResume.
	 */
	private boolean needToRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception while building the layout or running the checks logs the error and closes
		// the activity.
		try {
			setContentView(R.layout.main_hermes);

			setTitle();

			// The SD card and the camera are both preconditions; if either is missing the error
			// dialog is shown and prepareApp never runs.
			if (Utils.isSDCARDMounted()) {
				if (!Utils.checkCamera(HermesActivity.this)) {
					showRequiredError(getString(R.string.hermes_camera_error));
				} else {
					prepareApp();
				}
			} else {
				showRequiredError(getString(R.string.hermes_sd_card_error));
			}
		} catch (Exception e) {
			e.printStackTrace();

			HermesActivity.this.finish();
		}
	}

	/**
	 * Check for the new version of the apk
	 */
	private void checkForUpdates() {
		UpdateManager.register(this);
	}

	/**
	 * Unregister the update manager
	 */
	private void unregisterManagers() {
		UpdateManager.unregister();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An intent delivered to the running activity passes through the same extras check as the
		// launching one, so a new cups and meter pair opens the read-counter screen again.
		processIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the UpdateManager.register call made in every onResume.
		unregisterManagers();

		try {
			// The listener is only added once preparation succeeds, so this can run without it
			// ever having been registered; any exception is only logged.
			ConnectivityService.removeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkForUpdates();

		// Runs before openingActivity is cleared. On return from the read-counter screen the flag
		// was true at pause, so no refresh happens here and onActivityResult updates the list
		// instead.
		refreshIfNeeded();

		openingActivity = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any pause other than the one caused by startHermesReadCounterActivity, for example
		// opening the image detail screen or leaving the app, schedules a refresh for the next
		// resume.
		if (!openingActivity) {
			markToRefresh();
		}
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

		// Reset even when refreshStates throws, so a failed refresh is not retried until another
		// qualifying pause.
		needToRefresh = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the read-counter screen redraws the list; a cancel leaves it
		// unchanged. The fragment is null if preparation never finished.
		if (requestCode == HERMES_READ_COUNTER_ACTIVITY) {
			if (resultCode == RESULT_OK) {

				if (hermesImagesFragment != null) {
					hermesImagesFragment.onHermesDataChangeEvent();
				}
			}
		}
	}

	@Override
	public void onConnectivityChangeEvent(boolean isConnected) {
		// Each reconnection retries sending the pending data; a disconnection does nothing.
		if (isConnected) {
			HermesBackgroundSender.sendAvailableData();
		}
	}

	private void addContentFragment() {
		// The preparation result can arrive after the activity has begun finishing, and the
		// fragment is then skipped; commitAllowingStateLoss also lets the commit proceed after
		// state has been saved.
		if (HermesActivity.this.isFinishing()) {
			return;
		}
		hermesImagesFragment = new HermesImagesFragment();

		getSupportFragmentManager()
				.beginTransaction()
				.replace(com.selrenor.appocrcustomer.R.id.content_frame,
						hermesImagesFragment).commitAllowingStateLoss();
	}

	private void setTitle() {
		TextView hermesTitle = (TextView) findViewById(R.id.HeaderTitle);

		hermesTitle.setText(getString(R.string.hermes_title));
	}

	private void processIntent(Intent intent) {
		if (intent != null) {
			try {
				Bundle extras = intent.getExtras();

				if (extras != null) {
					String cups = extras.getString(HERMES_INTENT_CUPS);
					String meterId = extras.getString(HERMES_INTENT_METER_ID);
					String operId = extras.getString(HERMES_INTENT_OPER_ID);
					String operName = extras.getString(HERMES_INTENT_OPER_NAME);
					String brand = extras.getString(HERMES_INTENT_MARCA);
					String model = extras.getString(HERMES_INTENT_MODELO);

					// Both cups and meter id must be non-null and non-empty, otherwise an alert is
					// shown and nothing is stored; an intent with no extras at all is ignored
					// without an alert.
					if (cups != null && !cups.isEmpty() && meterId != null
							&& !meterId.isEmpty()) {
						HermesImage hermesImage = new HermesImage();
						hermesImage.setCups(cups);
						// The id is lower-cased and then every x is removed, so "AB12X34" becomes
						// "ab1234". Because lowering happens first, an uppercase X is dropped too.
						hermesImage.setMeterId(meterId.toLowerCase()
								.replace("x", ""));
						hermesImage.setOperId(operId);
						hermesImage.setOperName(operName);
						hermesImage.setBrand(brand);
						hermesImage.setModel(model);

						// The read-counter screen gets its data through DataModel's current
						// HermesImage, not through intent extras.
						DataModel.getInstance().setCurrentHermesImage(
								hermesImage);

						startHermesReadCounterActivity();
					} else {
						Utils.showAlert(getString(R.string.hermes_intent_error),
								this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startHermesReadCounterActivity() {
		Intent intent = new Intent(this, HermesReadCounterActivity.class);

		intent.putExtra("total_height", getResources()
				.getDisplayMetrics().widthPixels);
		intent.putExtra("total_width", getResources()
				.getDisplayMetrics().heightPixels);

		// Started for a result so onActivityResult can refresh the list; openingActivity is set
		// right after, so the pause this causes does not also mark a refresh.
		startActivityForResult(intent, HERMES_READ_COUNTER_ACTIVITY);

		openingActivity = true;
	}

	private void prepareApp() {
		// Shown before the task starts and hidden in prepareAppFinish, whether preparation
		// succeeded or not.
		showProgressDialog(getString(R.string.hermes_loading));

		HermesPrepareAppInBackground prepareAppInBackground = new HermesPrepareAppInBackground(
				HermesActivity.this);
		prepareAppInBackground.execute();
	}

	/**
	 * On success the UI and the background work are set up before the launching intent is
	 * processed, so a meter read request is handled only once the fragment exists. On failure the
	 * blocking error dialog closes the activity.
	 */
	public void prepareAppFinish(boolean success) {
		hideProgressDialog();

		if (success) {
			finalAppSetup();

			processIntent(getIntent());
		} else {
			showRequiredError(getString(R.string.hermes_loading_error));
		}
	}

	private void finalAppSetup() {
		// The fragment is created first; Hermes mode, the connectivity listener, the initial send
		// and the state refresh follow in that order.
		addContentFragment();

		setAppInHermesMode();

		setUpConnectivityListener();

		setUpAndActivateHermesBackgroundSender();

		setUpAndActivateHermesRefreshImagesStateInBackground();
	}

	private void setUpBackupDatabase() {
		LinearLayout headerMenu = (LinearLayout) findViewById(R.id.HeaderMenuLayout);

		headerMenu.setVisibility(View.INVISIBLE);
	}

	/**
	 * Bound to a view click; it starts sending internal data in the background, and databaseSent
	 * reports the outcome with an alert.
	 */
	public void openMenu(View view) {
		HermesSendInternalDataInBackground sendInternalDataInBackground = new HermesSendInternalDataInBackground(
				HermesActivity.this);
		sendInternalDataInBackground.execute();
	}

	public void databaseSent(boolean success) {
		if (success) {
			Utils.showAlert(
					getString(R.string.hermes_internal_info_sending_success),
					this);
		} else {
			Utils.showAlert(
					getString(R.string.hermes_internal_info_sending_error),
					this);
		}
	}

	private void setUpConnectivityListener() {
		ConnectivityService.addListener(this);
	}

	private void setUpAndActivateHermesBackgroundSender() {
		HermesBackgroundSender.sendAvailableData();
	}

	private void setUpAndActivateHermesRefreshImagesStateInBackground() {
		HermesRefreshStatesInBackground.refreshStates();
	}

	private void setAppInHermesMode() {
		DataModel.getInstance().setHermesModeActive(true);
	}

	public void showImageActivity(HermesImage hermesImage) {
		// Images without a stored path are ignored. Otherwise the detail screen opens with a new
		// Image that holds only that path, passed through DataModel.
		if (hermesImage != null && hermesImage.getPath() != null
				&& !hermesImage.getPath().isEmpty()) {
			Image image = new Image();
			image.setPath(hermesImage.getPath());

			DataModel.getInstance().setCurrentImage(image);

			Intent intent = new Intent();
			intent.setClass(HermesActivity.this, ImageDetailActivity.class);

			startActivity(intent);
		}
	}

	/**
	 * Show the custom processing dialog
	 */
	private void showProgressDialog(String message) {
		// Creating the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.processing));

		// Inflating the view of the dialog
		View dialogView = View.inflate(this, R.layout.dialog_processing, null);

		// Setting the custom message
		TextView processingMessage = (TextView) dialogView
				.findViewById(R.id.DialogProcessingTitleTextView);
		processingMessage.setText(message);

		builder.setView(dialogView);
		// Not cancelable, so the user cannot dismiss it while preparation is running.
		builder.setCancelable(false);

		processingDialog = builder.create();
		processingDialog.show();
	}

	/**
	 * Hide the custom processing dialog
	 */
	private void hideProgressDialog() {
		if (processingDialog != null && processingDialog.isShowing()) {
			processingDialog.dismiss();
		}
	}

	/**
	 * Show custom dialog for the required error, finishing the activity when
	 * it is accepted
	 */
	private void showRequiredError(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(getString(R.string.error));

		View dialogView = View.inflate(this, R.layout.dialog_question, null);

		TextView requiredErrorMessage = (TextView) dialogView
				.findViewById(R.id.DialogQuestionText);
		requiredErrorMessage.setText(message);

		// The button gets a null listener here; its real handler is attached in onShow below,
		// because getButton returns the button only once the dialog is shown.
		dialogBuilder.setView(dialogView).setPositiveButton(R.string.ok, null);

		dialogBuilder.setCancelable(false);

		customDialog = dialogBuilder.create();
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Button handle
				Button pos = customDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				pos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
						
						// Required errors end this screen: accepting the dialog always closes the
						// activity.
						HermesActivity.this.finish();
					}
				});
			}
		});
		customDialog.show();
		// Stretches the dialog to full width; it is set after show() so it applies to the
		// displayed window.
		customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void OnNewPushEvent(PushMessage pushMessage) {
	}
}
