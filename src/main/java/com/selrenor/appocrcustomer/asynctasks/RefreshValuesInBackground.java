/*
 * An AsyncTask whose background step does nothing and returns null.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

public class RefreshValuesInBackground extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {
		return null;
	}

}
