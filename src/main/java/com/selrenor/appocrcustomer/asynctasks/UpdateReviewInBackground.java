/*
 * Posts a review value for a profile as JSON to the Review endpoint in the background. It reports
 * true or false to the listener on the UI thread.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class UpdateReviewInBackground extends AsyncTask<Void, Void, Boolean> {

    private OnUpdateReviewCompleted listener;
    private String profileId;
    private int value;

    public UpdateReviewInBackground(OnUpdateReviewCompleted listener, String profileId, int value)
    {
        this.listener = listener;
        this.profileId = profileId;
        this.value = value;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Every failure, including an exception, reaches the listener as false. There is no
        // separate error code.
        return updateReview();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(listener != null)
            listener.onReviewSended(result);
    }

    private boolean updateReview()
    {
        HttpClient httpClient = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {
            HttpPost request = new HttpPost(DataModel.getInstance().getUrlEndpoint() + "Review");
            JSONObject jsonObjSend = new JSONObject();
            jsonObjSend.put("prf_id", profileId);
            jsonObjSend.put("rvw_value", value);
            request.setHeader("Content-Type", "application/json");
            request.setEntity(new StringEntity(jsonObjSend.toString()));
            HttpResponse response = httpClient.execute(request);
            // The reply body is closed without being read, because only the status matters.
            InputStream postResponseStream = response.getEntity().getContent();
            postResponseStream.close();

            // Only 200 OK yields true. Any other status, including 201, yields false.
            return (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface OnUpdateReviewCompleted
    {
        /**
         * Receives true only when the server answered 200.
         */
        void onReviewSended(Boolean result);
    }

}
