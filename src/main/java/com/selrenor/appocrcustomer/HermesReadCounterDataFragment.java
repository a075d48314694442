/*
 * Shows the meter reading recognised for the current image held by the DataModel singleton: its
 * digits fill the counter boxes, its decimals reveal decimal boxes, and a downscaled copy of its
 * picture is displayed. The image selector's state decides whether the single button sends, opens
 * manual editing, or ends the activity as failed. Edits made in the Wheelpicker activity return
 * through onActivityResult, which rewrites the boxes and stored values and then switches the
 * screen to its send state. Sending hands the image to HermesSaveImageInBackground, and
 * hermesImageSaved handles the resulting status by queuing the image or showing an error dialog.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.HermesSaveImageInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.ImageSelector;
import com.selrenor.appocrcustomer.sender.HermesBackgroundSender;

public class HermesReadCounterDataFragment extends Fragment{
	
	private View view;
	/**
	 * Holds eight slots, filled from tv_num0..tv_num7.
	 */
	private TextView[] counterBoxes = new TextView[8];
	/**
	 * Three slots filled from tv_decimal0..tv_decimal2; only their visibility is changed here,
	 * never their text.
	 */
	private TextView[] decimalBoxes = new TextView[3];
	private ImageSelector imageSelector;
	private AlertDialog customDialog;
	/**
	 * Decoded preview owned by this fragment; it is set only when the image has picture bytes and
	 * is recycled in onDestroyView.
	 */
	private Bitmap bitmap;
	/**
	 * Request code shared by the edit and manual listeners and checked in onActivityResult.
	 */
	private static final int CODE_EDIT = 1010;
	/**
	 * Taken from DataModel when the view is created; if it is null, eventsDefinition finishes the
	 * host activity.
	 */
	private HermesImage currentImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view must be inflated before eventsDefinition runs, because every box and button is
		// looked up inside it.
		view = inflater.inflate(R.layout.hermes_read_counter_data_fragment, container, false);
		this.imageSelector = DataModel.getInstance().getImageSelector();
		this.currentImage = DataModel.getInstance().getCurrentHermesImage();
		
		eventsDefinition();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		
		// Recycling frees the pixel memory straight away, and nulling the field stops later code
		// from using a recycled bitmap.
		if (this.bitmap!=null && !this.bitmap.isRecycled()){
			this.bitmap.recycle();
			this.bitmap = null;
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
		
		// A cancelled picker leaves the boxes and the stored values untouched.
		if (requestCode == CODE_EDIT && resultCode == Activity.RESULT_OK) {
			
			StringBuilder sb = new StringBuilder();
			String[] results = data.getStringArrayExtra("results");
			
			// Results arrive in reverse order relative to the counter boxes
			for (int i=results.length-1,j=0; j < results.length;i--,j++){
				// Example: results {"1","2","3"} fill box 2 with "1", box 1 with "2" and box 0
				// with "3", while sb becomes "123". Because box 0 holds the last character, the
				// text reads left to right as shown.
				if (counterBoxes[i]!=null){
					counterBoxes[i].setText(results[j]);
					sb.append(results[j]);
				}
			}

			String newCounterValue = sb.toString();
			this.currentImage.setOCRValue(newCounterValue);
			// The OCR value is stored on currentImage, while the user value and distance are
			// stored on the selector's last image.
			this.imageSelector.getLastImage().setUserValue(newCounterValue);
			
			this.imageSelector.getLastImage().setOCRDistance(0);
			// After an edit, the screen always offers sending, whatever state it showed before.
			assignScreenState();
		}
	}
	
	private void assignScreenState(){
		
		// Skips the UI update when no view has been inflated.
		if (this.view!=null){
			TextView tvInfo = (TextView)this.view.findViewById(R.id.ReadCounterDataInfo);
			Button sendButton = (Button) this.view.findViewById(R.id.HermesReadCounterDataSendButton);
			tvInfo.setText(R.string.read_counter_data_meter_edited);
			sendButton.setText(R.string.read_counter_data_image_send);
			sendButton.setOnClickListener(this.sendListener);
		}
	}
	
	private void eventsDefinition(){
		
		// Box ids are resolved by name at run time, so each layout id tv_num0..tv_num7 maps to the
		// array index in its name.
		for (int i=0;i<=7;i++){
			int boxId = this.getResources().getIdentifier("tv_num"+i, "id", this.getContext().getPackageName());
			this.counterBoxes[i] = (TextView)this.view.findViewById(boxId);
		}
		
		for (int i=0;i<=2;i++){
			int boxId = this.getResources().getIdentifier("tv_decimal"+i, "id", this.getContext().getPackageName());
			this.decimalBoxes[i] = (TextView)this.view.findViewById(boxId);
		}
		
		// Each state sets both the button text and its listener; these must be changed together so
		// the label matches the action.
		if (this.view!=null && this.imageSelector!=null){
			
			TextView tvInfo = (TextView)this.view.findViewById(R.id.ReadCounterDataInfo);
			Button button = (Button) this.view.findViewById(R.id.HermesReadCounterDataSendButton);
			
			if (this.imageSelector.isReadyToSend()){
				tvInfo.setText(this.getString(R.string.read_counter_data_success));
				button.setText(R.string.read_counter_data_image_send);
				button.setOnClickListener(this.sendListener);
			} else {
				
				// When the image is not ready, a required manual value leads to the Wheelpicker,
				// and any other case leads to a repeat that finishes as failed.
				if (this.imageSelector.requiredManualValue()){
					tvInfo.setText(this.getString(R.string.read_counter_data_fail_to_manual));
					button.setText(this.getString(R.string.read_counter_data_image_manual));
					button.setOnClickListener(this.manualListener);
					
				} else {
					tvInfo.setText(this.getString(R.string.read_counter_data_fail));
					button.setText(this.getString(R.string.read_counter_data_image_repeat));
					button.setOnClickListener(this.repeatListener);
				}
			}
		}
		
		if (this.currentImage!=null){
			
			// Example: "4521" puts '1' in box 0, '2' in box 1, '5' in box 2 and '4' in box 3 and
			// makes them visible; the other boxes keep their layout visibility.
			if (this.currentImage.getOCRValue()!=null){
				String ocrValue = this.currentImage.getOCRValue();
				
				// The last character goes to box 0. A value longer than eight characters reaches an
				// out-of-range box and cannot be shown.
				for (int i=ocrValue.length()-1, j=0;i>=0;i--, j++){
					String s = String.valueOf(ocrValue.charAt(i));
					this.counterBoxes[j].setText(s);
					this.counterBoxes[j].setVisibility(View.VISIBLE);
				}
			}
			
			if (this.currentImage.getOCRDecimals()!=null){
				int dLength = this.currentImage.getOCRDecimals().length();
				// The decimal boxes are shown only when the decimals fit: "25" reveals boxes 0 and
				// 1, while "1234" reveals none.
				if (this.decimalBoxes.length>=dLength){
		    		for (int i=0; i<dLength; i++){
		    			this.decimalBoxes[i].setVisibility(View.VISIBLE);
		    		}
				}
			}
    		
    		// The edit link is wired only when a current image exists.
    		TextView editValue = (TextView)this.view.findViewById(R.id.editOCRValue);
    		editValue.setOnClickListener(this.editListener);
    		
    		if (this.currentImage.getPicture()!=null){
    			ImageView imgView = (ImageView) this.view.findViewById(R.id.HermesReadCounterDataImageView);
    			Options options = new Options();
    			// A sample size of 4 decodes at a quarter of the width and height, which is one
    			// sixteenth of the pixels.
    			options.inSampleSize = 4;
	    		this.bitmap = BitmapFactory.decodeByteArray(this.currentImage.getPicture(), 0, this.currentImage.getPicture().length,options);
	    		imgView.setImageBitmap(this.bitmap);
    		}
		} else {
			this.getActivity().finish();
		}
	}		
    
    /**
     * Opens the Wheelpicker with the current OCR value; the edited digits come back through
     * onActivityResult under CODE_EDIT.
     */
    private OnClickListener editListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
    		if (currentImage!=null && currentImage.getOCRValue()!=null){
    			Intent intent = new Intent(getActivity(), Wheelpicker.class);
    			intent.putExtra("ocrvalue", currentImage.getOCRValue());
    			startActivityForResult(intent, CODE_EDIT);
    		}
		}
	};
    
    /**
     * Exceptions are printed and swallowed, so a failed send leaves the screen unchanged.
     */
    private OnClickListener sendListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				sendImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Resets the distance and ends the host activity as failed; any exception, including a cast
	 * failure for another host, is only printed.
	 */
	private OnClickListener repeatListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				currentImage.setOCRDistance(0);
				
				((HermesReadCounterDataActivity) getActivity()).finishFail();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Does the same as editListener and is used when the selector requires a manual value.
	 */
	private OnClickListener manualListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
    		if (currentImage!=null && currentImage.getOCRValue()!=null){
    			Intent intent = new Intent(getActivity(), Wheelpicker.class);
    			intent.putExtra("ocrvalue", currentImage.getOCRValue());
    			startActivityForResult(intent, CODE_EDIT);
    		}
		}
	};
	
	private void sendImage(){
		try {
			// When no user value is recorded on the current image, the original OCR value is saved
			// as the user's value.
			if (this.currentImage.getUserValue()==null){
				this.currentImage.setUserValue(this.currentImage.getOCRValueOriginal());
			}
				
			// Saving is handed to HermesSaveImageInBackground together with this fragment.
			new HermesSaveImageInBackground(this).execute(this.currentImage);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status "0" drops the picture bytes, puts the image first in the DataModel list, triggers the
	 * background sender and finishes the activity as successful; any other status shows the error
	 * dialog.
	 */
	public void hermesImageSaved(String status) {
		if (status.equals("0")){
			this.currentImage.setPicture(null);
			DataModel.getInstance().getHermesImages().add(0,currentImage);
			HermesBackgroundSender.sendAvailableData();
			((HermesReadCounterDataActivity) getActivity()).finishSuccess();
		} else {
			this.showError(getString(R.string.dialog_processing_saving_error));
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so its OK button is the only way out, and that button ends
	 * the activity as failed.
	 */
	private void showError(String message){

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(this.getString(R.string.error));

		View view = View.inflate(this.getContext(), R.layout.dialog_question, null);

		TextView tv = (TextView)view.findViewById(R.id.DialogQuestionText);
		tv.setText(message);

		builder.setView(view).setPositiveButton(R.string.ok, null);
		builder.setCancelable(false);

		customDialog = builder.create();
		// The positive button's listener is replaced in onShow, because the button only exists
		// once the dialog is shown. This lets the activity be closed as failed after dismissing.
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						customDialog.dismiss();
						((HermesReadCounterDataActivity) getActivity()).finishFail();
					}
				});
			}
		});

		customDialog.show();
	}
}
