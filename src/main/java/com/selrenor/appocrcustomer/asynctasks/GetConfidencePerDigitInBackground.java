/*
 * Fetches server parameters from the Params endpoint and hands them to a listener on the UI thread
 * as a ResponseSplash. getConfidencePerDigit reads eight per-digit minimum OCR confidence
 * thresholds, for digits 1 to 8 in order, plus a flag that enables reviews. If the request, the
 * parsing or any of the nine keys fails, the listener receives null, so it must handle a null
 * argument.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.screens.splash.ResponseSplash;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GetConfidencePerDigitInBackground extends AsyncTask<Void, Void, ResponseSplash> {

    /**
     * Called once per execution, from onPostExecute on the UI thread.
     */
    private OnGetConfidencePerDigitListener listener;

    public interface OnGetConfidencePerDigitListener {
        public void onGetConfidencePerDigitFinished(ResponseSplash result);
    }

    public GetConfidencePerDigitInBackground(OnGetConfidencePerDigitListener listener){
        this.listener = listener;
    }

    @Override
    protected ResponseSplash doInBackground(Void... arg0) {
        return getConfidencePerDigit();
    }

    @Override
    protected void onPostExecute(ResponseSplash result) {
        listener.onGetConfidencePerDigitFinished(result);
    }

    /**
     * Load confidences per counter digit
     *
     * @return response splash
     */
    private ResponseSplash getConfidencePerDigit() {

        HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        // Stays null unless every key parses, which is how the listener can tell the fetch failed.
        ResponseSplash responseSplash = null;
        try {
            // Execute the request
            HttpResponse response = client.execute(new HttpGet( DataModel.getInstance().getUrlEndpoint()+"Params"));
            //Get the response
            InputStream inputStream = response.getEntity().getContent();
            String responseString = Utils.StreamToString(inputStream);

            JSONObject jsonObject = new JSONObject(responseString);
            // Position i holds the threshold for digit i+1; getDouble throws if a key is absent or
            // not numeric, which discards the whole response.
            float[] confidences = {
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit1"),
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit2"),
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit3"),
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit4"),
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit5"),
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit6"),
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit7"),
                    (float) jsonObject.getDouble("cfg_ocrService_mobile_MinOcrConfidenceForDigit8"),
            };

            // getBoolean accepts a JSON boolean or the strings "true" and "false"; any other value
            // throws and the result stays null.
            boolean enableReviews = jsonObject.getBoolean("cfg_enable_reviews");

            responseSplash = new ResponseSplash(confidences, enableReviews);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return responseSplash;
    }
}
