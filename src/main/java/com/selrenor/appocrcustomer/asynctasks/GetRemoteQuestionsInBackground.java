/*
 * Downloads every question for the current remote help id and rebuilds the shared DataModel
 * question list from them, then tells a listener whether it worked. getRemoteQuestions sends a GET
 * with the URL-encoded help id, parses the body as a JSON array, clears the list and appends one
 * Question per element in server order. Dates use the pattern "yyyy-MM-dd'T'HH:mm:ss" and are
 * shifted by the device time zone offset. The listener receives true on success and false on any
 * failure.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Question;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetRemoteQuestionsInBackground extends AsyncTask<Void, Void, Boolean> {

    private OnGetRemoteQuestionsListener listener;

    public interface OnGetRemoteQuestionsListener {
        public void onGetRemoteQuestionsFinished(Boolean result);
    }

    public GetRemoteQuestionsInBackground(OnGetRemoteQuestionsListener listener){
        this.listener = listener;
    }

    protected void onPreExecute() {
    }

    protected Boolean doInBackground(Void... arg0) {
        try {
             return getRemoteQuestions();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void onProgressUpdate(Void... progress) {
    }

    protected void onPostExecute(Boolean result) {
        listener.onGetRemoteQuestionsFinished(result);
    }

    private boolean getRemoteQuestions() {

        HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {

            // URLEncoder.encode throws on a null id, so a help id must already be set; otherwise
            // the generic catch returns false.
            String remoteHelpId = DataModel.getInstance().getRemoteHelpId();

            // Execute the request
            HttpResponse response = client.execute(new HttpGet( DataModel.getInstance().getUrlEndpoint()+"Question/?hlp_id=" + URLEncoder.encode(remoteHelpId, "UTF-8")));
            //Get the response
            InputStream inputStream = response.getEntity().getContent();
            String responseString = Utils.StreamToString(inputStream);

            JSONArray jsonArray = new JSONArray(responseString);

            // The list is cleared only after the body parsed as an array, so a network or parse
            // error before this point leaves the previous questions in place.
            DataModel.getInstance().getQuestions().clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Question question = new Question();

                // optString with a null default leaves the field null when the key is absent.
                question.setId(jsonObject.optString("que_id", null));

                String dateStr = jsonObject.optString("que_date", null);
                if (dateStr != null) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(format.parse(dateStr));

                    Calendar userCal = Calendar.getInstance();
                    // The offset is looked up for the instant userCal holds right now, the current
                    // time; for a zone at UTC+2 this adds 7,200,000 ms to the parsed time.
                    userCal.setTimeInMillis(cal.getTimeInMillis() + TimeZone.getDefault().getOffset(userCal.getTimeInMillis()));

                    question.setDate(userCal);
                }

                question.setSubject(jsonObject.optString("que_subject", null));
                question.setAnswer(jsonObject.optString("que_answer", null));

                DataModel.getInstance().getQuestions().add(question);
            }
        }
        catch (IOException e) {
            // I/O errors return false quietly; any other error also prints its stack trace.
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
