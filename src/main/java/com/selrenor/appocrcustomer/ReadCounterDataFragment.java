/*
 * Shows the meter reading recognized from a photo as single-digit boxes next to a reduced copy of
 * the photo, and lets the user correct it, type it in by hand, retry, or send it. onCreateView
 * takes the shared current image and image selector from the DataModel singleton. It then calls
 * assignScreenState and eventsDefinition, which binds the boxes, picks the send button's action
 * from the selector's state and fills in the digits. The picker's result comes back through
 * onActivityResult. Sending starts a SendImageInBackground task, which reports to
 * onSendImageCompleted, and that ends the host ReadCounterDataActivity or shows an error dialog.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.SendImageInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.ImageSelector;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.Utils;

/**
 * Implements the task's completion callback so that SendImageInBackground can hand its result code
 * back to this fragment.
 */
public class ReadCounterDataFragment extends Fragment implements SendImageInBackground.OnSendImageCompleted {

    /**
     * Root of the inflated layout, kept so that later callbacks and listeners can look up views.
     */
    private View view;

    /**
     * Index 0 is the rightmost, least significant digit box; the slots are filled by resource name
     * in eventsDefinition.
     */
    private TextView[] counterBoxes = new TextView[8];
    /**
     * These boxes are only made visible here and are never given text.
     */
    private TextView[] decimalBoxes = new TextView[3];
    private Image currentImage;
    /**
     * Reduced preview of the photo, decoded in eventsDefinition and recycled in onDestroyView.
     */
    private Bitmap bitmap;
    /**
     * Request code for the Wheelpicker edit screen, checked in onActivityResult.
     */
    private static final int CODE_EDIT = 1010;

    private ImageSelector imageSelector;

    /**
     * Most recently started send task, from either the send button or the manual dialog.
     */
    private SendImageInBackground sendImageInBackground;
    private Image imageToSend;
    /**
     * Shared by the manual entry dialog and the error dialog; the button listeners read this field
     * when clicked, so the dialog created last is the one they dismiss.
     */
    private AlertDialog customDialog;
    /**
     * Last accepted text of the manual entry field; the watcher puts it back when new input is
     * rejected.
     */
    private String manualValue;

    @Override
    public void onPause() {
        super.onPause();
        if (sendImageInBackground != null) {
            // Marks the running task as detached while the fragment is paused; what the task does
            // with the flag is decided inside SendImageInBackground.
            sendImageInBackground.setAttached(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.read_counter_data_fragment, container, false);
        imageSelector = DataModel.getInstance().getImageSelector();
        currentImage = DataModel.getInstance().getCurrentImage();
        // The default "edited, send" state is set first, and eventsDefinition then overwrites the
        // info text and the send action from the selector's state, so on first display the
        // selector's branch wins.
        assignScreenState();
        eventsDefinition();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The pixel memory is freed with the view; the next onCreateView decodes the photo again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit leaves the boxes and stored values unchanged.
        if (requestCode == CODE_EDIT && resultCode == Activity.RESULT_OK) {
            StringBuilder resultBuilder = new StringBuilder();
            String[] tempResult = data.getStringArrayExtra("results");
            // Results are written from the highest box downward, so the first entry is the most
            // significant digit: ["0","4","5"] puts '0' in box 2, '4' in box 1 and '5' in box 0,
            // and the value becomes "045".
            int initialIndex = tempResult.length -1;
            for (int i = 0; i < tempResult.length; i++) {
                // An entry that lands on an unbound slot is skipped both on screen and in the
                // stored value; more than eight results would index past the array.
                if (counterBoxes[initialIndex] != null) {
                    counterBoxes[initialIndex].setText(tempResult[i]);
                    resultBuilder.append(tempResult[i]);
                }
                initialIndex--;
            }
            String value = resultBuilder.toString();
            // The edited value replaces the OCR value of the current image and becomes the user
            // value of the selector's last image, with its OCR distance reset to 0.
            currentImage.setOCRValue(value);
            imageSelector.getLastImage().setUserValue(value);
            imageSelector.getLastImage().setOCRDistance(0);

            // After an edit the screen always switches to the send state, even if it was offering
            // manual entry or a retry before.
            assignScreenState();
        }
    }

    private void eventsDefinition() {

        // All eight integer boxes (tv_num0 to tv_num7) are looked up.
        for (int i = 0; i <= 7; i++) {
            // The view id is resolved from its resource name at run time rather than from a
            // generated constant.
            int id = getResources().getIdentifier("tv_num"+i, "id", getContext().getPackageName());
            counterBoxes[i] = view.findViewById(id);
        }

        for (int i = 0; i <= 2; i++) {
            int id = getResources().getIdentifier("tv_decimal"+i, "id", getContext().getPackageName());
            decimalBoxes[i] = view.findViewById(id);
        }

        LinearLayout mainBox = view.findViewById(R.id.main_box);

        Button editButton = view.findViewById(R.id.editOCRValue);

        editButton.setOnClickListener(editListener);
        // Tapping the whole digit area opens the editor, just as the edit button does.
        mainBox.setOnClickListener(editListener);

        if (view != null && imageSelector != null) {
            TextView txtInfo = view.findViewById(R.id.ReadCounterDataInfo);
            Button sendButton = view.findViewById(R.id.ReadCounterDataSendButton);

            // There are three outcomes: a reading ready to send, a required manual value (editing
            // hidden, the button opens the entry dialog), or otherwise a retry that closes the
            // host as a failure.
            if (imageSelector.isReadyToSend()) {
                txtInfo.setText(getString(R.string.read_counter_data_success));
                sendButton.setText(R.string.read_counter_data_image_send);
                sendButton.setOnClickListener(sendListener);
            }
            else if (imageSelector.requiredManualValue()) {
                txtInfo.setText(getString(R.string.read_counter_data_fail_to_manual));
                sendButton.setText(getString(R.string.read_counter_data_image_manual));
                editButton.setVisibility(View.GONE);
                sendButton.setOnClickListener(manualListener);
            }
            else {
                txtInfo.setText(getString(R.string.read_counter_data_fail));
                sendButton.setText(getString(R.string.read_counter_data_image_repeat));
                sendButton.setOnClickListener(repeatListener);
            }
        }

        // With no current image there is nothing to show, so the host activity is closed.
        if (currentImage != null) {
            if (currentImage.getOCRValue() != null) {
                String counter = currentImage.getOCRValue();
                // Digits are placed right to left: for "04521" box 0 gets '1' and box 4 gets '0'.
                // A value longer than eight digits reaches an out-of-range box.
                int lastIndex = counter.length() - 1;
                int j = 0;
                for (int i = lastIndex; i >= 0; i--) {
                    String digit = String.valueOf(counter.charAt(i));
                    counterBoxes[j].setText(digit);
                    counterBoxes[j].setVisibility(View.VISIBLE);
                    j++;
                }
            }

            if (currentImage.getOCRDecimals() != null) {
                int decimalsCount = currentImage.getOCRDecimals().length();
                // One box is shown for each character of the OCR decimals; with more than three
                // characters none are shown.
                if (decimalBoxes.length >= decimalsCount) {
                    for (int i = 0; i < decimalsCount; i++) {
                        decimalBoxes[i].setVisibility(View.VISIBLE);
                    }
                }
            }

            if (currentImage.getPicture() != null) {
                ImageView imgView = view.findViewById(R.id.ReadCounterDataImageView);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of the width and height, so 1/16 of the
                // pixels, which keeps the preview's memory small.
                options.inSampleSize = 4;

                bitmap = BitmapFactory.decodeByteArray(currentImage.getPicture(), 0, currentImage.getPicture().length, options);
                imgView.setImageBitmap(bitmap);
            }
        }
        else {
            getActivity().finish();
        }
    }

    /**
     * Puts the screen into the "meter edited" state with editing enabled and the send action. It
     * is used at creation and after a successful edit.
     */
    private void assignScreenState() {
        if (view != null) {
            TextView txtInfo = view.findViewById(R.id.ReadCounterDataInfo);
            Button sendButton = view.findViewById(R.id.ReadCounterDataSendButton);
            Button editButton = view.findViewById(R.id.editOCRValue);

            editButton.setOnClickListener(editListener);
            editButton.setVisibility(View.VISIBLE);
            txtInfo.setText(R.string.read_counter_data_meter_edited);
            sendButton.setText(R.string.read_counter_data_image_send);
            sendButton.setOnClickListener(sendListener);
        }
    }


    /**
     * Opens the Wheelpicker only when there is an OCR value, passing it as "ocrvalue"; the edited
     * digits come back in onActivityResult under CODE_EDIT.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentImage != null && currentImage.getOCRValue() != null) {
                Intent i = new Intent(getActivity(), Wheelpicker.class);
                i.putExtra("ocrvalue", currentImage.getOCRValue());
                startActivityForResult(i, CODE_EDIT);
            }
        }
    };

    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any exception from starting the send is printed and the screen stays as it is.
            try {
                sendImage();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener repeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                ((ReadCounterDataActivity) getActivity()).finishFail();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener manualListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                showManualReadDialog();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Takes the selector's last image, stamps it with the repetition count and the current profile
     * id, and starts the background send with this fragment as the listener.
     */
    private void sendImage() {
        try {
            imageToSend = imageSelector.getLastImage();
            if (imageToSend != null) {
                int repetitions = DataModel.getInstance().getCurrentImageRepetitions();
                imageToSend.setRepetitionsCount(repetitions);

                // A null user value means the reading was never edited, so the original OCR
                // reading is sent as the user's value.
                if (imageToSend.getUserValue() == null) {
                    imageToSend.setUserValue(imageToSend.getOCRValueOriginal());
                }

                Profile profile = DataModel.getInstance().getCurrentProfile();
                imageToSend.setProfileId(profile.getId());
                sendImageInBackground = new SendImageInBackground(this, getActivity(), profile, imageToSend);
                sendImageInBackground.execute();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSendImageCompleted(String completed) {
        // "0" means success and closes the host; "-1" shows the no-connection message; any other
        // code shows the generic saving error.
        switch (completed) {
            case "0": // SUCCESS
                ((ReadCounterDataActivity) getActivity()).finishSuccess();
                break;
            case "-1": // ERROR
                showError(getString(R.string.no_connection));
                break;
            default: // ERROR
                showError(getString(R.string.dialog_processing_saving_error));
                break;
        }
    }

    /**
     * Diàleg per a la lectura manual del comptador
     */
    private void showManualReadDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.create_profile_data_manual_reading_title));
        final View textEntryView = View.inflate(getContext(), R.layout.dialog_entry_data, null);
        // Reset so that each dialog starts empty and a rejected first keystroke falls back to an
        // empty field.
        manualValue = "";
        TextView txtBody = textEntryView.findViewById(R.id.DialogEntryDataBody);
        txtBody.setText(getString(R.string.create_profile_data_manual_reading_body));
        final EditText tempEditText = textEntryView.findViewById(R.id.DialogEntryEditText);
        tempEditText.setHint(getString(R.string.create_profile_data_manual_reading_hint));
        // This only asks for a numeric keyboard and does not enforce digits, which is why the
        // watcher below checks each change.
        tempEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Turns off long-press on the field, which is where its paste menu would open.
        tempEditText.setLongClickable(false);
        tempEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // If the field holds "123" and the user types "123a", an alert appears, the text
                // goes back to "123" with the cursor at the end, and manualValue stays "123"; a
                // ninth digit is rejected the same way.
                String text = editable.toString();
                if (!TextUtils.isEmpty(text)) {
                    if (!TextUtils.isDigitsOnly( text )) {
                        Utils.showAlert(getString(R.string.read_counter_data_manual_reading_error), getActivity());
                        tempEditText.setText(manualValue);
                        tempEditText.setSelection(manualValue.length());
                    }
                    else {
                        if (text.length() > 8) {
                            Utils.showAlert(getString(R.string.read_counter_data_manual_reading_error_length), getActivity());
                            tempEditText.setText(manualValue);
                            tempEditText.setSelection(manualValue.length());
                        }
                        else {
                            manualValue = text;
                        }
                    }
                }
                else {
                    manualValue = text;
                }
            }
        });
        // The buttons get null listeners here and are rewired in onShow, so pressing OK does not
        // close the dialog on its own and the dialog stays open when validation fails.
        builder.setView(textEntryView).setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);

        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the buttons once the dialog is showing, which is why the
                // wiring happens in the show listener.
                customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(textEntryView.findViewById(R.id.DialogEntryEditText));
                        // Only a value that passes validation is stored as the last image's user
                        // value and sent in the background.
                        if (validateManualValue()) {
                            customDialog.dismiss();
                            imageToSend = imageSelector.getLastImage();
                            if (imageToSend != null) {
                                imageToSend.setUserValue(manualValue);
                                Profile profile = DataModel.getInstance().getCurrentProfile();
                                imageToSend.setProfileId(profile.getId());
                                sendImageInBackground = new SendImageInBackground(ReadCounterDataFragment.this, getActivity(), profile, imageToSend);
                                sendImageInBackground.execute();
                            }

                        }
                    }
                });
                customDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                    }
                });
            }
        });

        customDialog.show();
        // Applied after show so that the dialog's window fits its content instead of the default
        // width.
        customDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Validar lectura manual
     * @return boolean
     */
    private boolean validateManualValue() {
        if (manualValue == null || TextUtils.isEmpty(manualValue) || !TextUtils.isDigitsOnly(manualValue)) {
            Utils.showAlert(getString(R.string.read_counter_data_manual_reading_error), getActivity());
            return false;
        }

        if (manualValue.length() > 8) {
            Utils.showAlert(getString(R.string.read_counter_data_manual_reading_error_length), getActivity());
            return false;
        }

        return true;
    }

    /**
     * Mostra un alert amb un missatge al usuari
     * @param message String
     */
    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.error));
        View dialogView = View.inflate(getContext(), R.layout.dialog_question, null);
        TextView txtInfo = dialogView.findViewById(R.id.DialogQuestionText);
        txtInfo.setText(message);
        builder.setView(dialogView).setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);

        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                        // Si s'ha guardat amb error es considera com un guardat ok
                        ((ReadCounterDataActivity) getActivity()).finishSuccess();
                    }
                });
            }
        });

        customDialog.show();
    }

    private void hideKeyboard(EditText editText) {
        // Closes the soft keyboard attached to the given field's window before validation alerts
        // can appear.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


}
