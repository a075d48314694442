/*
 * Shows the current image's recognised digits in a row of counter boxes next to a scaled-down copy
 * of its picture, then lets the user confirm, correct or type the value and send it. onCreateView
 * calls eventsDefinition, which reads the current profile, image selector and current image from
 * the shared DataModel singleton and picks one of three actions for the main button: send, type a
 * value by hand, or go back and repeat. A correction made in the Wheelpicker activity comes back
 * through onActivityResult and switches the screen to the send state. Sending starts a background
 * task whose completion callback either finishes the activity or shows an error dialog.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.SendImageInBackground;
import com.selrenor.appocrcustomer.asynctasks.SendImageInBackground.OnSendImageCompleted;
import com.selrenor.appocrcustomer.asynctasks.SendProfileInBackground;
import com.selrenor.appocrcustomer.asynctasks.SendProfileInBackground.OnSendProfileCompleted;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.ImageSelector;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.model.Profile.State;
import com.selrenor.appocrcustomer.ui.CustomButton;
import com.selrenor.appocrcustomer.utils.Utils;

public class CreateProfileDataFragment extends Fragment
		implements
			OnSendProfileCompleted,
			OnSendImageCompleted {

	/**
	 * Request code used to start the Wheelpicker and to recognise its answer in onActivityResult.
	 */
	private static final int CODE_EDIT = 1010;
	private SendProfileInBackground sendProfileInBackground;
	private SendImageInBackground sendImageInBackground;
	private View view;
	/**
	 * Digit boxes tv_num0 to tv_num7; index 0 holds the last (rightmost) digit of the value.
	 */
	private TextView[] counterBoxes = new TextView[8];
	/**
	 * Only the visibility of these three decimal boxes is changed here, never their text.
	 */
	private TextView[] decimalBoxes = new TextView[3];
	private Profile profile;
	private ImageSelector imageSelector;
	private Image currentImage;
	/**
	 * Decoded picture owned by this fragment and recycled in onDestroyView.
	 */
	private Bitmap bitmap;
	/**
	 * Holds whichever dialog was built last, either the manual entry dialog or an error dialog.
	 */
	private AlertDialog customDialog;
	/**
	 * Last text the manual entry field accepted; the field's watcher falls back to it when new
	 * input is rejected.
	 */
	private String manualValue;
	/**
	 * Set on both the edit button and the digit row, so tapping either one opens the picker.
	 */
	private OnClickListener editListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (currentImage != null) {
				if (currentImage.getOCRValue() != null) {
					// A leading zero is added before the value goes to the picker, so "1234" is
					// sent as "01234".
					String input = "0" + currentImage.getOCRValue();
					Intent i = new Intent(getActivity(), Wheelpicker.class);
					i.putExtra("ocrvalue", input);
					startActivityForResult(i, CODE_EDIT);
				}
			}
		}
	};

	/**
	 * Tells the hosting activity to go back so the photo can be taken again; goBack gets null as
	 * its argument.
	 */
	private OnClickListener repeatListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				((CreateProfileDataActivity) getActivity()).goBack(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Used only when the image selector requires a value typed by hand.
	 */
	private OnClickListener manualListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showManualReadDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener createListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				// The value is always taken from the selector's last image, not from currentImage.
				Image image = imageSelector.getLastImage();
				if (image != null) {
					image.setRepetitionsCount(DataModel.getInstance()
							.getCurrentImageRepetitions());
					// If the user never edited the value, the OCR result as first read is sent as
					// the user value.
					if (image.getUserValue() == null) {
						image.setUserValue(image.getOCRValueOriginal());
					}
					// If it does not contains profile, create profile and image
					// If profile exists, create only image data and update
					// profile
					if (profile.getState() == State.NO_PHOTO) {
						sendProfileInBackground = new SendProfileInBackground(
								CreateProfileDataFragment.this, getActivity(),
								profile, image);
						sendProfileInBackground.execute();
					} else {
						image.setProfileId(profile.getId());
						sendImageInBackground = new SendImageInBackground(
								CreateProfileDataFragment.this, getActivity(),
								profile, image);
						sendImageInBackground.execute();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Marks any running upload task as no longer attached while the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (sendProfileInBackground != null) {
			sendProfileInBackground.setAttached(false);
		}
		if (sendImageInBackground != null) {
			sendImageInBackground.setAttached(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.create_profile_data_fragment,
				container, false);
		eventsDefinition();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Setting the field to null after recycling stops a later call from recycling the same
		// bitmap twice.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == CODE_EDIT) {
			if (resultCode == Activity.RESULT_OK) {
				StringBuilder builder = new StringBuilder();
				String[] results = intent.getStringArrayExtra("results");
				// The picker's results come back with the highest digit first, so they fill
				// counterBoxes from the last index down; an unbound box would be skipped and left
				// out of the joined value.
				int last = results.length - 1;
				// Trace with five results "0","1","2","3","4": last starts at 4, so box 4 gets "0"
				// and box 0 gets "4", while the joined value stays "01234" in the picker's order.
				for (int i = 0; i < results.length; i++) {
					if (counterBoxes[last] != null) {
						counterBoxes[last].setText(results[i]);
						counterBoxes[last].setVisibility(View.VISIBLE);
						builder.append(results[i]);
					}
					last--;
				}
				String stringValue = builder.toString();
				currentImage.setOCRValue(stringValue);
				// The edited value also becomes the user value with a distance of zero, and the
				// screen is then switched to the ready-to-send state.
				imageSelector.getLastImage().setUserValue(stringValue);
				imageSelector.getLastImage().setOCRDistance(0);
				assignScreenState();
			}
		}
	}

	private void eventsDefinition() {
		// All eight counter boxes are looked up, tv_num0 to tv_num7; the first six start visible
		// and boxes 6 and 7 show only when a digit is written to them.
		for (int i = 0; i <= 7; i++) {
			int id = getResources().getIdentifier("tv_num" + i, "id",
					getContext().getPackageName());
			counterBoxes[i] = (TextView) view.findViewById(id);
			counterBoxes[i].setVisibility(i <= 5 ? View.VISIBLE : View.GONE);
		}
		for (int i = 0; i <= 2; i++) {
			int id = getResources().getIdentifier("tv_decimal" + i, "id",
					getContext().getPackageName());
			decimalBoxes[i] = (TextView) view.findViewById(id);
		}

		// Profile, selector and current image all come from the DataModel singleton, so other
		// screens must fill them in before this fragment is created.
		profile = DataModel.getInstance().getCurrentProfile();

		imageSelector = DataModel.getInstance().getImageSelector();
		currentImage = DataModel.getInstance().getCurrentImage();

		LinearLayout main_box = (LinearLayout) view
				.findViewById(R.id.main_box);
		CustomButton editOCRValueBtn = (CustomButton) view
				.findViewById(R.id.editOCRValue);
		editOCRValueBtn.setOnClickListener(editListener);
		main_box.setOnClickListener(editListener);
		if (view != null) {
			if (imageSelector != null) {
				TextView message = (TextView) view
						.findViewById(R.id.CreateProfileDataInfo);
				Button createBtn = (Button) view
						.findViewById(R.id.CreateProfileDataCreateButton);
				// Three outcomes: ready to send, manual entry required (the edit button is
				// hidden), or neither, in which case the button asks for the photo to be repeated.
				if (imageSelector.isReadyToSend()) {
					message.setText(getString(R.string.create_profile_data_success));
					createBtn.setOnClickListener(createListener);
				} else {
					if (imageSelector.requiredManualValue()) {
						message.setText(getString(R.string.create_profile_data_fail_to_manual));
						createBtn
								.setText(getString(R.string.create_profile_data_image_manual));
						editOCRValueBtn.setVisibility(View.GONE);
						createBtn.setOnClickListener(manualListener);
					} else {
						message.setText(getString(R.string.create_profile_data_fail));
						createBtn
								.setText(getString(R.string.create_profile_data_image_repeat));
						createBtn.setOnClickListener(repeatListener);
					}
				}
			}
		}

		if (currentImage != null) {
			if (currentImage.getOCRValue() != null) {
				String ocrValue = currentImage.getOCRValue();
				int count = 0;
				// The value is walked from its last character, so "1234" puts '4' in box 0 and '1'
				// in box 3; each character takes one box, eight at most.
				for (int i = ocrValue.length() - 1; i >= 0; i--) {
					String number = String.valueOf(ocrValue.charAt(i));
					counterBoxes[count].setText(number);
					counterBoxes[count].setVisibility(View.VISIBLE);
					count++;
				}
			}
			if (currentImage.getOCRDecimals() != null) {
				int length = currentImage.getOCRDecimals().length();
				// When there are more than three decimals, none of the decimal boxes is shown.
				if (decimalBoxes.length >= length) {
					for (int i = 0; i < length; i++) {
						decimalBoxes[i].setVisibility(View.VISIBLE);
					}
				}
			}
			if (currentImage.getPicture() != null) {
				ImageView imageView = (ImageView) view
						.findViewById(R.id.CreateProfileDataImageView);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes a quarter of the width and height, so 1/16 of the
				// pixels.
				options.inSampleSize = 4;
				bitmap = BitmapFactory.decodeByteArray(
						currentImage.getPicture(), 0,
						currentImage.getPicture().length, options);
				imageView.setImageBitmap(bitmap);
			}
			// Clears the profile's new image path each time the screen is built for an image.
			profile.setNewProfileImagePath(null);
		} else {
			// Goes back
			CreateProfileDataActivity activity = (CreateProfileDataActivity) getActivity();
			if (activity != null) {
				activity.finishCancel();
			}
		}
	}

	/**
	 * Called after a picker edit; it sets the ready state whatever state eventsDefinition chose
	 * and shows the edit button again in case the manual branch hid it.
	 */
	private void assignScreenState() {
		if (view != null) {
			Button editOCRValueBtn = (Button) view
					.findViewById(R.id.editOCRValue);
			editOCRValueBtn.setOnClickListener(editListener);
			TextView message = (TextView) view
					.findViewById(R.id.CreateProfileDataInfo);
			Button createBtn = (Button) view
					.findViewById(R.id.CreateProfileDataCreateButton);
			message.setText(R.string.create_profile_data_success);
			editOCRValueBtn.setVisibility(View.VISIBLE);
			createBtn.setText(R.string.create_profile_data_create);
			createBtn.setOnClickListener(createListener);
		}
	}

	@Override
	public void onSendProfileCompleted(String result) {
		// "0" means success and "-1" means no connection; any other result gets the generic error
		// message.
		if (result.equals("0")) {
			// Successful creation
			((CreateProfileDataActivity) getActivity()).finishSuccess();
		} else {
			if (result.equals("-1")) {
				showError(getString(R.string.no_connection));
			} else {
				showError(getString(R.string.dialog_processing_creating_profile_error));
			}
		}
	}

	@Override
	public void onSendImageCompleted(String result) {
		// Same result codes and handling as onSendProfileCompleted.
		if (result.equals("0")) {
			// Successful creation
			((CreateProfileDataActivity) getActivity()).finishSuccess();
		} else {
			if (result.equals("-1")) {
				showError(getString(R.string.no_connection));
			} else {
				showError(getString(R.string.dialog_processing_creating_profile_error));
			}
		}
	}

	private void showManualReadDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());
		alertDialogBuilder
				.setTitle(getString(R.string.create_profile_data_manual_reading_title));
		final View textEntryView = View.inflate(getContext(),
				R.layout.dialog_entry_data, null);
		// Reset on each opening so the field's rollback value starts empty.
		manualValue = "";
		final TextView textView = (TextView) textEntryView
				.findViewById(R.id.DialogEntryDataBody);
		textView.setText(getString(R.string.create_profile_data_manual_reading_body));
		final EditText tempEditText = (EditText) textEntryView
				.findViewById(R.id.DialogEntryEditText);
		tempEditText
				.setHint(getString(R.string.create_profile_data_manual_reading_hint));
		tempEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		tempEditText.setLongClickable(false);
		tempEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				// Empty text is accepted so the user can delete everything; validateManualValue
				// rejects it when OK is pressed.
				if (!TextUtils.isEmpty(value)) {
					if (!TextUtils.isDigitsOnly(value)) {
						Utils.showAlert(
								getString(R.string.create_profile_data_manual_reading_error),
								getActivity());
						// Putting the last accepted value back triggers this watcher again, and
						// that value passes, so the rollback does not loop; the cursor is moved to
						// the end.
						tempEditText.setText(manualValue);
						tempEditText.setSelection(manualValue.length());
					} else if (value.length() > 8) {
						Utils.showAlert(
								getString(R.string.create_profile_data_manual_reading_error_length),
								getActivity());
						tempEditText.setText(manualValue);
						tempEditText.setSelection(manualValue.length());
					} else {
						manualValue = value;
					}
				} else {
					manualValue = value;
				}
			}
		});
		// The buttons get null listeners here and real ones in onShow, because a listener set on
		// the shown button replaces the default handler that would close the dialog even on
		// invalid input.
		alertDialogBuilder.setView(textEntryView)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null);
		alertDialogBuilder.setCancelable(true);

		customDialog = alertDialogBuilder.create();

		customDialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button positiveButton = customDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EditText edit = (EditText) textEntryView
								.findViewById(R.id.DialogEntryEditText);
						hideKeyboard(edit);
						// The dialog stays open when validation fails, so the user can correct the
						// value.
						if (validateManualValue()) {
							customDialog.dismiss();
							Image image = imageSelector.getLastImage();
							if (image != null) {
								// A typed value replaces the user value directly; unlike the
								// create button, no repetitions count is set here.
								image.setUserValue(manualValue);

								// If it does not contains profile, create
								// profile and image
								// If profile exists, create only image data and
								// update
								// profile
								if (profile.getState() == State.NO_PHOTO) {
									sendProfileInBackground = new SendProfileInBackground(
											CreateProfileDataFragment.this,
											getActivity(), profile, image);
									sendProfileInBackground.execute();
								} else {
									image.setProfileId(profile.getId());
									sendImageInBackground = new SendImageInBackground(
											CreateProfileDataFragment.this,
											getActivity(), profile, image);
									sendImageInBackground.execute();
								}
							}
						}
					}
				});
				Button negativeButton = customDialog
						.getButton(AlertDialog.BUTTON_NEGATIVE);
				negativeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
			}
		});

		customDialog.show();

		// Changing the width to wrap_content
		Window window = customDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Checks the same rules as the text watcher, plus rejecting an empty value, and shows the
	 * matching alert on failure.
	 */
	private boolean validateManualValue() {
		if (manualValue == null || TextUtils.isEmpty(manualValue)
				|| !TextUtils.isDigitsOnly(manualValue)) {
			Utils.showAlert(
					getString(R.string.create_profile_data_manual_reading_error),
					getActivity());
			return false;
		} else if (manualValue.length() > 8) {
			Utils.showAlert(
					getString(R.string.create_profile_data_manual_reading_error_length),
					getActivity());
			return false;
		}
		return true;
	}

	private void showError(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());
		alertDialogBuilder.setTitle(getString(R.string.error));
		final View textEntryView = View.inflate(getContext(),
				R.layout.dialog_question, null);
		final TextView textView = (TextView) textEntryView
				.findViewById(R.id.DialogQuestionText);
		textView.setText(message);
		alertDialogBuilder.setView(textEntryView).setPositiveButton(R.string.ok,
				null);
		// Not cancelable, so only the OK button closes the error dialog.
		alertDialogBuilder.setCancelable(false);

		customDialog = alertDialogBuilder.create();
		customDialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button positiveButton = customDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
			}
		});
		customDialog.show();
	}

	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the entry field's window token to close the soft keyboard before validation can
		// show an alert.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
