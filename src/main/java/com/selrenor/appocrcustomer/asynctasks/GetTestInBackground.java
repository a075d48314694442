/*
 * Sends one GET to the public Slack api.test endpoint and parses the body as a JSON object,
 * keeping nothing from it. Errors are printed and ignored, doInBackground returns true in every
 * case, and onPostExecute writes a fixed debug log line whatever the outcome.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GetTestInBackground extends AsyncTask<Void, Void, Boolean> {

    protected Boolean doInBackground(Void... arg0) {
        // A new client is built for the call, as in the other tasks here.
        HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {
            // Execute the request
            HttpResponse response = client.execute(new HttpGet( "https://slack.com/api/api.test"));
            //Get the response
            InputStream inputStream = response.getEntity().getContent();
            String responseString = Utils.StreamToString(inputStream);

            // The parsed object is discarded; a body that is not JSON only throws into the catch
            // below.
            new JSONObject(responseString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    protected void onPostExecute(Boolean result) {
        Log.d("DEVSTUDIO","HOLA");
    }
}
