/*
 * Runs the screen for the current profile's images: it hosts ImagesFragment under a custom header
 * and offers menu actions to rename the profile, change its notification hour, remove it, refresh
 * states, or delete discarded or old images. Every action reads the profile from the DataModel
 * singleton. Each confirmation opens a dialog, then starts a background task, then shows a
 * progress dialog that cannot be cancelled, and finally a result callback hides that dialog and
 * maps a string code to an alert. Taking a photo always passes through a how-to screen, or for
 * counter readings sometimes skips it, and then goes to either the profile-picture screen or the
 * counter-reading screen. The openingActivity and needToRefresh flags link onPause and onResume,
 * so messaging listeners stay on and states are not refreshed when the pause only opened one of
 * this screen's own child activities.
 */
package com.selrenor.appocrcustomer;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.asynctasks.RemoveDiscardedImagesInBackground;
import com.selrenor.appocrcustomer.asynctasks.RemoveOldImagesInBackground;
import com.selrenor.appocrcustomer.asynctasks.RemoveProfileInBackground;
import com.selrenor.appocrcustomer.asynctasks.UpdateProfileInBackground;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements RemoveProfileInBackground.AsyncListener, so the profile-removal task reports its
 * outcome through onTaskCompleted. The other tasks are given this activity and report through
 * profileUpdated, onDiscardedDeleted and onOldDeleted.
 */
public class ImagesActivity extends FragmentActivity implements RemoveProfileInBackground.AsyncListener{
	/**
	 * Request codes that onActivityResult uses to tell which child screen returned; the only
	 * requirement is that the two values differ.
	 */
	private static final int HOW_TO = 100;
    private static final int TAKE_PROFILE_PICTURE = 101;

    /**
     * A single slot shared by every input and confirmation dialog. Each show method overwrites it,
     * and the button handlers dismiss whatever this field holds at click time.
     */
    private AlertDialog customDialog;
    /**
     * Set by showProgressDialog while a background task runs and dismissed by hideProgressDialog
     * when the task's callback arrives.
     */
    private AlertDialog processingDialog;

    /**
     * Kept from onCreateOptionsMenu so updateMenuOptions can toggle items; it is null until the
     * options menu has been created.
     */
    private Menu menu;

    private ImagesFragment imagesFragment;

	/**
	 * Holds the last name that passed validateNewProfileName; it is handed to
	 * UpdateProfileInBackground.
	 */
	private String newName;
	/**
	 * The hour being edited in the notification-hour dialog; the time picker changes it and the OK
	 * button submits it.
	 */
	private Calendar selectedNotificationHour;

    /**
     * Chooses where onActivityResult goes after the how-to screen: true leads to the profile
     * picture, false to the counter reading.
     */
    private boolean firstPhotoProcess = false;
    /**
     * Set on a qualifying pause and used up by the next onResume, so one resume triggers at most
     * one state refresh.
     */
    private boolean needToRefresh = false;
    /**
     * True while a child screen started here is in front, so the pause it causes neither disables
     * listeners nor schedules a refresh.
     */
    private boolean openingActivity = false;

    /**
     * Lifecycle activity methods
     * ***************************
     *
     */

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // If any step of setup throws (animation, layout, fragment, header), the stack trace is
        // printed and the activity finishes rather than staying half built.
        try {
            // Instantiate animation.
            overridePendingTransition(R.anim.left_in, R.anim.left_out);

            // Set main layout.
            setContentView(R.layout.main);

            // Add content fragment.
            addContentFragment();

            // Set all kind of title (initial)
            setTitle();

        } catch (Exception ex) {
            ex.printStackTrace();
            // Exit activity.
            finish();
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the how-to screen's OK continues to the next capture screen; back stays here.
        if (requestCode == HOW_TO && resultCode == RESULT_OK) {
            if (firstPhotoProcess){
                startTakeProfileActivity();
            }
            else {
                startReadCounterActivity();
            }
        }
        else if (requestCode == TAKE_PROFILE_PICTURE){
            // Only a successful profile picture closes this screen too and passes RESULT_OK on to
            // the caller; any other result leaves the user here.
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that leaving uses the reverse of the left_in/left_out entry
        // animation set in onCreate.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    private void addContentFragment() {
        // Add images fragment.
        imagesFragment = new ImagesFragment();
        // The fragment reference is kept so the result callbacks can call refreshName and
        // onImageDataChangeEvent on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, imagesFragment).commit();
    }

    /**
     * Sets up the custom header: the plain title is hidden, and the back section (labelled with
     * main_title) and the menu section are shown.
     */
    private void setTitle() {
        // Show custom actionbar.
        TextView title = (TextView) findViewById(R.id.HeaderTitle);
        title.setVisibility(View.GONE);

        TextView back = (TextView) findViewById(R.id.HeaderBack);
        back.setText(getString(R.string.main_title));

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.HeaderBackLayout);
        backLayout.setVisibility(View.VISIBLE);

        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.HeaderMenuLayout);
        menuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Main events:
     * ***************************
     *
     */

    public void openMenu(View v) {
        // openMenu and goBack take a View so they match the click-handler signature, and they
        // forward to the options menu and the back behaviour.
        openOptionsMenu();
    }

    public void goBack(View v){
        onBackPressed();
    }

    /**
     * Lifecycle methods.
     * ***************************
     *
     */

    @Override
    protected void onResume() {
        // Re-enables the messaging listeners before refreshing, which undoes what onPause did on a
        // qualifying pause.
        super.onResume();

        // Enable listeners.
        MyFirebaseMessagingService.enableListeners();

        // Refresh if it is necessary
        refreshIfNeeded();

        // Report to google analytics
        App.googleAnalyticsScreen("Profile Detail");

        // Cleared only after resuming, so a later pause that was not caused by opening a child
        // screen again disables listeners and marks a refresh.
        openingActivity = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When openingActivity is true the pause comes from a screen started here, and the
        // listeners and refresh state are left as they are.
        if (!openingActivity) {
            // Disable listeners.
            MyFirebaseMessagingService.disableListeners();

            // Mark state to refresh.
            markToRefresh();
        }
    }

    // Mark state to refresh.
    private void markToRefresh() {
        needToRefresh = true;
    }

    // Refresh if it is necessary
    private void refreshIfNeeded() {
        // An exception from refreshStates is only printed. needToRefresh is still cleared below,
        // so a failed refresh is not retried until the next qualifying pause.
        if (needToRefresh) {
            try {
                 RefreshStatesInBackground.refreshStates();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        needToRefresh = false;
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.images_menu, menu);

        // Stored before updateMenuOptions, which reads this field instead of the parameter.
        this.menu = menu;

        updateMenuOptions();

		return super.onCreateOptionsMenu(menu);
	}

    private void updateMenuOptions(){
        Profile profile = DataModel.getInstance().getCurrentProfile();

        // For a profile in NO_PHOTO or DISCARDED state the refresh, edit, edit-hour and delete
        // actions are hidden. The remove action is never hidden here.
        if (profile.getState() == Profile.State.NO_PHOTO || profile.getState() == Profile.State.DISCARDED) {
            menu.findItem(R.id.images_action_refresh).setVisible(false);
            menu.findItem(R.id.images_action_edit).setVisible(false);
            menu.findItem(R.id.images_action_edit_hour).setVisible(false);
            menu.findItem(R.id.images_action_delete_discarded).setVisible(false);
            menu.findItem(R.id.images_action_delete_old).setVisible(false);
        }
        else {
            updateMenuTitlesAndVisibility();
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item returns true to consume the event; anything else goes to the default
		// handling.
		switch (item.getItemId()) {
            case R.id.images_action_remove:
                showRemoveProfileDialog();
                return true;

            case R.id.images_action_edit:
                showEditProfileNameDialog();
                return true;

            case R.id.images_action_edit_hour:
                showEditNotificationHourDialog();
                return true;

            case R.id.images_action_delete_discarded:
                showRemoveDiscardedImages();
                return true;

            case R.id.images_action_delete_old:
                showRemoveOldImages();
                return true;

			case R.id.images_action_refresh:
				// The alert is shown first, and then a refresh is triggered at once, whatever
				// needToRefresh holds.
				Utils.showAlert(getString(R.string.images_action_refreshing), this);
				RefreshStatesInBackground.refreshStates();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    public void takePhoto(View v) {
        Profile profile = DataModel.getInstance().getCurrentProfile();
        // Takes the first-photo path when there is no photo yet, or when the profile is pending
        // validation but has no model. For example, PENDING_TO_VALIDATE with a null model starts
        // the first photo, while the same state with a model goes to the next photos.
        if (profile.getState() == Profile.State.NO_PHOTO ||
                (profile.getState() == Profile.State.PENDING_TO_VALIDATE && profile.getModel() == null)){
            startFirstPhoto();
        }
        else {
            startNextPhotos();
        }
    }

    private void startFirstPhoto(){
        // Set before the how-to screen opens, because onActivityResult reads it to continue to
        // TakeProfilePictureActivity.
        firstPhotoProcess = true;
        startHowToActivity(HowToActivity.HOW_TO_TYPE_TAKE_PROFILE_PICTURE);
    }

    private void startNextPhotos(){
        firstPhotoProcess = false;
        // The counter-reading how-to is shown only while DataModel says it should be; otherwise
        // the reading screen opens directly.
        if (DataModel.getInstance().getShowReadCounterHowToDialog()) {
            startHowToActivity(HowToActivity.HOW_TO_TYPE_READ_COUNTER);
        }
        else {
            startReadCounterActivity();
        }
    }

    private void startHowToActivity(int howToType) {
        Intent i = new Intent(ImagesActivity.this, HowToActivity.class);
        i.putExtra("how_to_type", howToType);
        // Started for result under HOW_TO. openingActivity is not set here, so the pause this
        // causes disables the listeners and marks a refresh.
        startActivityForResult(i, HOW_TO);

    }

    private void startTakeProfileActivity() {
        Intent i = new Intent(ImagesActivity.this, TakeProfilePictureActivity.class);

        i.putExtra("total_height", getResources().getDisplayMetrics().widthPixels);
        i.putExtra("total_width", getResources().getDisplayMetrics().heightPixels);
        // Started for result so that a RESULT_OK from it also closes this screen through
        // onActivityResult.
        startActivityForResult(i, TAKE_PROFILE_PICTURE);

        // Set after the start call; the pause that follows still sees it, so listeners stay
        // enabled and no refresh is marked.
        openingActivity = true;
    }

    private void startReadCounterActivity() {
        Intent intent = new Intent(this, ReadCounterActivity.class);

        intent.putExtra("total_height", getResources().getDisplayMetrics().widthPixels);
        intent.putExtra("total_width", getResources().getDisplayMetrics().heightPixels);

        // Started without a request code, so its outcome never reaches onActivityResult.
        startActivity(intent);

        openingActivity = true;
    }

    private void showEditProfileNameDialog() {

        // Declare Alert Dialog and set the tile.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.images_action_edit));

        // The same entry layout is used by the notification-hour dialog, which reads the same
        // EditText id.
        final View textEntryView = View.inflate(this, R.layout.dialog_entry_data, null);

        // Set subtitle.
        Profile currentProfile = DataModel.getInstance().getCurrentProfile();

        TextView subtitleTextView = (TextView) textEntryView.findViewById(R.id.DialogEntryDataBody);
        // The subtitle is filled with the current profile name through the format string.
        subtitleTextView.setText(String.format(getString(R.string.images_action_edit_name_title),currentProfile.getName()));

        // Configure input text View.
        EditText textBox = (EditText) textEntryView.findViewById(R.id.DialogEntryEditText);
        textBox.setHint(getString(R.string.images_action_edit_name));

        // The buttons are given null listeners here. The real handlers are attached in onShow, so
        // a click does not close the dialog automatically and an invalid name leaves it open.
        builder.setView(textEntryView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        // Can be cancelled.
        builder.setCancelable(true);

        customDialog = builder.create();

        // OnShow Listener
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // OK button for entering the new name.
                Button ButtonOK = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ButtonOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hide keyboard.
                        hideKeyboard((EditText) textEntryView.findViewById(R.id.DialogEntryEditText));

                        // Validate data.
                        newName = validateNewProfileName(textEntryView);
                        // A null result means validation failed and an alert was shown, so the
                        // dialog stays open for another try.
                        if (newName != null) {
                            // Dismiss dialog and update data.
                            customDialog.dismiss();
                            showProgressDialog(getString(R.string.images_action_edit_name_processing));

                            Profile profile = DataModel.getInstance().getCurrentProfile();
                            // Only the name changes; the profile's current notification hour and
                            // enabled flag are sent unchanged, and profileUpdated receives the
                            // outcome.
                            new UpdateProfileInBackground(ImagesActivity.this, newName, profile.getNotificationHour(),profile.isNotificationHourEnabled()).execute(profile);
                        }
                    }
                });

                Button cancelButton = customDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });

            }
        });

        // After showing, the dialog window is stretched to the full width and its height wraps the
        // content; the hour, remove and delete dialogs do the same.
        customDialog.show();

        // Set width to dialog .
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Metodo para validar el nombre del perfil ingresado por el usuario
     */
    public String validateNewProfileName(View view) {
        // Returns the text as typed, or null after showing an error alert. TextUtils.isEmpty only
        // checks for zero length, so "" fails but a single space is accepted as a name.
        String nameText = ((EditText) view.findViewById(R.id.DialogEntryEditText)).getText().toString();
        if (nameText == null || TextUtils.isEmpty(nameText)) {
            Utils.showAlert(getString(R.string.images_action_edit_name_error), this);
            return null;
        }

        return nameText;
    }

    private boolean existDiscardedImages(Profile profile){
        for (Image image : profile.getImages()) {
            if (image.getState() == Image.State.DISCARDED) {
                return true;
            }
        }
        return false;
    }

    private boolean existOldImages(Profile profile){
        for (Image image : profile.getImages()) {
            if (image.getState() == Image.State.PROCESSED ||
                    image.getState() == Image.State.DISCARDED) {
                if (Utils.getDiffYears(image.getDate(), Calendar.getInstance()) > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shared outcome handler for name and hour edits. "0" refreshes the shown name and sets
     * RESULT_OK, "-1" reports no connection, and any other code shows the generic error.
     */
    public void profileUpdated(String result) {
        hideProgressDialog();

        switch (result) {
            case "0":
                imagesFragment.refreshName();
                updateMenuTitlesAndVisibility();
                setResult(RESULT_OK);
                Utils.showAlert(getString(R.string.images_profile_update_success),  this);
                break;
            case "-1":
                Utils.showAlert(getString(R.string.no_connection),  this);
                break;
            default:
                Utils.showAlert(getString(R.string.generic_error),  this);
                break;
        }
    }

    private void showEditNotificationHourDialog() {

        // Declare Alert Dialog and set the tile.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.images_action_edit_hour));

        final View textEntryView = View.inflate(this, R.layout.dialog_entry_data, null);

        // Set subtitle.
        Profile currentProfile = DataModel.getInstance().getCurrentProfile();

        TextView subtitleTextView = (TextView) textEntryView.findViewById(R.id.DialogEntryDataBody);
        subtitleTextView.setText(getString(R.string.images_action_edit_hour_title));

        // Configure input text View.
        final EditText tempEditText = (EditText) textEntryView.findViewById(R.id.DialogEntryEditText);

        // A profile with no stored hour starts from today at DataModel's default hour and minute.
        selectedNotificationHour = currentProfile.getNotificationHour();
        if (selectedNotificationHour == null) {
            selectedNotificationHour = Calendar.getInstance();
            selectedNotificationHour.set(Calendar.HOUR_OF_DAY, DataModel.getInstance().getDefaultNotificationHour());
            selectedNotificationHour.set(Calendar.MINUTE, DataModel.getInstance().getDefaultNotificationMin());
        }

        // A 24-hour "HH:mm" pattern, so 7:05 in the evening shows as "19:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        tempEditText.setText(sdf.format(selectedNotificationHour.getTime()));

        // Not focusable, so a tap opens the time picker instead of the keyboard, and the text can
        // only be changed through the picker.
        tempEditText.setFocusable(false);
        tempEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens at the current selection in 24-hour mode (the last argument is
                // true).
                final TimePickerDialog tpd = new TimePickerDialog(ImagesActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // Changes the shared selection in place and rewrites the field in the same
                        // format, so the OK button submits whatever was last picked.
                        selectedNotificationHour.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        selectedNotificationHour.set(Calendar.MINUTE, minute);

                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        tempEditText.setText(sdf.format(selectedNotificationHour.getTime()));

                    }
                }, selectedNotificationHour.get(Calendar.HOUR_OF_DAY), selectedNotificationHour.get(Calendar.MINUTE), true);
                tpd.setTitle(getString(R.string.time_picker));
                tpd.show();
            }
        });

        builder.setView(textEntryView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        // Can be cancelled.
        builder.setCancelable(true);

        customDialog = builder.create();

        // OnShow Listener
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // OK button for saving the selected hour.
                Button ButtonOK = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ButtonOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hide keyboard.
                        hideKeyboard((EditText) textEntryView.findViewById(R.id.DialogEntryEditText));

                        // Dismiss dialog and update data.
                        customDialog.dismiss();
                        showProgressDialog(getString(R.string.images_action_edit_hour_processing));

                        Profile profile = DataModel.getInstance().getCurrentProfile();
                        // Keeps the profile's name and enabled flag and sends the selected hour.
                        // OK submits even when the picker was never opened, and then the initial
                        // hour is sent.
                        new UpdateProfileInBackground(ImagesActivity.this, profile.getName(), selectedNotificationHour, profile.isNotificationHourEnabled()).execute(profile);
                    }
                });

                Button cancelButton = customDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });

            }
        });

        customDialog.show();

        // Set width to dialog .
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void enableOrDisableHour() {
        Profile profile = DataModel.getInstance().getCurrentProfile();
    	if (profile.isNotificationHourEnabled()) {
            showProgressDialog(getString(R.string.images_action_disable_hour_processing));
        }
        else {
            showProgressDialog(getString(R.string.images_action_enable_hour_processing));
        }

        new UpdateProfileInBackground(ImagesActivity.this, profile.getName(), profile.getNotificationHour(), !profile.isNotificationHourEnabled()).execute(profile);
    }

    /**
     * A confirmation dialog whose subtitle names the profile; confirming starts
     * RemoveProfileInBackground.
     */
    private void showRemoveProfileDialog() {
        // Declare Alert Dialog and set the tile.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.images_action_remove_question_title));

        final View questionView = View.inflate(this, R.layout.dialog_question, null);

        // Set subtitle.
        Profile profile = DataModel.getInstance().getCurrentProfile();

        TextView subtitleTextView = (TextView) questionView.findViewById(R.id.DialogQuestionText);
        subtitleTextView.setText(String.format(getString(R.string.images_action_remove_question_subtitle), profile.getName()));

        builder.setView(questionView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        // Can be cancelled.
        builder.setCancelable(true);

        customDialog = builder.create();

        // OnShow Listener
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // OK button for confirming the removal.
                Button ButtonOK = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ButtonOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dismiss dialog and update data.
                        customDialog.dismiss();
                        showProgressDialog(getString(R.string.images_action_removing));

                        Profile profile = DataModel.getInstance().getCurrentProfile();
                        // The task gets this activity as its AsyncListener, so its result arrives
                        // in onTaskCompleted.
                        new RemoveProfileInBackground(ImagesActivity.this).execute(profile);
                    }
                });

                Button cancelButton = customDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });

            }
        });

        customDialog.show();

        // Set width to dialog .
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void onTaskCompleted(String result){
        // The progress dialog is hidden before the code is read, so it never stays up, whatever
        // the outcome.
        hideProgressDialog();

        switch (result) {
            case "0":
                setResult(RESULT_OK);
                // RESULT_OK is set before leaving, so the caller sees the removal; onBackPressed
                // closes the screen with the reverse animation.
                onBackPressed();
                break;
            case "-1":
                Utils.showAlert(getString(R.string.no_connection), this);
                break;
            default:
                Utils.showAlert(getString(R.string.generic_error), this);
                break;
        }
    }

    /**
     * The dialog asks for confirmation before deleting every discarded image of the current
     * profile in the background.
     */
    private void showRemoveDiscardedImages() {
        // Declare Alert Dialog and set the tile.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.images_action_delete_discarded_question_title));

        final View questionView = View.inflate(this, R.layout.dialog_question, null);

        // Set subtitle.
        TextView subtitleTextView = (TextView) questionView.findViewById(R.id.DialogQuestionText);
        subtitleTextView.setText(getString(R.string.images_action_delete_discarded_question_subtitle));

        builder.setView(questionView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        // Can be cancelled.
        builder.setCancelable(true);

        customDialog = builder.create();

        // OnShow Listener
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // OK button for confirming the deletion.
                Button ButtonOK = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ButtonOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dismiss dialog and update data.
                        customDialog.dismiss();
                        showProgressDialog(getString(R.string.images_action_delete_processing));

                        Profile profile = DataModel.getInstance().getCurrentProfile();
                        new RemoveDiscardedImagesInBackground(ImagesActivity.this).execute(profile);
                    }
                });

                Button cancelButton = customDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });

            }
        });

        customDialog.show();

        // Set width to dialog .
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Outcome handler for deleting discarded images. "0" shows the deletion message, reloads the
     * fragment's images and sets RESULT_OK, "1" shows the delete_no_exists message and changes
     * nothing, and any other code shows the generic error.
     */
    public void onDiscardedDeleted(String result) {
        hideProgressDialog();

        switch (result) {
            case "0":
                Utils.showAlert(getString(R.string.images_action_delete_exists), this);
                imagesFragment.onImageDataChangeEvent();
                updateMenuTitlesAndVisibility();
                setResult(RESULT_OK);
                break;
            case "1":
                Utils.showAlert(getString(R.string.images_action_delete_no_exists), this);
                break;
            default:
                Utils.showAlert(getString(R.string.generic_error), this);
                break;
        }
    }

    /**
     * Same confirmation flow as the discarded-image dialog, but it starts
     * RemoveOldImagesInBackground.
     */
    private void showRemoveOldImages() {
        // Declare Alert Dialog and set the tile.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.images_action_delete_old_question_title));

        final View questionView = View.inflate(this, R.layout.dialog_question, null);

        // Set subtitle.
        TextView subtitleTextView = (TextView) questionView.findViewById(R.id.DialogQuestionText);
        subtitleTextView.setText(getString(R.string.images_action_delete_old_question_subtitle));

        builder.setView(questionView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        // Can be cancelled.
        builder.setCancelable(true);

        customDialog = builder.create();

        // OnShow Listener
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // OK button for confirming the deletion.
                Button ButtonOK = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ButtonOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dismiss dialog and update data.
                        customDialog.dismiss();
                        showProgressDialog(getString(R.string.images_action_delete_processing));

                        Profile profile = DataModel.getInstance().getCurrentProfile();
                        new RemoveOldImagesInBackground(ImagesActivity.this).execute(profile);
                    }
                });

                Button cancelButton = customDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });

            }
        });

        customDialog.show();

        // Set width to dialog .
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Outcome handler for deleting old images, using the same codes and reactions as
     * onDiscardedDeleted.
     */
    public void onOldDeleted(String result) {
        hideProgressDialog();

        switch (result) {
            case "0":
                Utils.showAlert(getString(R.string.images_action_delete_exists), this);
                imagesFragment.onImageDataChangeEvent();
                updateMenuTitlesAndVisibility();
                setResult(RESULT_OK);
                break;
            case "1":
                Utils.showAlert(getString(R.string.images_action_delete_no_exists), this);
                break;
            default:
                Utils.showAlert(getString(R.string.generic_error), this);
                break;
        }
    }

    public void showImageActivity(Image image) {
        // Images with a null or empty path are ignored, and no detail screen opens for them.
        if (image != null && image.getPath() != null && !image.getPath().isEmpty()){
            // ImageDetailActivity receives no extras, so the chosen image is passed through the
            // DataModel singleton and must be set before the start.
            DataModel.getInstance().setCurrentImage(image);

            Intent intent = new Intent().setClass(this, ImageDetailActivity.class);
            startActivity(intent);
            // Marks the pause this causes as internal, so returning from the detail screen neither
            // refreshes states nor has listeners switched off.
            openingActivity = true;
        }
    }

    /**
     * Main utils:
     * ***************************
     *
     */

    private void hideKeyboard(EditText editText) {
        // Get the input method manager.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hide keyboard.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void updateMenuTitlesAndVisibility() {
    }

    /**
     * The dialog title is always the processing string, and the argument becomes the body text. It
     * cannot be cancelled, so it stays until a task callback calls hideProgressDialog.
     */
    private void showProgressDialog(String title) {
        // Progress Dialog.
        AlertDialog.Builder processingDialogBuilder = new AlertDialog.Builder(this);
        processingDialogBuilder.setTitle(getString(R.string.processing));

        // Configure View.
        View processingDialogContentView = View.inflate(this, R.layout.dialog_processing, null);

        TextView titleView = (TextView) processingDialogContentView.findViewById(R.id.DialogProcessingTitleTextView);
        titleView.setText(title);

        processingDialogBuilder.setView(processingDialogContentView);

        // Cannot be cancelled.
        processingDialogBuilder.setCancelable(false);

        // Replaces any earlier reference, so hideProgressDialog only dismisses the most recent
        // progress dialog.
        processingDialog = processingDialogBuilder.create();

        // Show progress dialog.
        processingDialog.show();
    }

    private void hideProgressDialog() {
        // Returns early once the activity is finishing, so a late task callback does not try to
        // dismiss a dialog on a window that is being torn down.
        if (isFinishing())
            return;

        // Hide progress dialog.
        if (processingDialog != null && processingDialog.isShowing()) {
            // Dismissed only while it is showing; a callback that arrives with no dialog showing
            // does nothing here.
            processingDialog.dismiss();
        }
    }
}
