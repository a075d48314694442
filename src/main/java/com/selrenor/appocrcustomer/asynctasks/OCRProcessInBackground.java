/*
 * Runs meter-reading OCR on a captured JPEG for ReadCounterActivity while a non-cancelable
 * progress dialog is shown. First, a bounds-only decode estimates memory. Then the pixels are
 * copied into a native buffer for ScanCounterSDK, the current profile's model is set, and the
 * counter id is checked against the profile serial. The value is read last, and digits whose
 * confidence falls below a per-digit threshold are masked with '?'. The Image passed in is filled
 * with value, decimals, confidences, date and the raw bytes. The status goes to OCRFinished: "0"
 * for success, "-1" for an id mismatch, "-2" for too little memory and "-3" for any exception.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.ReadCounterActivity;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.Utils;

import es.caltetra.cvc.scancounter.ScanCounterSDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class OCRProcessInBackground extends AsyncTask<Image, Void, String> {

	private ReadCounterActivity parent;
	private Context context;
	private AlertDialog internalDialog;
	/**
	 * When set to false through setAttached, onPostExecute skips dismissing the dialog but still
	 * calls OCRFinished.
	 */
	private boolean isAttached = true;
	/**
	 * Encoded image bytes, decoded for OCR and also stored unchanged on the Image.
	 */
	private byte[] data;
	/**
	 * Per-digit confidence thresholds. The masking loop indexes them from the last digit
	 * backwards, so the array needs at least as many entries as the read value has digits; a
	 * shorter array throws and ends in "-3".
	 */
	private float[] params;
	
	public OCRProcessInBackground(ReadCounterActivity mParent, float[] mParams, byte[] mData) {
		parent = mParent;
		context = parent;
		params = mParams;
		data = mData;
	}

	@Override
	protected void onPreExecute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(context.getString(R.string.processing));
		View dialogView = View.inflate(context,
				R.layout.dialog_processing, null);
		TextView textView = (TextView) dialogView
				.findViewById(R.id.DialogProcessingTitleTextView);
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
			// A 20% margin is added and the total is converted to units of 1024 bytes before
			// comparing. For the example above, 3,200,000 * 1.2 / 1024 = 3750, so "-2" is returned
			// when fewer than 3750 are available.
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
			
			Profile profile = DataModel.getInstance().getCurrentProfile();
			
			// The profile model is stored as a string. A non-numeric value throws
			// NumberFormatException, which ends in "-3".
			ScanCounterSDK.counterSetModel(Integer.valueOf(profile.getModel()));
			
			String result = ScanCounterSDK.counterVerifyId(profile.getSerial());
			
			JSONObject jsonObject = new JSONObject(result);
			// A missing "distance" defaults to the maximum plus 1, so it always counts as an id
			// error. The int cast truncates: with a maximum of 3, a distance of 3.7 becomes 3 and
			// passes.
			double idDistance =  jsonObject.optDouble("distance", DataModel.getInstance().getMaxIdDistance() +1);
			boolean errorId = (int) idDistance > DataModel.getInstance().getMaxIdDistance();
			
			ScanCounterSDK.freeNativeBuffer(imageBuff);
			bitmap.recycle();
			result = ScanCounterSDK.counterGetValue();
			jsonObject = new JSONObject(result);
			// A missing "error" counts as an error, and a missing "confidence" becomes -1.
			int error = jsonObject.optInt("error", 1);
			double conf = jsonObject.optDouble("confidence", -1);
			// These placeholders are kept when the value is empty or no per-digit confidences come
			// back.
			String decimals = "XXX";
			String val = "?????";
			String valororiginal = "?????";
			float[] confidencesPerDigit = {0, 0, 0, 0, 0};
			
			// getString throws when "value" is absent, which ends in "-3".
			if(jsonObject.getString("value") != null && !jsonObject.getString("value").isEmpty()){
				val = jsonObject.getString("value");
				JSONArray confidencesPerDigitJson = new JSONArray(jsonObject.getString("confidencePerDigit"));
				if(confidencesPerDigitJson.length() > 0){
					// The value is expected as "<digits>,<decimals>". For example, "01234,567"
					// gives "01234" and "567". Without a comma, index 1 does not exist and the
					// task ends in "-3".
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
						// Example with 5 digits: digit j=0 is compared with params[4] and digit
						// j=4 with params[0]. If digit 1 scores 0.4 against params[3]=0.5, then
						// "01234" becomes "0?234".
						if(confidencesPerDigit[j] < params[i]){
							val = replaceCharAt(val, j, '?');
						}
					}
				}								
			}		
			boolean errorOCR = error == 1 ? true : false;
			// The distance is the number of '?' characters: 1 for "0?234", and 5 for the
			// placeholder "?????".
			img.setOCRDistance(Utils.countMatches(val, '?'));
			img.setDate(Utils.calendar());
			img.setOCRDecimals(decimals);
			img.setOCRConfidence(conf);
			img.setConfidencesPerDigit(confidencesPerDigit);				
			img.setOCRValueOriginal(valororiginal);
			img.setOCRValue(val);				
			img.setOCRError(errorOCR);
			img.setPicture(data);
			// The Image is filled in either case. An id mismatch gives "-1" even when the value
			// was read, and an OCR error still gives "0", with only the Image flag set.
			return errorId ? "-1" : "0";
		} catch (Exception e) {
			e.printStackTrace();
			return "-3";
		}		
	}

	@Override
	protected void onPostExecute(String status) {
		if(isAttached){
			internalDialog.dismiss();
		}
		parent.OCRFinished(status);
	}
	
	/**
	 * pos must lie between 0 and s.length()-1; otherwise substring throws.
	 */
	private static String replaceCharAt(String s, int pos, char c) {
	    return s.substring(0, pos) + c + s.substring(pos + 1);
	}
	
	public void setAttached(boolean mIsAttached){
		isAttached = mIsAttached;
	}
}
