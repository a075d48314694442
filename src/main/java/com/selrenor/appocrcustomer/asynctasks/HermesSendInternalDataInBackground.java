/*
 * Uploads the app's database file to a backup server as a multipart HTTPS POST while a
 * non-cancelable progress dialog is shown. The Boolean outcome goes to HermesActivity.databaseSent
 * after the dialog is dismissed. The request carries the file together with the Android release
 * and the current connectivity flag. Only an HTTP 201 response counts as success. sendLogs follows
 * the same pattern for a log file on external storage.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.selrenor.appocrcustomer.HermesActivity;
import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.sender.ConnectivityService;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class HermesSendInternalDataInBackground extends AsyncTask<Void, Void, Boolean> {
	
	private Context context;
	private Dialog internalDialog;
	private HermesActivity parent;
	
	public HermesSendInternalDataInBackground(HermesActivity mParent){
		parent = mParent;
		// The activity itself serves as the context for the dialog and for locating the files
		// directory.
		context = parent;
	}
	
    @Override
    protected void onPreExecute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(context.getString(R.string.processing));
		View dialogView = View.inflate(context, R.layout.dialog_processing,
				null);
        TextView textView = (TextView) dialogView.findViewById(R.id.DialogProcessingTitleTextView);        
        textView.setText(context.getString(R.string.hermes_internal_info_sending));
		builder.setView(dialogView);
		builder.setCancelable(false);
		internalDialog = builder.create();
		internalDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
    	try{ 	
    		// sendDB already catches its own exceptions, so this outer catch only covers what
    		// escapes them; any such failure also yields false.
    		return sendDB();
    	} catch(Exception e){
    		e.printStackTrace(); 
    	}
    	return false;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    	
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	internalDialog.dismiss();
    	// The parent receives false for any failure; it has no way to tell a network error from a
    	// rejected upload.
    	parent.databaseSent(result);
    }
    
    private boolean sendDB(){
    	// The target can be overridden through the system property "appocr.backupUrl"; otherwise
    	// the built-in default is used.
    	String url = System.getProperty("appocr.backupUrl", "https://203.0.113.10:5252/api/backup");

		// A new client is taken from the SSL factory for each upload.
		HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
	    
		try {
	    	HttpPost post = new HttpPost(url);
	 
	 		MultipartEntityBuilder builder = MultipartEntityBuilder.create();        	
	        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	        
	        // The database file is expected at <files dir>/database/selrenor_DB inside the app's
	        // private storage.
	        File backupDB = new File(context.getFilesDir().getPath() + "/database/", "selrenor_DB");
	        // The file goes under the part name "my_file". The text parts send the Android release
	        // string and "true" or "false" from ConnectivityService.
	        builder.addPart("my_file", new FileBody(backupDB));
	        builder.addTextBody("android_version", Build.VERSION.RELEASE);
	        builder.addTextBody("connected", Boolean.toString(ConnectivityService.isConnected()));
	        
	        HttpEntity entity = builder.build();
	        post.setEntity(entity);
	        HttpResponse response = client.execute(post);
	        
	        // The response body is read fully and the text is discarded; only the status code
	        // decides the result.
	        Utils.StreamToString(response.getEntity().getContent());
	    	// Only 201 Created counts as success. Any other code, for example 200, throws and is
	    	// caught below, so the method returns false.
	    	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
	    		return true;
	    	} else {
	    		throw new Exception();
	    	}
	    	
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();	    	
		}
		// Reached after either catch, so every failure path returns false.
		return false;
    }

    /**
     * Same upload steps as sendDB, but it sends <external
     * storage>/Android/data/<package>/logs/log.txt to a fixed URL with no text parts. It also
     * succeeds only on 201.
     */
    private boolean sendLogs(){
    	
    	String url = "https://203.0.113.10:5252/api/log";

		HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
	    
		try {
	    	HttpPost post = new HttpPost(url);
	 
	 		MultipartEntityBuilder builder = MultipartEntityBuilder.create();        	
	        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	        
	        File log = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
    				+ context.getPackageName() + "/logs/" , "log.txt");
	        builder.addPart("my_file", new FileBody(log));
	        
	        HttpEntity entity = builder.build();
	        post.setEntity(entity);
	        HttpResponse response = client.execute(post);
	        
	        Utils.StreamToString(response.getEntity().getContent());
	    	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
	    		return true;
	    	} else {
	    		throw new Exception();
	    	}
	    	
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();	    	
		}
		return false;
    }     
}
