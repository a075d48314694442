/*
 * Registers this device's push token with the server on a background thread. The constructor
 * captures the stored token. run() collects the non-null profile ids and the remote help id from
 * DataModel and, if either is present, POSTs them to the "Device" endpoint as JSON, along with the
 * token, the platform and the device language.
 */
package com.selrenor.appocrcustomer.fcm;

import android.content.Context;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.push.C2DMessaging;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushRegistrationThread extends Thread {

    private final String registrationId;

    public PushRegistrationThread(Context context) {
        // The token is read when the thread is created, not when it runs, so a token stored later
        // is not sent by this instance.
        this.registrationId = C2DMessaging.getRegistrationId(context);
    }


    @Override
    public void run() {
        try {
            HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();

            HttpPost httpPost = new HttpPost(DataModel.getInstance().getUrlEndpoint() + "Device");

            JSONArray perfiles = new JSONArray();
            for (Profile profile : DataModel.getInstance().getProfiles()) {
                // Profiles without an id are left out of the array.
                if (profile.getId() != null) {
                    perfiles.put(profile.getId());
                }
            }

            String remoteHelpId = DataModel.getInstance().getRemoteHelpId();

            // With no profile ids and no help id, nothing is sent at all.
            if (perfiles.length() > 0 || remoteHelpId != null) {

                JSONObject json = new JSONObject();
                json.put("profiles", perfiles);
                // org.json drops a key whose value is null, so a null help id or token is left out
                // of the body rather than sent as null.
                json.put("hlp_id", remoteHelpId);
                json.put("device_token", this.registrationId);
                json.put("platform", "android-fcm");
                json.put("locale", Locale.getDefault().getLanguage());

                httpPost.setHeader("Content-Type", "application/json");

                StringEntity entity = new StringEntity(json.toString());
                httpPost.setEntity(entity);

                HttpResponse response = client.execute(httpPost);
                // consume content to close httpconnection inmediatly and use connection for other queries
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
