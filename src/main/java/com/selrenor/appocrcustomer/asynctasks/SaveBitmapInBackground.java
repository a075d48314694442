/*
 * Turns a raw pixel buffer into an ARGB_8888 bitmap off the UI thread and writes it as a JPEG at
 * quality 85 to the root of external storage. It then registers the file with the media store. The
 * constructor's width and height must match the buffer, because copyPixelsFromBuffer needs width
 * times height pixels. For example, 640 by 480 needs 307200 ints.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.selrenor.appocrcustomer.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SaveBitmapInBackground extends AsyncTask<IntBuffer, Void, Boolean> {

	private int width;
	private int height;
	private Context context;

	public SaveBitmapInBackground(int width, int height, Context context){
		this.width = width;
		this.height = height;
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(IntBuffer... params) {
		Log.d("DOONAMIS", "In background" );

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Throws if the buffer holds fewer pixels than the bitmap; that exception is not caught
		// here.
		bitmap.copyPixelsFromBuffer(params[0]);

		return saveToDisk(bitmap);
	}

	private boolean saveToDisk(Bitmap bitmap)
	{
		// The name has millisecond resolution, so each save writes its own file, e.g.
		// Counter2024-01-05_10-30-12-345.jpg.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault());
		// Files go directly into the external storage root, not into a subfolder.
		String path = Environment.getExternalStorageDirectory().toString();
		String currentDateandTime = sdf.format(Utils.date());

		File file = new File(path, "Counter" + currentDateandTime + ".jpg");
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
			// Must follow compress, since insertImage reads the file just written. It uses the
			// file name as both title and description.
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath() , file.getName() , file.getName());
			Log.d("DOONAMIS", "SAVING: " + path);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}finally{
			try {
				// Runs on success and failure alike; a close error is only logged and does not
				// change the returned result.
				if(stream != null) stream.close();
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
	}
}
