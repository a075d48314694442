/*
 * Checks one string value against a remote HTTP endpoint on a background thread and reports "1"
 * (valid), "0" (not valid) or "-1" (no answer). The result goes to whichever callback target the
 * chosen constructor stored. doInBackground hands the first parameter to validateCUPS, which
 * URL-encodes it into the query of a POST to the endpoint held by DataModel and reads the "Valid"
 * boolean from the JSON reply. The cancel flag and httpPost are shared between the worker thread
 * and onCancelled.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.CreateProfileFragment;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class ValidateCUPSInBackground extends AsyncTask<String, Void, String> {

    private static final int HTTP_TIMEOUT_CONNECTION = 60000;
    private static final int HTTP_TIMEOUT_SOCKET = 60000;

    private CreateProfileFragment parent;
    private OnValidationListener listener;

    private HttpPost httpPost;

    private boolean cancel=false;

    public interface OnValidationListener {
        void validationFinished(String validated);
    }

    public ValidateCUPSInBackground(CreateProfileFragment parent) {
        this.parent = parent;
    }

    public ValidateCUPSInBackground(OnValidationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Sets the flag that stops validateCUPS from starting a request, and aborts the request if one
     * was already built. A cancelled AsyncTask gets this call instead of onPostExecute, so neither
     * callback receives a result.
     */
    @Override
    protected void onCancelled() {
        try {
            super.onCancelled();
            cancel = true;
            if (httpPost != null)
                httpPost.abort();
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is used; calling execute with no arguments makes this line
        // throw.
        return validateCUPS(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Each constructor fills only one of the two targets, so in practice exactly one of these
        // callbacks fires.
        if(parent!=null)
            parent.cupsValidated(result);
        if(listener!=null) {
            listener.validationFinished(result);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    private String validateCUPS(String cups) {
        // Stays "-1" when the task was cancelled before starting, on any exception, and on any
        // non-200 status.
        String result = "-1";
        if(!cancel) {
            HttpClient client = SSLHttpClientFactory.getInstance().getNewCustomSSLHttpClient(HTTP_TIMEOUT_CONNECTION, HTTP_TIMEOUT_SOCKET);
            String encodedCups;
            try {
                // Encoding keeps characters such as spaces or '&' from breaking the query string;
                // for example, "A B&C" becomes "A+B%26C".
                encodedCups = URLEncoder.encode(cups, "UTF-8");
                httpPost = new HttpPost(DataModel.getInstance().getUrlEndpoint() + "CupsV2?cups=" + encodedCups);
                HttpResponse response = client.execute(httpPost);
                String content = Utils.StreamToString(response.getEntity().getContent());
                // The body is read before the status is checked. A non-200 reply is turned into an
                // exception so that the generic catch leaves the result at "-1".
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new Exception();
                } else {
                    JSONObject json = new JSONObject(content);
                    // A missing "Valid" key gives "0", not "-1". Malformed JSON throws and is
                    // caught, which leaves "-1".
                    boolean valid = json.optBoolean("Valid", false);
                    result = valid ? "1" : "0";
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
