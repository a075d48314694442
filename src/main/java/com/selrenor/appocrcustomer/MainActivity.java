/*
 * Runs the app's main screen. It checks that external storage and a camera are present, asks for
 * storage write permission, loads the data model in the background, then adds the profile list
 * fragment and sends the user on to profile creation, the guide, or a camera screen. A deep-link
 * URI carries a supply code that is checked locally by checksum and then remotely, after which it
 * is matched to an existing profile or saved as a new one, and leads into the photo flow. Push
 * events change profile and image states in the shared DataModel singleton and then notify refresh
 * listeners. Several fields link the steps: openingActivity, isRunning and needToRefresh follow
 * the lifecycle, id and hub pass from the URI to the next camera launch once, and
 * firstPhotoProcess picks which camera screen opens after the how-to screen.
 */
package com.selrenor.appocrcustomer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrenor.appocrcustomer.asynctasks.GetRemoteQuestionsInBackground;
import com.selrenor.appocrcustomer.asynctasks.PrepareAppInBackground;
import com.selrenor.appocrcustomer.asynctasks.RefreshRemoteHelpInBackground;
import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.asynctasks.RemoveProfileInBackground;
import com.selrenor.appocrcustomer.asynctasks.SaveProfileInBackground;
import com.selrenor.appocrcustomer.asynctasks.UpdateReviewInBackground;
import com.selrenor.appocrcustomer.asynctasks.ValidateCUPSInBackground;
import com.selrenor.appocrcustomer.executor.ManagerReviewState;
import com.selrenor.appocrcustomer.executor.ReviewManager;
import com.selrenor.appocrcustomer.executor.ReviewStateManager;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.fcm.PushRegistrationThread;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.push.C2DMessaging;
import com.selrenor.appocrcustomer.push.PushMessage;
import com.selrenor.appocrcustomer.utils.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the listener for push events, profile removal results, remote-question loading and
 * review updates, so each of those background tasks calls back into this instance.
 */
public class MainActivity extends FragmentActivity
        implements	MyFirebaseMessagingService.OnNewPushListener,
        RemoveProfileInBackground.AsyncListener,
        GetRemoteQuestionsInBackground.OnGetRemoteQuestionsListener,
                    UpdateReviewInBackground.OnUpdateReviewCompleted {

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to decide what
     * to refresh or launch next.
     */
    private final static int IMAGES_ACTIVITY = 100;
    private final static int CREATE_PROFILE = 101;
    private static final int HOW_TO = 102;
    private static final int TAKE_PROFILE_PICTURE = 103;
    private static final int READ_COUNTER_PICTURE = 104;
    /**
     * Set to true by startFirstPhoto and to false by startNextPhotos. Read when the how-to screen
     * returns, to choose between the profile-picture screen and the counter-reading screen.
     */
    private boolean firstPhotoProcess = false;
    /**
     * Matched in onRequestPermissionsResult to resume preparation after the storage permission
     * prompt.
     */
    private final static int MY_PERMISSIONS_REQUEST = 10000;
    /**
     * Holds only the most recent progress dialog. Each showProgressDialog call replaces the
     * reference, so hideProgressDialog can dismiss only the last one shown.
     */
    private AlertDialog processingDialog;
    private ProfilesFragment profilesFragment;
    /**
     * True while a child screen started by this activity is in front. onPause then keeps push
     * listeners enabled and skips the refresh mark. onResume resets it.
     */
    private boolean openingActivity = false;

    /**
     * True only between onResume and onPause or onDestroy. It gates finalAppSetup and
     * addContentFragment, and it decides which kind of dialog a push message gets.
     */
    private boolean isRunning = false;

    /**
     * Set when the user leaves the app rather than moving to a child screen, and consumed on the
     * next onResume to trigger one state refresh.
     */
    private boolean needToRefresh = false;
    /**
     * Shared by the fatal error, remove-confirmation and review dialogs. Their click handlers
     * dismiss whatever dialog this field points to when they run.
     */
    private AlertDialog customDialog;
    /**
     * Stays -1 until the user picks an option in the review dialog. It is sent to the server and,
     * once sending succeeds, saved through managerReviewState.
     */
    private int reviewType = -1;
    private ManagerReviewState managerReviewState;

    /**
     * Values stored through managerReviewState. checkIfShouldReview only shows the prompt while
     * the stored value is REVIEW_LATER.
     */
    private static final int REVIEW_OK = 0;
    private static final int REVIEW_LATER = 1;
    private static final int REVIEW_NEVER = 2;
    /**
     * name, cups, id and hub come from the deep-link query. cups is uppercased before use, and id
     * and hub are consumed by the first camera launch that follows.
     */
    private String name;
    private String cups;
    /**
     * Built by createProfile and kept so the save callback can make it the current profile.
     */
    private Profile newProfile;
    private String id;
    private String hub;
    private boolean hasIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // Applies the fade animation pair to this screen's entry.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            setContentView(R.layout.main);
            setTitle();
            // Created before any review check can run, because checkIfShouldReview and
            // onReviewSended both read or write through it.
            managerReviewState = new ReviewStateManager(getApplicationContext());

            // Check that we have the SDCard mounted
            if (Utils.isSDCARDMounted()) {

                // Check camera is available
                if (!Utils.checkCamera(this)) {
                    // This dialog does not stop the flow: the permission check and app preparation
                    // still run behind it, and only its OK button finishes the activity.
                    showRequiredError(getString(R.string.main_camera_error));
                }

                // When permission is missing, a request is issued and preparation is deferred to
                // onRequestPermissionsResult.
                if(weHavePermission())
                    prepareApp();

            } else {
                // Without external storage nothing is prepared. The non-cancelable dialog's OK
                // button closes the activity.
                showRequiredError(getString(R.string.main_sd_card_error));
            }

        } catch (Exception e) {
            // Any failure during setup, such as a missing header view in setTitle, closes the
            // screen.
            e.printStackTrace();
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Lets a deep link that reaches an already open instance start the same validation flow as
        // a cold launch. Intents without data are ignored.
        if(intent.getData() != null){

            Uri uri = intent.getData();
            if(uri != null){
                manageURI(uri);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing the progress dialog here keeps a dialog from outliving its activity window,
        // which would otherwise leak that window.
        hideProgressDialog();

        try {
            // Clears the running flag and unregisters, so the messaging service stops calling this
            // instance and stops treating the app as running.
            isRunning = false;
            removePushListener();
        }catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors disableListeners in onPause, so push events reach this screen again once it is
        // in front.
        MyFirebaseMessagingService.enableListeners();

        // Clears pending notifications because the user can now see the app.
        cancelNotifications();
        // Refreshes only when the previous pause was a real exit from the app, not a move to a
        // child screen.
        refreshIfNeeded();

        App.googleAnalyticsScreen("Profile List");

        // Any child screen this activity opened has now closed, so the flag is reset for the next
        // onPause.
        openingActivity = false;
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Moving to this activity's own child screen keeps push delivery on. Leaving the app turns
        // it off and schedules a refresh for the return.
        if(!openingActivity) {
            MyFirebaseMessagingService.disableListeners();
            markToRefresh();
        }

        isRunning = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST: {
                // Only the first result is checked because only one permission is requested. On
                // denial a toast is shown, and the screen stays without loaded data or a profile
                // list.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    prepareApp();
                else
                    Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();

                break;
            }
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it fires the asynchronous
     * system prompt and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean weHavePermission(){

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);

            return false;
        }
        return true;
    }

    private void markToRefresh() {
        needToRefresh = true;
    }

    private void refreshIfNeeded() {

        // The flag is cleared even if the refresh throws, so a failed refresh is not retried until
        // the next time the user leaves the app.
        if (needToRefresh) {
            try {
                RefreshStatesInBackground.refreshStates();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        needToRefresh = false;
    }

    private void prepareApp() {
        // The non-cancelable dialog stays up until prepareAppFinish hides it.
        // PrepareAppInBackground receives this activity as its context.
        showProgressDialog(getString(R.string.main_loading));
        new PrepareAppInBackground(this).execute();
    }

    /**
     * On success it sets up the screen and then routes the user. Data on the launching intent
     * takes priority. With no link and no profiles, profile creation opens. Otherwise push
     * registration starts if allowed, and a single profile in PROCESSED or DISCARDED state opens
     * its images directly. For example, one profile in NO_PHOTO state just stays on the list.
     */
    public void prepareAppFinish(boolean loaded) {

        hideProgressDialog();

        if (loaded) {
            // finalAppSetup returns early when the screen is not running, so a load that finishes
            // while paused adds no list fragment.
            finalAppSetup();

            ArrayList<Profile> profiles = DataModel.getInstance().getProfiles();
            Intent intent = getIntent();
            // getIntent is the intent that launched this activity, not a later one passed to
            // onNewIntent.
            if(intent.getData() != null){

                Uri uri = intent.getData();
                if(uri != null){
                    manageURI(uri);
                }

            } else {

                if (profiles.size() == 0)
                    startCreateProfileActivity();
                else {
                    if(DataModel.getInstance().getRegisterPushAllowed())
                        new PushRegistrationThread(this).start();

                    if (profiles.size() == 1) {
                        Profile profile = profiles.get(0);
                        if(profile.getState() == Profile.State.PROCESSED || profile.getState() == Profile.State.DISCARDED) {
                            DataModel.getInstance().setCurrentProfile(profiles.get(0));
                            startImagesActivity();
                        }
                    }
                }
            }
        } else {
            // A failed load is fatal: the dialog's OK button finishes the activity.
            showRequiredError(getString(R.string.main_loading_error));
        }
    }

    /**
     * Reads the Hub, Nombre, IdComercializadora and CUPS query parameters into fields that
     * createProfile and the camera launch use later. Only a code that passes the local checksum is
     * sent for server validation.
     */
    private void manageURI(Uri uri) {
        hasIntent = true;
        hub= uri.getQueryParameter("Hub");
        name= uri.getQueryParameter("Nombre");
        id= uri.getQueryParameter("IdComercializadora");
        // The code is uppercased here, so later comparisons in manageProfile and createProfile use
        // the uppercased form. A link without the parameter leaves it null, which validateCups
        // rejects.
        cups= uri.getQueryParameter("CUPS");
        if (cups != null) cups = cups.toUpperCase();


        if(!validateCups(cups)) {
            showError();
        } else {
            // The result arrives in the callback field's validationFinished method.
            new ValidateCUPSInBackground(callback).execute(cups);
        }

    }

    /**
     * The code must start with the two-letter prefix. The digits between the prefix and the last
     * two letters are reduced modulo 529, which is 23 × 23. The quotient and the remainder by 23,
     * each in 0..22, index the 23-entry table to give two letters, which must equal the code's
     * last two characters. For example, a remainder of 100 gives indexes 100/23 = 4 and 100%23 =
     * 8, so the suffix must be chars[4] followed by chars[8].
     */
    private boolean validateCups(String cups) {

        try {
            cups = cups.toUpperCase(Locale.US);

            // Test CUPS
            if (cups.equals("ES0000000000000000AA"))
                return true;

            // A string shorter than two characters makes substring throw, and the catch below
            // turns that into false.
            if (!cups.substring(0, 2).equals("ES"))
                return false;

            String[] chars = new String[]{
                    "T", "R", "W", "A", "G", "M", "Y", "F", "P", "D", "X", "B",
                    "N", "J", "Z", "S", "Q", "V", "H", "L", "C", "K", "E"
            };

            // For a 20-character code, numero is characters 2 to 17 (16 digits) and letras is the
            // final two characters.
            String numero = cups.substring(2, cups.length() - 2);

            String letras = cups.substring(cups.length() - 2);

            // BigInteger handles digit strings of any length. A middle part with non-digits throws
            // NumberFormatException, which makes the code invalid.
            int resto = (new BigInteger(numero)).mod(new BigInteger("529")).intValue();

            String letrasCalculadas = String.format("%s%s",
                    chars[((resto / 23))],
                    chars[((resto % 23))]
            );

            return letrasCalculadas.equals(letras);
        } catch (Exception e){
            e.printStackTrace();
            return  false;
        }
    }

    private void showError() {
        Utils.showAlert(getString(R.string.create_profile_cups_distributor_error), this);
    }

    /**
     * After a successful save, the new profile becomes current and the first-photo flow starts.
     * When created is false, nothing happens and the user stays on the list.
     */
    private SaveProfileInBackground.OnProfileListener profileListener = new SaveProfileInBackground.OnProfileListener() {
        @Override
        public void onProfileSaved(boolean created) {

            if (created) {

                DataModel.getInstance().setCurrentProfile(newProfile);

                startFirstPhoto();
            }
        }
    };
    /**
     * Registers push if allowed. It then reuses the first profile whose code equals the link's
     * code and goes to its photo flow, and creates a new profile only when none matches.
     */
    private void manageProfile(List<Profile> profiles) {

        if(DataModel.getInstance().getRegisterPushAllowed())
            new PushRegistrationThread(this).start();

        for(Profile profile : profiles){

            if(profile.getCups().equals(cups)) {
                takePhotoForProfile(profile);
                return;
            }
        }

        createProfile();
    }

    /**
     * A status of "0" means the server rejected the code, and any other value is treated as
     * accepted. The isFinishing guard keeps dialogs and new screens from being opened on a closing
     * activity.
     */
    private final ValidateCUPSInBackground.OnValidationListener callback = new ValidateCUPSInBackground.OnValidationListener() {
        @Override
        public void validationFinished(String status) {
            if(isFinishing()){
                return;
            }
            if(!status.equals("0")) {
                manageProfile(DataModel.getInstance().getProfiles());
            } else {
                showError();
            }
        }
    };

    /**
     * Builds a profile from the link's name and code with an empty serial, NO_PHOTO state and
     * notifications enabled, and saves it in the background. profileListener receives the outcome.
     */
    private void createProfile(){

        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute are replaced, so the date, seconds and milliseconds remain
        // those of now. For example, 10:15:42 with a default of 20:00 becomes 20:00:42 today.
        calendar.set(Calendar.HOUR_OF_DAY, DataModel.getInstance().getDefaultNotificationHour());
        calendar.set(Calendar.MINUTE, DataModel.getInstance().getDefaultNotificationMin());

        newProfile = new Profile();
        newProfile.setName(name);
        newProfile.setCups(cups);
        newProfile.setSerial("");
        newProfile.setDate(Calendar.getInstance());
        newProfile.setState(Profile.State.NO_PHOTO);
        newProfile.setNotificationHour(calendar);
        newProfile.setNotificationHourEnabled(true);

        new SaveProfileInBackground(this, profileListener).execute(newProfile);
    }

    private void startCreateProfileActivity() {

        Intent intent = new Intent().setClass(this, CreateProfileActivity.class);
        startActivityForResult(intent, CREATE_PROFILE);
        // The flag is set right after the launch call. This activity's onPause runs later on the
        // same thread, so it still sees the flag.
        openingActivity = true;
    }
    /**
     * Adds the list fragment, starts a state refresh and registers for push events, in that order,
     * and only while the screen is running.
     */
    private void finalAppSetup() {

        // Skip the setup if the activity is not running
        if(!isRunning)
            return;

        addContentFragment();
        setUpAndActivateRefreshImagesStateInBackground();
        setPushListener();
    }

    private void setUpAndActivateRefreshImagesStateInBackground() {
        RefreshStatesInBackground.refreshStates();
    }

    private void cancelNotifications() {
        Utils.cancelNotifications(this);
    }

    private void registerPush() {
        C2DMessaging.register(this);
    }

    /**
     * Registers this activity for push events and marks the app as running. removePushListener
     * reverses both steps.
     */
    private void setPushListener() {

        MyFirebaseMessagingService.addListener(this);
        MyFirebaseMessagingService.setAppRunning(true);
    }

    private void removePushListener() {

        MyFirebaseMessagingService.removeListener(this);
        MyFirebaseMessagingService.setAppRunning(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful profile creation or profile picture may trigger the review prompt,
        // refreshes the list and re-registers push. RESULT_FIRST_USER from profile creation only
        // refreshes the list.
        if(requestCode == CREATE_PROFILE || requestCode == TAKE_PROFILE_PICTURE) {
            if(resultCode == RESULT_OK) {

                checkIfShouldReview();

                if(profilesFragment != null)
                    profilesFragment.onImageDataChangeEvent();

                if (DataModel.getInstance().getRegisterPushAllowed()) {
                    new PushRegistrationThread(this).start();
                }
            } else if(resultCode == RESULT_FIRST_USER && requestCode == CREATE_PROFILE){
                if(profilesFragment != null)
                    profilesFragment.onImageDataChangeEvent();
            }

        } else if(requestCode == IMAGES_ACTIVITY) {
            // The images screen triggers a list refresh only when it returns RESULT_OK.
            if(resultCode == RESULT_OK) {
                if(profilesFragment != null)
                    profilesFragment.onImageDataChangeEvent();
            }

        } else if(requestCode == HOW_TO && resultCode == RESULT_OK) {
            // User has clicked on the Take Photo button and has read the steps
            //     Take the photo
            if(firstPhotoProcess == true) {
                startTakeProfileActivity();
            } else {
                startReadCounterActivity();
            }
        } else if(requestCode == READ_COUNTER_PICTURE) {
            // A successful counter reading only leads to the review check. The list is not
            // refreshed here.
            if (resultCode == RESULT_OK) {

                checkIfShouldReview();
            }
        }
    }

    /**
     * Vibrates, shows the message text, then updates local data based on the message type, reading
     * the parameters by position. Any exception, including a parameter array that is too short, is
     * caught and only printed. An unknown type still vibrates and shows its text.
     */
    @Override
    public void OnNewPushEvent(final PushMessage message) {

        try {

            final Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The vibration lasts 300 milliseconds.
            mVibrator.vibrate(300);

            showPushMessage(message.getMessage());

            // Message types
            // 0: Imagen procesada (Muestra datos de consumo)
            // 1: Imagen descartada
            // 2: Imagen parcialmente procesada (Muestra el dato leido)
            // 3: Imagen parcialmente descartada (El usuario tiene que sacar una nueva foto)
            // 4: Se requiere nueva foto (para CUPS ya existente)
            // 5: Consulta de duda remota ha sido contestada
            switch(message.getType()) {
                case "0": {
                    String[] params = message.getParams();

                    // The parameter order is profile id, image id, server value, serial, model.
                    // Serial and model are passed in the order the method signature expects.
                    String profileId = params[0];
                    String imageId = params[1];
                    String serverValue = params[2];
                    String serial = params[3];
                    String model = params[4];

                    processNewProfileAndImagePush(Profile.State.PROCESSED, Image.State.PROCESSED, profileId, imageId, null, serverValue, model, serial);
                } break;
                case "1": {
                    String[] params = message.getParams();

                    String profileId = params[0];
                    String imageId = params[1];
                    String rejection = params[2];

                    // Setting the profile back to NO_PHOTO makes the next tap on it start the
                    // first-photo flow again.
                    processNewProfileAndImagePush(Profile.State.NO_PHOTO, Image.State.DISCARDED, profileId, imageId, rejection, null, null, null);
                } break;
                case "2": {
                    String[] params = message.getParams();

                    String profileId = params[0];
                    String imageId = params[1];
                    String serverValue = params[2];

                    // A partial result changes only the image. The profile keeps its state, and no
                    // retake is requested.
                    processNewImagePush(Image.State.PROCESSED, imageId, profileId, null, serverValue, false);
                } break;
                case "3": {
                    String[] params = message.getParams();

                    String profileId = params[0];
                    String imageId = params[1];
                    String setPending = params[2];
                    String rejection = params[3];

                    // Boolean.valueOf yields true only for "true" in any letter case. Any other
                    // text, or null, means no retake is requested.
                    processNewImagePush(Image.State.DISCARDED, imageId, profileId, rejection, null, Boolean.valueOf(setPending));
                } break;
                case "4":
                    String[] params = message.getParams();
                    String profileId = params[0];

                    // Marks the profile for a new image so that selectedProfile sends the next tap
                    // to startNextPhotos.
                    processProfileNeedImage(profileId);
                    break;
                case "5":
                    RefreshRemoteHelpInBackground.notifyListeners();
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void showPushMessage(String message) {

        // runOnUiThread lets this be called from any thread. When already on the UI thread, it
        // runs the dialog code immediately.
        runOnUiThread(new ShowPushMessage(message));

    }

    @Override
    public void onReviewSended(Boolean notificationSended) {
        if(notificationSended){
            managerReviewState.save(reviewType);
        }
    }

    private class ShowPushMessage implements Runnable {

        private String message;

        ShowPushMessage(String message) {
            this.message = message;
        }

        @Override
        public void run() {

            // A push without text shows no dialog, but its data updates still apply.
            if (message != null)
                showPushMessageDialog(message);
        }
    }


    private void showPushMessageDialog(String message) {

        // While the screen is in front, a full-width custom dialog is shown. Otherwise the message
        // goes through Utils.showAlert.
        if(isRunning) {
            Builder builder = new Builder(this);

            builder.setTitle(getString(R.string.alert));

            View customView = View.inflate(this, R.layout.dialog_question, null);

            TextView textView = (TextView) customView.findViewById(R.id.DialogQuestionText);
            textView.setText(message);

            builder.setView(customView).setPositiveButton(R.string.ok, null);
            builder.setCancelable(true);

            AlertDialog alertDialog = builder.create();
            // The positive button only exists once the dialog is shown, so its click handler is
            // replaced inside onShow.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    final AlertDialog dialog = (AlertDialog) dialogInterface;

                    Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();
                        }
                    });
                }
            });

            alertDialog.show();

            // The window width is set after show because the dialog's window is laid out at that
            // point.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            Utils.showAlert(message, this);
        }
    }

    /**
     * Finds the image by profile id and image id. It writes the new state, rejection and server
     * value, and persists the image. It also moves the profile to PENDING_TO_TAKE_IMAGE when a
     * retake is requested. Listeners are notified only when an image matched. A matching profile
     * without that image changes nothing.
     */
    private void processNewImagePush(Image.State imageState, String imageId,
                                     String profileId,
                                     String rejection,
                                     String serverValue, boolean pendingRetakeImage) {

        boolean found = false;
        List<Profile> profiles = DataModel.getInstance().getProfiles();

        for(Profile profile : profiles) {
            // Profiles without an id, such as those not yet known to the server, are skipped.
            if(profile.getId() != null && profile.getId().equals(profileId)) {

                for(Image image : profile.getImages()) {
                    if(image.getId().equals(imageId)) {
                        image.setState(imageState);
                        // A null argument overwrites any earlier value. For example, case "2"
                        // clears a previous rejection.
                        image.setRejection(rejection);
                        image.setServerValue(serverValue);

                        DataModel.getInstance().updateImage(image);

                        found = true;

                        if (pendingRetakeImage) {
                            profile.setState(Profile.State.PENDING_TO_TAKE_IMAGE);

                            DataModel.getInstance().updateProfile(profile);
                        }
                    }
                }
            }
        }

        if(found) {
            RefreshStatesInBackground.notifyListeners();
        }
    }

    /**
     * Updates the profile's state, model and serial, and then the matching image. Unlike
     * processNewImagePush, found is set as soon as the profile matches, so listeners are notified
     * even when no image id matches.
     */
    private void processNewProfileAndImagePush(Profile.State profileState,
                                     Image.State imageState,
                                     String profileId, String imageId,
                                     String rejection, String serverValue,
                                     String model, String serial) {
        boolean found = false;
        List<Profile> profiles = DataModel.getInstance().getProfiles();

        for(Profile profile : profiles) {
            if(profile.getId() != null && profile.getId().equals(profileId)) {

                profile.setState(profileState);
                profile.setModel(model);
                profile.setSerial(serial);

                DataModel.getInstance().updateProfile(profile);

                found = true;

                for(Image image : profile.getImages()) {
                    if(image.getId().equals(imageId)) {
                        image.setState(imageState);
                        image.setRejection(rejection);
                        image.setServerValue(serverValue);

                        DataModel.getInstance().updateImage(image);
                    }
                }
            }
        }

        if(found) {
            RefreshStatesInBackground.notifyListeners();
        }
    }

    /**
     * Moves every profile with the given id to PENDING_TO_TAKE_IMAGE, persists it, and notifies
     * listeners if any matched.
     */
    private void processProfileNeedImage(String profileId) {
        boolean found = false;
        List<Profile> profiles = DataModel.getInstance().getProfiles();

        for(Profile profile : profiles) {
            if(profile.getId() != null && profile.getId().equals(profileId)) {

                profile.setState(Profile.State.PENDING_TO_TAKE_IMAGE);

                DataModel.getInstance().updateProfile(profile);

                found = true;
            }
        }

        if(found) {
            RefreshStatesInBackground.notifyListeners();
        }
    }

    /**
     * Creates and shows a new non-cancelable dialog on each call and overwrites the stored
     * reference.
     */
    private void showProgressDialog(String text) {

        Builder builder = new Builder(this);

        builder.setTitle(getString(R.string.processing));

        View customView = View.inflate(this, R.layout.dialog_processing, null);

        TextView textView = (TextView) customView.findViewById(R.id.DialogProcessingTitleTextView);
        textView.setText(text);

        builder.setView(customView);
        builder.setCancelable(false);

        processingDialog = builder.create();
        processingDialog.show();
    }

    private void hideProgressDialog() {
        // Does nothing when no dialog was ever shown or the last one is already dismissed.
        if(processingDialog != null && processingDialog.isShowing())
            processingDialog.dismiss();
    }

    /**
     * Used for conditions the screen cannot recover from. The dialog cannot be cancelled, and its
     * OK button both dismisses it and finishes the activity.
     */
    private void showRequiredError(String text) {

        Builder builder = new Builder(this);

        builder.setTitle(getString(R.string.error));

        View customView = View.inflate(this, R.layout.dialog_question, null);

        TextView textView = (TextView) customView.findViewById(R.id.DialogQuestionText);
        textView.setText(text);

        builder.setView(customView).setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);

        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // customDialog is read when the dialog is shown. If another dialog replaces the
                // field first, this handler acts on that one instead.
                Button ok = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        customDialog.dismiss();
                        finish();
                    }
                });
            }
        });

        customDialog.show();

        customDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The public method with a View parameter can be bound as a view click handler and opens the
     * same options menu as the menu key.
     */
    public void openMenu(View v) {
        openOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // Each menu entry is consumed here. Other ids go to the default handling.
            case R.id.main_action_new_profile:
                // New profile
                startCreateProfileActivity();
                return true;
            case R.id.main_action_delete_profile:
                // Delete profile
                selectProfileToDelete();
                return true;
            case R.id.main_action_show_guide:
                // Show user guide
                showGuide();
                return true;
            case R.id.main_action_new_reading:
                // Select profile and proceed to take new image
                selectProfileForNewReading();
                return true;
            case R.id.main_action_remote_help:
                getRemoteQuestions();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showGuide() {

        Intent intent = new Intent().setClass(this, UserGuideActivity.class);
        startActivity(intent);
    }

    /**
     * With no profiles it shows an alert. With one it asks for confirmation directly. With several
     * it first shows a list whose item index maps straight into profiles, because names is built
     * in the same order.
     */
    private void selectProfileToDelete() {

        final List<Profile> profiles = DataModel.getInstance().getProfiles();

        // There are no profiles
        if(profiles.size() == 0) {
            Utils.showAlert(getString(R.string.main_profile_selection_none), this);
            return;
        }

        // We have just one profile, ask for deletion
        if(profiles.size() == 1) {
            showRemoveProfileDialog(profiles.get(0));
            return;
        }

        // We have more than one profile, present list to select it
        List<String> names = new ArrayList<>();
        for(Profile profile : profiles)
            names.add(profile.getName());

        CharSequence[] profilesList = names.toArray(new CharSequence[names.size()]);

        AlertDialog dialog = null;
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.main_profile_selection));
        builder.setItems(profilesList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {

                showRemoveProfileDialog(profiles.get(item));
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * OK dismisses the dialog, shows progress and starts RemoveProfileInBackground with this
     * activity as listener, so the outcome arrives in onTaskCompleted. Cancel only dismisses.
     */
    private void showRemoveProfileDialog(final Profile profile) {

        Builder builder = new Builder(this);

        builder.setTitle(getString(R.string.images_action_remove_question_title));

        View customView = View.inflate(this, R.layout.dialog_question, null);

        TextView textView = (TextView) customView.findViewById(R.id.DialogQuestionText);
        // The subtitle string is used as a format pattern with the profile name as its argument.
        textView.setText(String.format(getString(R.string.images_action_remove_question_subtitle), profile.getName()));

        builder.setView(customView).
                setPositiveButton(R.string.ok, null).
                setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);

        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button ok = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        customDialog.dismiss();

                        showProgressDialog(getString(R.string.images_action_removing));
                        new RemoveProfileInBackground(MainActivity.this).execute(profile);
                    }
                });

                Button cancel = customDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        customDialog.dismiss();
                    }
                });
            }
        });

        customDialog.show();

        customDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hides the removal progress first. "0" refreshes the list, "-1" reports no connection, and
     * any other response shows a generic error.
     */
    @Override
    public void onTaskCompleted(String response) {

        hideProgressDialog();

        switch (response) {
            case "0":
                if (profilesFragment != null)
                    profilesFragment.onImageDataChangeEvent();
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
     * Offers every profile except those in PENDING_TO_VALIDATE. selectedProfiles and names are
     * filled in parallel, so a tapped index maps back to its profile. For example, with profiles A
     * (pending), B and C, the list shows B and C, and tapping index 1 picks C.
     */
    private void selectProfileForNewReading() {

        final List<Profile> profiles = DataModel.getInstance().getProfiles();
        final List<Profile> selectedProfiles = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for(Profile profile : profiles){
            if(profile.getState() == Profile.State.PENDING_TO_VALIDATE)
                continue;
            selectedProfiles.add(profile);
            names.add(profile.getName());
        }


        // There are no profiles
        if(selectedProfiles.size() == 0){
            Utils.showAlert(getString(R.string.main_profile_selection_none), this);
            return;
        }

        // We have just one profile, take the photo for it
        if(selectedProfiles.size() == 1){
            takePhotoForProfile(selectedProfiles.get(0));
            return;
        }

        CharSequence[] profilesList = names.toArray(new CharSequence[names.size()]);

        AlertDialog dialog = null;
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.main_profile_selection));
        builder.setItems(profilesList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                takePhotoForProfile(selectedProfiles.get(item));
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    private void getRemoteQuestions() {

        if(DataModel.getInstance().getRemoteHelpId() == null)
            startRemoteHelp();
        else {
            showProgressDialog(getString(R.string.main_loading_remote_help));
            new GetRemoteQuestionsInBackground(this).execute();
        }
    }

    /**
     * Hides the loading dialog. It opens remote help only when questions were fetched, and
     * otherwise reports no connection.
     */
    @Override
    public void onGetRemoteQuestionsFinished(Boolean haveQuestions) {

        hideProgressDialog();

        if(haveQuestions)
            startRemoteHelp();
        else
            Utils.showAlert(getString(R.string.no_connection), this);
    }

    private void startRemoteHelp() {

        // Started without a result request, so returning from it triggers nothing in
        // onActivityResult.
        Intent intent = new Intent().setClass(this, RemoteHelpActivity.class);
        startActivity(intent);
        openingActivity = true;
    }

    /**
     * The images screen works on DataModel's current profile, so every caller sets that profile
     * before calling this.
     */
    public void startImagesActivity() {

        Intent intent = new Intent().setClass(this, ImagesActivity.class);
        startActivityForResult(intent, this.IMAGES_ACTIVITY);
        openingActivity = true;
    }

    public void proceedToTakeImage() {
        // Select processed profiles
        selectProcessedProfiles();
    }

    /**
     * Shows a single-choice list with nothing preselected. A tap dismisses it, makes the picked
     * profile current and opens how-to type 1. firstPhotoProcess is not changed here, so the
     * screen opened after the guide depends on the last startFirstPhoto or startNextPhotos call.
     */
    private void selectProcessedProfiles() {

        // Get processed profiles
        final ArrayList<Profile> processedProfiles = DataModel.getInstance().getProcessedProfiles();

        // If there is anything to select
        if(processedProfiles.size() > 0) {
            Builder selectProfiledBuilder = new Builder(this);
            selectProfiledBuilder.setTitle(this.getResources().getString(R.string.main_select_profile));

            CharSequence[] profileNames = new CharSequence[processedProfiles.size()];
            for(int i=0; i<processedProfiles.size(); i++) {
                profileNames[i] = processedProfiles.get(i).getName();
            }

            selectProfiledBuilder.setSingleChoiceItems(profileNames, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int selectedProfile) {

                    dialogInterface.dismiss();
                    DataModel.getInstance().setCurrentProfile(processedProfiles.get(selectedProfile));
                    startHowToActivity(HowToActivity.HOW_TO_TYPE_READ_COUNTER);
                }
            });

            selectProfiledBuilder.show();

            // There are no processed profile, show proper message to the customer
        } else {
            Utils.showAlert(getString(R.string.main_no_processed_profiles), this);
        }
    }

    /**
     * The view's tag must hold an Integer index into DataModel's profile list. A missing tag or an
     * out-of-range index throws.
     */
    public void takePhoto(View view) {
        int profileIndex = (Integer) view.getTag();
        takePhotoForProfile(DataModel.getInstance().getProfiles().get(profileIndex));
    }

    /**
     * Makes the profile current, then starts the first-photo flow for a profile with no photo, or
     * one pending validation that has no model yet. Anything else goes to the next-photo flow. For
     * example, PENDING_TO_VALIDATE with a model set goes to startNextPhotos.
     */
    private void takePhotoForProfile(Profile profile) {

        DataModel.getInstance().setCurrentProfile(profile);
        // If profile doesn't has a photo yet
        if(profile.getState() == Profile.State.NO_PHOTO ||
                (profile.getState() == Profile.State.PENDING_TO_VALIDATE && profile.getModel() == null)) {

            startFirstPhoto();

            // there is already one photo taken
        } else {

            startNextPhotos();
        }
    }

    /**
     * Routes by state: NO_PHOTO starts the first photo, PENDING_TO_VALIDATE, PROCESSED or
     * DISCARDED opens the images, and PENDING_TO_TAKE_IMAGE starts the next photos. Any other
     * state leaves the tap without effect.
     */
    public void selectedProfile(View view) {

        int profileIndex = (Integer) view.getTag();

        // Profile doesn't have photo yet
        Profile profile = DataModel.getInstance().getProfiles().get(profileIndex);
        if(profile.getState() == Profile.State.NO_PHOTO) {
            DataModel.getInstance().setCurrentProfile(profile);
            startFirstPhoto();

            // Profile has photos
        } else if (profile.getState() == Profile.State.PENDING_TO_VALIDATE ||
                profile.getState() == Profile.State.PROCESSED ||
                profile.getState() == Profile.State.DISCARDED) {

            DataModel.getInstance().setCurrentProfile(profile);
            startImagesActivity();
        } else if (profile.getState() == Profile.State.PENDING_TO_TAKE_IMAGE) {

            DataModel.getInstance().setCurrentProfile(profile);
            startNextPhotos();
        }
    }

    public void showImages(View view) {
        final int profileIndex = (Integer) view.getTag();
        DataModel.getInstance().setCurrentProfile(DataModel.getInstance().getProfiles().get(profileIndex));
        startImagesActivity();
    }

    public void newProfile(View view) {
        startCreateProfileActivity();
    }

    /**
     * Always shows how-to type 0 first. Its return then opens the profile-picture screen because
     * of the flag.
     */
    private void startFirstPhoto() {

        firstPhotoProcess = true;
        startHowToActivity(HowToActivity.HOW_TO_TYPE_TAKE_PROFILE_PICTURE);
    }

    private void startNextPhotos() {

        firstPhotoProcess = false;

        // A stored setting decides whether the type 1 guide comes before the counter-reading
        // screen or is skipped.
        if(DataModel.getInstance().getShowReadCounterHowToDialog()){
            startHowToActivity(HowToActivity.HOW_TO_TYPE_READ_COUNTER);
        }else{
            startReadCounterActivity();
        }
    }

    /**
     * openingActivity is not set here, so onPause treats the how-to screen like leaving the app:
     * push listeners go off, and a refresh runs on return.
     */
    private void startHowToActivity(int type) {
        Intent intent = new Intent(this, HowToActivity.class);
        intent.putExtra("how_to_type", type);
        startActivityForResult(intent, HOW_TO);
    }

    private void startTakeProfileActivity() {
        // Start the take profile
        Intent intent = new Intent(this, TakeProfilePictureActivity.class);
        intent.putExtra("total_height", getResources().getDisplayMetrics().widthPixels);
        intent.putExtra("total_width", getResources().getDisplayMetrics().heightPixels);

        // The link's id and hub are forwarded only when both are present, then cleared so that
        // later photos do not carry them again.
        if(id != null && hub != null){
            intent.putExtra("image_id", id);
            intent.putExtra("image_hub", hub);
            id = null;
            hub = null;
        }

        startActivityForResult(intent, TAKE_PROFILE_PICTURE);
        openingActivity = true;
    }

    private void startReadCounterActivity() {
        Intent intent = new Intent(this, ReadCounterActivity.class);
        intent.putExtra("total_height", getResources().getDisplayMetrics().widthPixels);
        intent.putExtra("total_width", getResources().getDisplayMetrics().heightPixels);

        // Applies the same one-time forwarding of the link's id and hub as the profile-picture
        // launch.
        if(id != null && hub != null){
            intent.putExtra("image_id", id);
            intent.putExtra("image_hub", hub);
            id = null;
            hub = null;
        }

        startActivityForResult(intent, READ_COUNTER_PICTURE);
        openingActivity = true;
	}
    /**
     * Fills the shared header with this screen's title and shows its menu area.
     */
    private void setTitle() {
        TextView textView = (TextView)findViewById(R.id.HeaderTitle);
        textView.setText(getString(R.string.main_title));

        LinearLayout layout = (LinearLayout)findViewById(R.id.HeaderMenuLayout);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * commitAllowingStateLoss keeps the transaction from throwing if the instance state was
     * already saved. A new fragment is added on every call, so it must run only once per load.
     */
    private void addContentFragment() {

        // Be sure the activity is running and that it isn't finishing
        if (!isRunning || isFinishing())
            return;

        // Add the profiles list
        profilesFragment = new ProfilesFragment();

        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.content_frame, profilesFragment).
                commitAllowingStateLoss();
    }

    /**
     * Prompts only when the review manager allows it and the stored choice is REVIEW_LATER. At
     * least two images must have OCR confidence above 0.3 and a repetition count of exactly 1. For
     * example, confidences 0.5 and 0.8 with one repetition each give 2 and show the prompt, while
     * a confidence of exactly 0.3 does not count.
     */
    private void checkIfShouldReview() {

        if (new ReviewManager(getApplicationContext()).get() &&
                managerReviewState.get() == REVIEW_LATER){

            int imagesOk = 0;
            final List<Image> images = DataModel.getInstance().getImages();
            for (Image image : images){
                if (image.getOCRConfidence() > 0.3 && image.getRepetitionsCount() == 1){
                    imagesOk++;
                }
            }

            if (imagesOk < 2){
                return;
            }
            showDialogReview();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the three views. Each sets
     * reviewType before notifying the server, because notifyServerReview sends the current value.
     * Only rate-now also opens the store.
     */
    private void showDialogReview(){
        Builder builder = new Builder(this);

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.ask_evaluate_app_dialog_now));
        builder.setMessage(R.string.ask_evaluate_app_dialog_message);

        View customView = View.inflate(this, R.layout.dialog_review, null);
        builder.setView(customView);

        customDialog = builder.create();

        final View rateNow = customView.findViewById(R.id.rate_now);
        rateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                reviewType = REVIEW_OK;
                notifyServerReview();
                openMarket();
            }
        });
        final View rateLater = customView.findViewById(R.id.rate_later);
        rateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                reviewType = REVIEW_LATER;
                notifyServerReview();
            }
        });
        final View rateNever = customView.findViewById(R.id.rate_never);
        rateNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                reviewType = REVIEW_NEVER;
                notifyServerReview();
            }
        });
        customDialog.show();
        customDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sends the choice with the first profile's id. With no profiles nothing is sent, so
     * onReviewSended never runs and the choice is not saved.
     */
    private void notifyServerReview() {
        final List<Profile> profiles = DataModel.getInstance().getProfiles();

        if(profiles.size() > 0) {

            String selrenorId = profiles.get(0).getId();
            new UpdateReviewInBackground(this, selrenorId, reviewType ).execute();
        }
    }

    /**
     * Tries the store app's scheme first. If no app can handle it, ActivityNotFoundException falls
     * back to the store's web page in a browser. NO_HISTORY keeps the store screen out of this
     * task's history.
     */
    private void openMarket() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
