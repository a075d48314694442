/*
 * Drives a form that creates a Profile from a name plus either a CUPS code or a numeric serial,
 * with a yes/no notification choice. Text watchers check each field as it is typed. A 20-character
 * CUPS is upper-cased, checked for its control letters, compared against the profiles in DataModel
 * and then handed to ValidateCUPSInBackground, and the public cupsValidated records the outcome.
 * Tapping the serial line swaps the two inputs, and phone-number rows open a confirmation dialog
 * that dials once CALL_PHONE is held or granted. validateProfileData reads the state these
 * handlers leave behind and builds the Profile, or shows an alert and returns null.
 */
package com.selrenor.appocrcustomer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrenor.appocrcustomer.asynctasks.ValidateCUPSInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.ui.ExpandAnimation;
import com.selrenor.appocrcustomer.utils.Utils;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Locale;

public class CreateProfileFragment extends Fragment {

    private Button btnYes, btnNo;
    private EditText serialEditText, cupsEditText;
    /**
     * Last serial text that passed the digit and length checks; an invalid edit is replaced by
     * this value.
     */
    private String serial;
    /**
     * Check started for the current CUPS text, or null; kept so a later edit can cancel it.
     */
    private ValidateCUPSInBackground currentValidateCupsTask;
    private ProgressBar cupsProgressBar;
    /**
     * True while the serial panel is open; then validateProfileData requires the serial instead of
     * the CUPS.
     */
    private boolean serialShowed = false;
    /**
     * Set by cupsValidated() after the background check succeeds and reset by every edit of the
     * CUPS text, so validateProfileData() accepts only the text that passed the check.
     */
    private boolean cupsIsValidated = false;
    private LinearLayout serialLayout;
    /**
     * Measured on the first layout pass, before the panel is hidden, because a view set to GONE
     * reports no height.
     */
    private int serialLayoutHeight;
    /**
     * Hour and minute come from the DataModel defaults in eventsDefinition; nothing in this class
     * changes them afterwards.
     */
    private Calendar selectedNotificationHour = null;
    /**
     * 0 means Yes is selected and 1 means No; updateToggle and validateProfileData read only these
     * two values.
     */
    private int activeSwitch = 0;
    /**
     * Number chosen in the call dialog, held here so onRequestPermissionsResult can dial it once
     * the permission arrives.
     */
    String phoneNumber;
    /**
     * Request code that ties the CALL_PHONE request in weHavePermission to its result.
     */
    private static final int MY_PERMISSIONS_REQUEST = 10000;
        private AlertDialog customDialog;

    /**
     * Resource ids of the four numbers, bound in this order to the four phone rows in
     * eventsDefinition.
     */
    private static final int[] phones = {R.string.phone_number_01, R.string.phone_number_02, R.string.phone_number_03, R.string.phone_number_04};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_profile_fragment, container, false);
        eventsDefinition(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks up the views once and binds every listener; it also seeds the notification time and
     * arranges for the serial panel to be measured and then hidden.
     */
    private void eventsDefinition(View view) {
        final ImageView tempImageView = (ImageView) view.findViewById(R.id.CreateProfileCupsResultImageView);
        cupsProgressBar = (ProgressBar) view.findViewById(R.id.CreateProfileCupsResultProgressBar);
        cupsProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.form_button_color), PorterDuff.Mode.MULTIPLY);

        cupsEditText = (EditText) view.findViewById(R.id.CreateProfileCupsEditText);

        cupsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty.
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Any edit voids an earlier successful check and stops a check still pending
                    // for the old text.
                    cupsIsValidated = false;
                    cancelValidateCupsTask();
                    String cups = s.toString();
                    // setText re-enters this watcher; the second pass finds the text already upper
                    // case and checks it, so this pass stops there.
                    if (!cups.equals(cups.toUpperCase(Locale.US))) {
                        cups = cups.toUpperCase(Locale.US);
                        CreateProfileFragment.this.cupsEditText.setText(cups);
                        CreateProfileFragment.this.cupsEditText.setSelection(cups.length());
                        return;
                    }
                    // Only a code of exactly 20 characters is checked; any other length just
                    // restores black text and hides the result icon.
                    if (cups.length() == 20) {
                        if (validateCups(cups)) {
                            // The test code skips the duplicate search, so several profiles may
                            // share it.
                            boolean isCupsEnFormatoPruebas = cups.equals("ES0000000000000000AA");
                            boolean isCupsRepetido = false;
                            if (!isCupsEnFormatoPruebas) {
                                // A code already used by a stored profile is refused with that
                                // profile's name in the alert, and no background check starts.
                                for (Profile p : DataModel.getInstance().getProfiles()) {
                                    if (p.getCups().equals(cups)) {
                                        String message = getString(R.string.dialog_cups_message);
                                        message = String.format(message, p.getName());
                                        Utils.showAlert(message, getActivity());
                                        cupsIncorrect();
                                        isCupsRepetido = true;
                                        break;
                                    }
                                }
                            }
                            if (!isCupsRepetido) {
                                startValidateCupsTask(cups);
                            }
                        } else {
                            cupsIncorrect();
                        }
                    } else {
                        CreateProfileFragment.this.cupsEditText.setTextColor(getActivity().getResources().getColor(R.color.black));
                        tempImageView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        serialEditText = (EditText) view.findViewById(R.id.CreateProfileSerialEditText);
        serialEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String serialNew = s.toString();
                if (!TextUtils.isEmpty(serialNew)) {
                    // A non-digit or a tenth digit is refused by writing back the last accepted
                    // value; that setText re-enters this watcher with text that passes, so serial
                    // stays the same. For example, with 123456789 accepted, typing one more digit
                    // shows the length alert and restores 123456789.
                    if (!TextUtils.isDigitsOnly(serialNew)) {
                        Utils.showAlert(getString(R.string.create_profile_serial_error), getActivity());
                        serialEditText.setText(serial);
                        serialEditText.setSelection(serial.length());
                    } else if (serialNew.length() > 9) {
                        Utils.showAlert(getString(R.string.create_profile_serial_error_length), getActivity());
                        serialEditText.setText(serial);
                        serialEditText.setSelection(serial.length());
                    } else {
                        serial = serialNew;
                    }
                } else {
                    // Clearing the field is accepted, so serial becomes an empty string.
                    serial = serialNew;
                }
            }
        });

        TextView whereCupsIs = (TextView) view.findViewById(R.id.CreateProfileWhereCups);
        whereCupsIs.setPaintFlags(whereCupsIs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        whereCupsIs.setOnClickListener(whereCupsListener);

        TextView moreInfo = (TextView) view.findViewById(R.id.CreateProfileMoreInfo);
        moreInfo.setPaintFlags(moreInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        moreInfo.setOnClickListener(moreInfoListener);

        TextView line1 = (TextView) view.findViewById(R.id.CreateProfileSerialLine1);
        line1.setOnClickListener(serialListener);

        View lnPhoneNumber01 = view.findViewById(R.id.CreateProfileSerialPhoneNumber01);
        View lnPhoneNumber02 = view.findViewById(R.id.CreateProfileSerialPhoneNumber02);
        View lnPhoneNumber03 = view.findViewById(R.id.CreateProfileSerialPhoneNumber03);
        View lnPhoneNumber04 = view.findViewById(R.id.CreateProfileSerialPhoneNumber04);

        lnPhoneNumber01.setOnClickListener(callCallback(getString(phones[0])));
        lnPhoneNumber02.setOnClickListener(callCallback(getString(phones[1])));
        lnPhoneNumber03.setOnClickListener(callCallback(getString(phones[2])));
        lnPhoneNumber04.setOnClickListener(callCallback(getString(phones[3])));

        TextView whereSerialIs = (TextView) view.findViewById(R.id.CreateProfileWhereSerial);
        whereSerialIs.setPaintFlags(whereSerialIs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        whereSerialIs.setOnClickListener(whereSerialListener);

        btnYes = (Button) view.findViewById(R.id.CreateProfileNotificationHourYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes maps to 0, which validateProfileData turns into an enabled notification.
                activeSwitch = 0;
                updateToggle();
            }
        });

        btnNo = (Button) view.findViewById(R.id.CreateProfileNotificationHourNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeSwitch = 1;
                updateToggle();
            }
        });

        // Today's date with the default hour and minute; seconds and milliseconds stay as they
        // were at creation time.
        selectedNotificationHour = Calendar.getInstance();
        selectedNotificationHour.set(Calendar.HOUR_OF_DAY, DataModel.getInstance().getDefaultNotificationHour());
        selectedNotificationHour.set(Calendar.MINUTE, DataModel.getInstance().getDefaultNotificationMin());

        serialLayout = (LinearLayout) view.findViewById(R.id.CreateProfileSerialLayout);
        serialLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once: the height is read while the panel is still laid out, then the
                // listener removes itself and the panel stays hidden until the serial line is
                // tapped.
                serialLayoutHeight = serialLayout.getHeight();
                serialLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                serialLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true for the test code, or for an ES code whose last two letters match those
     * computed from the characters between; anything else, including a parse failure, gives false.
     */
    private boolean validateCups(String cups) {
        try {
            boolean isCupsOk = false;
            String cupsName = cups.toUpperCase(Locale.US);
            if (cupsName.equals("ES0000000000000000AA")) {
                // Es un CUPS de tipo para pruebas.
                isCupsOk = true;
            } else {
                if (cupsName.substring(0, 2).equals("ES")) {
                    // Es un CUPS de España. Se comprueban las letras de control.

                    String[] letters = {"T", "R", "W", "A", "G", "M", "Y", "F", "P", "D", "X",
                            "B", "N", "J", "Z", "S", "Q", "V", "H", "L", "C", "K", "E"};

                    // For a 20-character code this is the 16 characters after ES; a non-digit
                    // among them makes BigInteger throw, which ends in the false return below.
                    String digits = cupsName.substring(2, cupsName.length() - 2);
                    String input_letters = cupsName.substring(cupsName.length() - 2);

                    BigInteger numero = new BigInteger(digits);
                    // 529 is 23 squared, so the remainder splits into two indices from 0 to 22,
                    // one per letter of the table. For example, a remainder of 50 gives 50 / 23 =
                    // 2 and 50 % 23 = 4, so the expected pair is W then G.
                    int resto = numero.mod(BigInteger.valueOf(529)).intValue();
                    int indice_1 = resto / 23;
                    int indice_2 = resto % 23;
                    String letra_1 = letters[indice_1];
                    String letra_2 = letters[indice_2];
                    String control_letters = String.format("%s%s", letra_1, letra_2);

                    if (control_letters.equals(input_letters)) {
                        isCupsOk = true; // Se han calculado las mismas letras.
                    }

                }
            }
            return isCupsOk;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides the spinner in every case and cancels the pending check if there is one; because the
     * field is nulled, a repeated call only hides the spinner.
     */
    private void cancelValidateCupsTask() {
        cupsProgressBar.setVisibility(View.GONE);
        if (currentValidateCupsTask != null) {
            currentValidateCupsTask.cancel(true);
            currentValidateCupsTask = null;
        }
    }

    /**
     * Shows the spinner and starts a check for the given code; afterTextChanged cancels the
     * previous one first, so only the newest task is kept in currentValidateCupsTask.
     */
    private void startValidateCupsTask(String cups) {
        cupsProgressBar.setVisibility(View.VISIBLE);
        currentValidateCupsTask = new ValidateCUPSInBackground(this);
        currentValidateCupsTask.execute(cups);
    }

    /**
     * Does nothing once the fragment has no activity, so a late result cannot touch a detached
     * view. A distributor name of "0" counts as failure and shows the error icon and an alert; any
     * other value marks the code valid and shows the success icon.
     */
    public void cupsValidated(String cupsDistributorName) {
        if (CreateProfileFragment.this.getActivity() != null) {
            cupsProgressBar.setVisibility(View.GONE);
            if (!cupsDistributorName.equals("0")) {
                cupsEditText.setTextColor(getActivity().getResources().getColor(R.color.profile_cups_success_color));
                ImageView tempImageView = (ImageView) getView().findViewById(R.id.CreateProfileCupsResultImageView);
                tempImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_create_profile_cups_success));
                tempImageView.setVisibility(View.VISIBLE);
                this.cupsIsValidated = true;
            } else {
                cupsIncorrect();
                this.cupsIsValidated = false;
                String message = getString(R.string.create_profile_cups_distributor_error);
                Utils.showAlert(message, getActivity());
            }
        }
    }

    /**
     * Only changes the colour and icon; cupsIsValidated is left as it is, and afterTextChanged has
     * already set it to false.
     */
    private void cupsIncorrect() {
        cupsEditText.setTextColor(getActivity().getResources().getColor(R.color.failed_cups_color));
        ImageView tempImageView = (ImageView) getView().findViewById(R.id.CreateProfileCupsResultImageView);
        tempImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_create_profile_cups_error));
        tempImageView.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener moreInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMoreInfoDialog();
        }
    };

    //Metodo que muestra el dialogo de cups y serial de contador
    private void showMoreInfoDialog() {
        AlertDialog.Builder customDialogBuilder = new AlertDialog.Builder(getContext());
        customDialogBuilder.setTitle(getString(R.string.create_profile_more_info_title));

        View convertView = View.inflate(getContext(), R.layout.dialog_question, null);
        TextView message = (TextView) convertView.findViewById(R.id.DialogQuestionText);
        message.setText(getString(R.string.create_profile_more_info_body));
        // The OK button exists only after the dialog is shown, so its click handler is set later
        // in onShow.
        customDialogBuilder.setView(convertView).setPositiveButton(R.string.ok, null);
        // Not cancelable, so back or a tap outside does not close it; only OK does.
        customDialogBuilder.setCancelable(false);

        customDialog = customDialogBuilder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                    }
                });
            }
        });

        customDialog.show();
        // Widens the window to full width after show, with height following the content.
        customDialog.getWindow().setLayout(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT);
    }

    private View.OnClickListener whereCupsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(CreateProfileFragment.this.getActivity(), WhereIsCupsActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener whereSerialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(CreateProfileFragment.this.getActivity(), WhereIsSerialActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener serialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing the panel clears the serial and re-enables the CUPS field. Opening it sets a
            // bottom margin of minus the measured height before animating, then clears and
            // disables the CUPS field. Clearing the CUPS text fires its watcher, which resets the
            // validated flag and cancels any pending check.
            if (serialShowed) {
                ExpandAnimation ea = new ExpandAnimation(serialLayout, 250);
                serialLayout.startAnimation(ea);

                serialEditText.setText("");

                cupsEditText.setEnabled(true);
                cupsEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_input));
            } else {
                ((LinearLayout.LayoutParams) serialLayout.getLayoutParams()).bottomMargin = -serialLayoutHeight;
                ExpandAnimation ea = new ExpandAnimation(serialLayout, 250);
                serialLayout.startAnimation(ea);

                cupsEditText.setText("");

                cupsEditText.setEnabled(false);
                cupsEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_input_disabled));
            }
            // Flipped after the branch, so serialShowed tells validateProfileData which input to
            // require.
            serialShowed = !serialShowed;
        }
    };



    /**
     * Builds a listener bound to one number. It asks for confirmation, then dials at once if
     * CALL_PHONE is already held; otherwise it requests the permission and leaves the call to
     * onRequestPermissionsResult.
     */
    private View.OnClickListener callCallback(final String numberPhone) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String messageFormat = getString(R.string.create_profile_serial_dialog_message);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.create_profile_serial_dialog_title));
                builder.setMessage(String.format(messageFormat, numberPhone))
                        .setCancelable(false).setPositiveButton(getString(R.string.create_profile_serial_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the permission check because the grant result arrives
                        // later, in onRequestPermissionsResult, with no number attached.
                        phoneNumber = numberPhone;
                        if (weHavePermission()) {
                            makeCall(numberPhone);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.create_profile_serial_dialog_ko), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
    }

    /**
     * Returns true only when CALL_PHONE is already granted; otherwise it starts the request and
     * returns false, so the caller must not dial.
     */
    private boolean weHavePermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty result array is treated the same as a refusal.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    makeCall(phoneNumber);
                } else {
                    Toast.makeText(getContext(), R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void makeCall(String numberPhone){
            Intent intent = new Intent(Intent.ACTION_CALL);
            // With the tel: scheme, ACTION_CALL places the call directly instead of only opening a
            // dialler.
            intent.setData(Uri.parse("tel:" + numberPhone));
            startActivity(intent);
    }

    /**
     * Returns a new Profile, or null after showing an alert at the first failed check. The name is
     * checked first, then the CUPS when the serial panel is closed or the serial when it is open.
     * Whichever of cups and serial is unused is saved as an empty string.
     */
    public Profile validateProfileData() {

        String name = ((EditText) getView().findViewById(R.id.CreateProfileNameEditText)).getText().toString();
        if(name==null || TextUtils.isEmpty(name)){
            String message = getString(R.string.create_profile_name_error);
            Utils.showAlert(message, getActivity());
            return null;
        }

        String serial = "";
        String cups = "";
        if(!serialShowed){
            cups = cupsEditText.getText().toString();
            if(cups==null || TextUtils.isEmpty(cups)){
                String message = getString(R.string.create_profile_cups_error);
                Utils.showAlert(message, getActivity());
                return null;
            }else{
                // An entered CUPS must have passed the background check, unless DataModel switches
                // that requirement off for testing.
                if(!cupsIsValidated && !DataModel.getInstance().isDisableCupsValidationForTestPurpousesEnabled()){
                    String message = getString(R.string.create_profile_cups_error);
                    Utils.showAlert(message, getActivity());
                    return null;
                }
            }
        }else{
            serial = serialEditText.getText().toString();
            // The watcher already keeps the text to at most nine digits; this repeats the length
            // check and also rejects an empty serial.
            if(serial==null || TextUtils.isEmpty(serial) || serial.length()>9 ){
                String message = getString(R.string.create_profile_serial_error);
                Utils.showAlert(message, getActivity());
                return null;
            }
        }

        Profile profile = new Profile();
        profile.setName(name);
        profile.setCups(cups);
        profile.setSerial(serial);
        // The profile starts dated now with no photo, and its notification is on only when Yes is
        // the active choice.
        profile.setDate(Calendar.getInstance());
        profile.setState(Profile.State.NO_PHOTO);
        profile.setNotificationHour(selectedNotificationHour);
        profile.setNotificationHourEnabled(activeSwitch==0);
        return profile;
    }

    public void hideKeyboard() {
        // The keyboard is hidden through the name field's window token.
        EditText name = (EditText) getView().findViewById(R.id.CreateProfileNameEditText);
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(name.getWindowToken(), 0);
    }

    /**
     * Swaps backgrounds and text colours so the active button is filled with white text and the
     * other shows text in the form button colour; any value other than 0 or 1 changes nothing.
     */
    private void updateToggle() {
        int cyan = getResources().getColor(R.color.form_button_color);
        int white = getResources().getColor(R.color.white);
        switch (activeSwitch) {
            case 0:
                btnYes.setBackgroundResource(R.drawable.back_toggle_one);
                btnNo.setBackgroundResource(R.drawable.back_toggle_two_off);

                btnYes.setTextColor(white);
                btnNo.setTextColor(cyan);
                break;
            case 1:
                btnYes.setBackgroundResource(R.drawable.back_toggle_one_off);
                btnNo.setBackgroundResource(R.drawable.back_toggle_two);
                btnYes.setTextColor(cyan);
                btnNo.setTextColor(white);
                break;
        }
    }

}
