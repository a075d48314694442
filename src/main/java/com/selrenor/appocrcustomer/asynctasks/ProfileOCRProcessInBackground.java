/*
 * Runs OCR on a photo taken while a profile is being set up, with a non-cancelable progress dialog
 * shown. It follows the same memory check, decode and native-buffer steps as the reading task. The
 * SDK model is set to -1 and no id check is done. The raw SDK result string goes straight to the
 * GetResultOCR callback before it is parsed; on an exception, the callback gets the exception
 * message instead. The Image is filled as in the reading task, and
 * TakeProfilePictureActivity.OCRFinished receives "0" on success, "-2" for too little memory or
 * "-1" on any exception.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selrenor.appocrcustomer.GetResultOCR;
import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.TakeProfilePictureActivity;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.utils.Utils;

import es.caltetra.cvc.scancounter.ScanCounterSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileOCRProcessInBackground extends AsyncTask<Image, Void, String> {

	private TakeProfilePictureActivity parent;
	private Context context;
	private int typeCamera;
	/**
	 * Called from doInBackground, so it runs on the background thread, not the UI thread.
	 */
	private final GetResultOCR callback;
	private AlertDialog internalDialog;
	private byte[] data;
	/**
	 * Per-digit thresholds, read from the last digit backwards. The array needs at least as many
	 * entries as the read value has digits; a shorter array throws and ends in "-1".
	 */
	private float[] params;
	
	public ProfileOCRProcessInBackground(TakeProfilePictureActivity mParent,
			GetResultOCR mCallback, int mTypeCamera, float[] mParams, byte[] mData) {
		parent = mParent;
		callback = mCallback;
		typeCamera = mTypeCamera;
		context = parent;
		params = mParams;
		data = mData;
	}

	@Override
	protected void onPreExecute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(context.getString(R.string.processing));
		View dialogView = View.inflate(context, R.layout.dialog_processing,
				null);
        TextView textView = (TextView) dialogView.findViewById(R.id.DialogProcessingTitleTextView);        
        textView.setText(context.getString(R.string.dialog_processing_ocr));
		builder.setView(dialogView);
		builder.setCancelable(false);
		internalDialog = builder.create();
		internalDialog.show();
	}

	@Override
	protected String doInBackground(Image... images) {
		Image img = null;
		try {
			img = images[0];	
			long availableMemory = Utils.getAvialableMem();
			long expectedMemory;
			BitmapFactory.Options bitOpt = new BitmapFactory.Options();
			bitOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitOpt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bitOpt);	
			// ARGB_8888 takes 4 bytes per pixel. For example, 1000 x 800 gives 3,200,000 bytes.
			expectedMemory = bitOpt.outHeight * bitOpt.outWidth * 4;
			// A 20% margin is added and the total is compared in units of 1024 bytes. For the
			// example above, "-2" is returned when fewer than 3750 are available.
			if (((expectedMemory * 1.2) / 1024) > availableMemory) {
				// There is not available  enough memory
				return "-2";
			}
			
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);					
			
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			// LOAD IMAGE info into an ByteBuffer
			ByteBuffer imageBuff = ScanCounterSDK.allocNativeBuffer(w * h * 4);
			imageBuff.order(ByteOrder.nativeOrder());
			IntBuffer intBuff = imageBuff.asIntBuffer();
			bitmap.copyPixelsToBuffer(intBuff);
			intBuff.rewind();
			ScanCounterSDK.counterSetImage(intBuff, w, h);
			
			// Model -1 is used here instead of a profile's model, since no profile exists yet.
			ScanCounterSDK.counterSetModel(-1);
			ScanCounterSDK.freeNativeBuffer(imageBuff);
			bitmap.recycle();	
			String result = ScanCounterSDK.counterGetValue();
			// The callback gets the raw JSON even if the parsing below fails; in that case it is
			// called a second time, with the exception message.
			callback.resultOCR(result);
			JSONObject jsonObject = new JSONObject(result);				
			// A missing "error" counts as an error, and a missing "confidence" becomes -1.
			int error = jsonObject.optInt("error", 1);
			double conf = jsonObject.optDouble("confidence", -1);
			String decimals = "XXX";
			String val = "?????";
			String valororiginal = "?????";
			float[] confidencesPerDigit = {0, 0, 0, 0, 0};
			
			// getString throws when "value" is absent, which ends in "-1".
			if(jsonObject.getString("value") != null && !jsonObject.getString("value").isEmpty()){
				val = jsonObject.getString("value");
				JSONArray confidencesPerDigitJson = new JSONArray(jsonObject.getString("confidencePerDigit"));
				if(confidencesPerDigitJson.length() > 0){					
					// The value is expected as "<digits>,<decimals>". For example, "01234,567"
					// gives "01234" and "567". Without a comma, index 1 does not exist and the
					// task ends in "-1".
					valororiginal = val.split(",")[0];
					decimals = val.split(",")[1];
					int len = valororiginal.length();				
					confidencesPerDigit = new float[len];
					for (int i = 0; i < len; i++) {
						confidencesPerDigit[i] = (float)confidencesPerDigitJson.getDouble(i);
					}
					val = valororiginal;
					// Digits below their threshold are masked with '?'; thresholds are taken from the last digit backwards
					for (int i = len - 1, j = 0; j < len; i--, j++) {
						// Example with 5 digits: j=0 uses params[4] and j=4 uses params[0]. If a
						// digit scores below its threshold, it becomes '?', and the count of '?'
						// becomes the stored distance.
						if(confidencesPerDigit[j] < params[i]){
							val = replaceCharAt(val, j, '?');
						}
					}
				}								
			}		
			boolean errorOCR = error == 1 ? true : false;
			img.setOCRDistance(Utils.countMatches(val, '?'));
			img.setDate(Utils.calendar());
			img.setOCRConfidence(conf);
			img.setConfidencesPerDigit(confidencesPerDigit);				
			img.setOCRValueOriginal(valororiginal);
			img.setOCRValue(val);
			img.setOCRDecimals(decimals);
			img.setOCRError(errorOCR);			
			img.setPicture(data);
			
			// "0" is returned whenever no exception occurred. An OCR error shows only in the
			// Image's error flag.
			return "0";						
		} catch (Exception e) {
			// getMessage may be null, in which case the callback receives null.
			callback.resultOCR(e.getMessage());
			e.printStackTrace();
			return "-1";
		}
	}	
	

	@Override
	protected void onPostExecute(String status) {
		// Unlike the reading task, this one always dismisses the dialog.
		internalDialog.dismiss();
		parent.OCRFinished(status);
	}
	
	private static String replaceCharAt(String s, int pos, char c) {
	    return s.substring(0, pos) + c + s.substring(pos + 1);
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 85 to the external storage root as
	 * "Counter<yyyy-MM-dd_HH-mm>.jpg", so two saves in the same minute overwrite each other. The
	 * file is then inserted into MediaStore so it shows in the gallery. The stream is closed in
	 * finally whether or not the write succeeded.
	 */
	private void saveToDisk(Bitmap bitmap){
		FileOutputStream fOut = null;  
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm",
				Locale.getDefault());
		String basePath = Environment.getExternalStorageDirectory().toString();
		String date = format.format(Utils.date());		
		File file = new File(basePath,"Counter" + date + ".jpg");
		
		try {
			fOut = new FileOutputStream(file);  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);	
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

			Log.d("ACMEAPPS", "SAVING: " + basePath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(fOut != null){
					fOut.close();
				}							
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
}
