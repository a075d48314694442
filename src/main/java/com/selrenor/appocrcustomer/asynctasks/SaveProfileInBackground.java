/*
 * Shows a non-cancelable processing dialog, then on a background thread gives the profile a file
 * path under external storage and adds it to the data model. It then dismisses the dialog and
 * reports success to the listener. onPreExecute and onPostExecute run on the UI thread, so the
 * dialog is created and dismissed there, while doInBackground does the storage work.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Profile;

import java.io.File;
import java.text.SimpleDateFormat;

public class SaveProfileInBackground extends AsyncTask<Profile, Void, Boolean> {

    private Context context;
    private OnProfileListener listener;
    private Dialog internalDialog;

    public SaveProfileInBackground(Context context, OnProfileListener listener){
        this.context = context;
        this.listener = listener;
    }

	@Override
	protected void onProgressUpdate(Void... params) {
	}

	@Override
	protected void onPreExecute() {
        Context wrapper = new ContextThemeWrapper(context, R.style.DialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(context.getString(R.string.processing));
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(wrapper);

        View dialogView = inflater.inflate(R.layout.dialog_processing, null);
        TextView text = (TextView)dialogView.findViewById(R.id.DialogProcessingTitleTextView);
        text.setText(context.getString(R.string.dialog_processing_creating_profile));

        builder.setView(dialogView);
        builder.setCancelable(false);
        // Kept in a field so onPostExecute dismisses the same dialog that was shown.
        internalDialog = builder.create();
        internalDialog.show();
	}

	@Override
	protected Boolean doInBackground(Profile... params) {
		try {
            // saveProfileToDB catches its own exceptions and returns false, so this catch only
            // handles cases such as an empty params array.
            return saveProfileToDB(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
        internalDialog.dismiss();
        // notify listener
        listener.onProfileSaved(result);
	}

    private boolean saveProfileToDB(Profile profile){
        try {
            // The directory is the external storage root plus base path, package name and send
            // path. The result of mkdirs is ignored, so an already existing directory is fine.
            File dir = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName() + DataModel.getInstance().getSendPath());
            dir.mkdirs();
            // The path name is the profile's timestamp as 17 digits to the millisecond, so two
            // profiles with the same timestamp get the same path.
            SimpleDateFormat spf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String sdate = spf.format(profile.getDate().getTime());
            String pathProfile = dir.getAbsolutePath() + "/" + sdate;
            // Set before addProfile so the stored record already carries its path.
            profile.setPath(pathProfile);

            DataModel.getInstance().addProfile(profile);

            return true;

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    public interface OnProfileListener {
        public void onProfileSaved(boolean ok);
    }
}
