/*
 * Prepares the app at start-up off the UI thread. It creates the app directory, opens the
 * database, then loads profiles, and stops at the first step that fails.
 * MainActivity.prepareAppFinish then receives true or false.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.selrenor.appocrcustomer.MainActivity;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.utils.Utils;

public class PrepareAppInBackground extends AsyncTask<Void, Void, String> {
	
	private Context context;
	private MainActivity parent;
	
	public PrepareAppInBackground(MainActivity mParent){
		parent = mParent;
		// The directory helper receives the application context, not the activity.
		context = parent.getApplicationContext();
	}
	
    @Override
    protected void onPreExecute() {
    	
    }

    @Override
    protected String doInBackground(Void... arg0) {
    	try{
    		
    		if(!Utils.prepareAppDirectory(context)){
    			return "-1";
    		}    		
    		
    		if(!DataModel.getInstance().openDB()){
    			return "-1";
    		} 
    		
    		// The returned profiles are not used here.
    		DataModel.getInstance().getProfiles();
    		
    	} catch(Exception e){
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
    	// Only "-1" counts as failure; any other status is reported as success.
    	if(status.compareTo("-1") == 0){
    		parent.prepareAppFinish(false);
    	} else{
    		parent.prepareAppFinish(true);
    	}
    }    
}
