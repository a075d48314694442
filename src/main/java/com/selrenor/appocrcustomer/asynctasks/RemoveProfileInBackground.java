/*
 * Deletes a profile first on the server and then locally, on a background thread, and hands a
 * result code to the optional listener on the UI thread. The server step runs only when the
 * profile has an id, so a profile without one is removed locally only. The codes are "0" for
 * success, "-1" when the server delete failed and nothing local was touched, and "-2" when local
 * removal failed or an exception escaped.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;

public class RemoveProfileInBackground extends AsyncTask<Profile, Void, String> {

    private final AsyncListener listener;

    public RemoveProfileInBackground(AsyncListener listener){
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Void... params) {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Profile... params) {
        try {
            // remove from server
            if(params[0].getId() != null && !removeFromServer(params[0]))
                return "-1";

            // remove from local
            if(!removeFromLocal(params[0]))
                return "-2";

            return "0";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when params is empty or another exception escapes either step.
        return "-2";
    }

    @Override
    protected void onPostExecute(String result) {
        if(listener != null)
            listener.onTaskCompleted(result);
    }

    private boolean removeFromServer(Profile profile) {
        HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        boolean isOk = false;
        try {
            // url
            String url = DataModel.getInstance().getUrlEndpoint() + "Profile/" + URLEncoder.encode(profile.getId(), "UTF-8");
            HttpDelete delete = new HttpDelete(url);
            HttpResponse response = client.execute(delete);
             // The body is consumed so the connection is released whatever the status.
             if(response.getEntity() != null) response.getEntity().consumeContent();
            // Only 204 No Content counts as success; any other status is turned into an exception
            // so it is handled by the same catch as other errors.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                isOk = true;
            }else throw new Exception();
        }catch(IOException exception){

        }catch(Exception exception){
            exception.printStackTrace();
        }
        return isOk;
    }

    private boolean removeFromLocal(Profile profile) {
        try{
            // Images
            ArrayList<Image> images = profile.getImages();
            // Image files are deleted first, then the profile's own file, then the database
            // record. An exception partway leaves the record in place and yields "-2".
            for(Image image : images){
                Utils.deleteFile(image.getPath());
            }

            // file
            Utils.deleteFile(profile.getPath());

            // remove from database
            DataModel.getInstance().removeProfile(profile);

            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public interface AsyncListener {
        void onTaskCompleted(String result);
    }
}
