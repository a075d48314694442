/*
 * Posts a new question subject to the server's Question endpoint on a background thread and
 * reports success to a RemoteHelpFragment on the UI thread. doInBackground hands the first
 * Question to sendRemoteQuestion. That method builds a JSON body from the shared DataModel's
 * remote help id and the subject, and treats only HTTP 201 as success. On success it fills the
 * question's id and date from the reply, stores a server-issued help id if none was held yet, and
 * inserts the question at the head of the DataModel question list; any failure yields false.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.RemoteHelpFragment;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Question;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CreateRemoteQuestionInBackground extends AsyncTask<Question, Void, Boolean> {
    /**
     * Receives onQuestionCreated with the task's result once the background work ends.
     */
    private RemoteHelpFragment parent;

    public CreateRemoteQuestionInBackground(RemoteHelpFragment parent) {
        this.parent = parent;
    }

    protected void onPreExecute() {
    }

    protected Boolean doInBackground(Question... question) {
        try {
            // Only the first Question argument is sent; any further arguments are ignored.
            return sendRemoteQuestion(question[0]);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void onProgressUpdate(Void... progress) {
    }

    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread, so the fragment callback may update views directly.
        parent.onQuestionCreated(result);
    }

    private boolean sendRemoteQuestion(Question question) {
        HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {
            HttpPost post = new HttpPost(DataModel.getInstance().getUrlEndpoint()+"Question");
            JSONObject jsonResquest = new JSONObject();

            // The help id may be null on the first question of a session; the server's reply then
            // supplies one, which is stored below.
            jsonResquest.put("hlp_id", DataModel.getInstance().getRemoteHelpId());
            jsonResquest.put("que_subject", question.getSubject());

            //Add the json to the post
            post.setHeader("Content-Type", "application/json");
            post.setEntity(new StringEntity(jsonResquest.toString(), "UTF-8"));

            HttpResponse response = client.execute(post);
            InputStream inputStream = response.getEntity().getContent();
            String responseString = Utils.StreamToString(inputStream);

            // Any status other than 201 Created throws into the generic catch, returning false
            // without touching the model.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                JSONObject JSONresult = new JSONObject(responseString);

                // Only a reply received while no help id is held can set it; an existing id is
                // never overwritten.
                if(DataModel.getInstance().getRemoteHelpId() == null) {
                    String remoteHelpId = JSONresult.optString("hlp_id", null);
                    if (remoteHelpId != null) {
                        DataModel.getInstance().setRemoteHelpId(remoteHelpId);
                    }
                }
                question.setId(JSONresult.optString("que_id", null));

                String dateStr = JSONresult.optString("que_date", null);
                if (dateStr != null) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    Calendar cal = Calendar.getInstance();
                    // The server's UTC timestamp is shifted by the device zone offset, as the
                    // question list fetch does.
                    cal.setTime(format.parse(dateStr));
                    cal.setTimeInMillis(cal.getTimeInMillis() + TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
                    question.setDate(cal);
                }

                // Index 0 puts the newest question first in the shared list.
                DataModel.getInstance().getQuestions().add(0,question);
            } else {
                throw new Exception();
            }
        }
        catch (IOException e) {
            // Network failures return false without printing a stack trace.
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
