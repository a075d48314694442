/*
 * Saves a captured image off the UI thread while a non-cancelable progress dialog is shown. The
 * image bytes are decoded and re-encoded as a JPEG file in an external-storage folder built from
 * the package name and DataModel's base and send paths. The file path is recorded on the image,
 * and the image is then stored through DataModel. The disk step runs before the database step, and
 * either failing stops the work. The result reaches the parent fragment's hermesImageSaved as "0"
 * for success or "-1" for failure, after the dialog is dismissed.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selrenor.appocrcustomer.HermesReadCounterDataFragment;
import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HermesSaveImageInBackground extends AsyncTask<HermesImage, Void, String> {
	
	private Context context;
	private Dialog internalDialog;
	private HermesReadCounterDataFragment parent;
	/**
	 * Target folder, null until saveImageToDisk builds it; it is rebuilt on every save.
	 */
	private File appTempPath = null;
	
	public HermesSaveImageInBackground(HermesReadCounterDataFragment mParent){
		parent = mParent;
		// onPreExecute builds its dialog from this context, so the task has to be created while
		// the fragment has an activity.
		context = parent.getActivity();
	}
	
    @Override
    protected void onPreExecute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(context.getString(R.string.processing));
		View dialogView = View.inflate(context, R.layout.dialog_processing,
				null);
        TextView textView = (TextView) dialogView.findViewById(R.id.DialogProcessingTitleTextView);        
        textView.setText(context.getString(R.string.dialog_processing_saving));
		builder.setView(dialogView);
		// The user cannot dismiss the dialog; only onPostExecute closes it, once the save has
		// ended.
		builder.setCancelable(false);
		internalDialog = builder.create();
		internalDialog.show();
    }

    @Override
    protected String doInBackground(HermesImage... image) {
    	try{ 	
    		HermesImage img = image[0];
	    	// The disk step sets the image's path, which the database record then carries; when it
	    	// fails, the database step is skipped.
	    	if(!saveImageToDisk(img)){
	    		return "-1";
	    	}	    	
	    	if(!saveImageToDB(img)){
	    		return "-1";
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();     		
    		return "-1";
    	}
		return "0";
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    	
    }

    @Override
    protected void onPostExecute(String status) {
    	internalDialog.dismiss();
    	// The dialog is dismissed before the parent is told, so the parent sees the dialog already
    	// gone.
    	parent.hermesImageSaved(status);
    }
    
    private boolean saveImageToDisk(HermesImage img){
		try{
	    	ByteArrayInputStream imageStream = new ByteArrayInputStream(img.getPicture());
            // If the bytes cannot be decoded, the bitmap is null and compress throws below; the
            // catch turns that into false.
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
	    	
			String appFolder = context.getPackageName();
			
			// External path
			appTempPath = new File(Environment
					.getExternalStorageDirectory()
					+ DataModel.getInstance().getBasePath()
					+ appFolder + DataModel.getInstance().getSendPath());
			// mkdirs creates any missing parent folders and has no effect when the folder already
			// exists.
			appTempPath.mkdirs();
			
			// The name is a 17-digit timestamp down to the millisecond, with no extension; two
			// images with the same timestamp share a file, and the later write overwrites the
			// earlier.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
			String name = formatter.format(img.getDate().getTime());
			
			String imagePath = appTempPath.getAbsolutePath() + "/" + name;
	        // The path is stored on the image before the write, so after a failed write the image
	        // still holds it, though it is not saved to the database.
	        img.setPath(imagePath);
	        OutputStream fout = new FileOutputStream(imagePath);
	        // JPEG quality is 90 of 100. Recycling frees the bitmap's pixel memory once the stream
	        // has the data.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
	        bitmap.recycle();
	        fout.close();			
			return true;
		} catch(Exception e){
			// Failures are reported to Crashlytics as well as printed, and turn into a false
			// result.
			Crashlytics.logException(e);
			e.printStackTrace();
			return false;
		}		
    }
    
    private boolean saveImageToDB(HermesImage img){
		try{
			// Any exception from the insert turns into false, and doInBackground then returns
			// "-1".
			DataModel.getInstance().addHermesImage(img);	    	
			return true;
		} catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
			return false;
		}		
    }        
}
