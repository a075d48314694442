/*
 * Sends a profile's edited name and notification settings to the server as a JSON PUT in the
 * background. Only after a 200 reply does it apply those values to the Profile object and the
 * local database. The profile comes as the execute argument, and the new values come from the
 * constructor. The result code then goes straight to the ImagesActivity that started the task.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.ImagesActivity;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class UpdateProfileInBackground extends AsyncTask<Profile, Void, String> {

    /**
     * Gets the result code through profileUpdated, called on the UI thread.
     */
    private ImagesActivity parent;
    private String name;
    private Calendar notificationHour;
    private boolean notificationHourEnabled;

    public UpdateProfileInBackground(ImagesActivity parent, String name, Calendar notificationHour, boolean notificationHourEnabled)
    {
        this.parent = parent;
        this.name = name;
        this.notificationHour = notificationHour;
        this.notificationHourEnabled = notificationHourEnabled;
    }

    @Override
    protected String doInBackground(Profile... profiles) {
        try {
            // Only the first argument is used. Executing with no profile throws here, and the code
            // returned is "-2".
            Profile profile = profiles[0];
            // A server failure returns "-1" before anything local changes, so the profile keeps
            // its old values. An exception while saving locally gives "-2".
            if(!updateProfileOnServer(profile)) return "-1"; // Error servidor
            updateProfileOnDataBase(profile);
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "-2";
        }
    }

    @Override
    protected void onPostExecute(String resultCode) {
        parent.profileUpdated(resultCode);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    private boolean updateProfileOnServer(Profile profile)
    {
        HttpClient httpClient = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {
            // The profile id is URL-encoded as UTF-8 and appended as a path segment after
            // Profile/.
            HttpPut request = new HttpPut(DataModel.getInstance().getUrlEndpoint() + "Profile/" + URLEncoder.encode(profile.getId(), "UTF-8"));
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Accept", "application/json");
            request.setHeader("Connection", "Close");
            JSONObject jsonObjSend = new JSONObject();
            jsonObjSend.put("prf_name", name);
            jsonObjSend.put("prf_cups", profile.getCups());
            String notificationHourString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(notificationHour.getTime());
            jsonObjSend.put("prf_notification_hour", notificationHourString);
            // Integer division to whole hours, as in profile creation, but sent here as a JSON
            // number rather than text.
            jsonObjSend.put("prf_notification_hour_offset", (TimeZone.getDefault().getRawOffset() / 1000 / 3600));
            jsonObjSend.put("prf_allow_notifications", notificationHourEnabled);
            request.setEntity(new ByteArrayEntity(jsonObjSend.toString().getBytes("UTF8")));
            HttpResponse response = httpClient.execute(request);
            if (response.getEntity() != null)
                response.getEntity().consumeContent();
            // Only 200 OK counts as success. Any other status throws and the method returns false.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new Exception();
            return true;
        } catch (IOException e) {
        } catch (Exception e) {
            String debugMsgForEmail = profile.getCups() + " - " + e.getMessage();
            e.printStackTrace();
        }
        return false;
    }

    private void updateProfileOnDataBase(Profile profile)
    {
        // The new values are applied to the in-memory profile first, then the whole profile is
        // written through DataModel.
        profile.setName(name);
        profile.setNotificationHour(notificationHour);
        profile.setNotificationHourEnabled(notificationHourEnabled);
        DataModel.getInstance().updateProfile(profile);
    }

}
