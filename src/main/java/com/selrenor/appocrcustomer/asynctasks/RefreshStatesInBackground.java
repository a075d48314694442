/*
 * Runs one long-lived worker thread that, each time a permit is released on a semaphore, loads the
 * images and profiles awaiting a status check from DataModel. It asks the server for their status
 * in one GET request and writes any changed states back through DataModel. initialize creates the
 * singleton and starts the thread, and refreshStates requests a pass. Each release adds one
 * permit, so several requests made during a pass cause that many further passes. getState reports
 * whether a pass is running, and listeners are told after a pass whose reply was fully parsed.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.util.Log;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.sender.ConnectivityService;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class RefreshStatesInBackground {

    /**
     * Profiles matched by the prf_id of the profile object nested inside each entry of the reply's
     * images array; these ids are not added to the query.
     */
    private static HashMap<String, Profile> profilesToValidate;
    /**
     * Profiles whose keys become profileId query parameters and are matched against the reply's
     * profiles array.
     */
    private static HashMap<String, Profile> profilestoRefresh;
    /**
     * Images keyed by image id: keys become imageId query parameters, and values are updated in
     * place from the reply's images array.
     */
    private static HashMap<String, Image> imagesToRefresh;

    public interface OnImageDataChangeListener {
        void onImageDataChangeEvent();
    }

    /**
     * Copy-on-write, so notifyListeners on the worker thread can iterate while other threads add
     * or remove listeners without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<OnImageDataChangeListener> eventListeners = new CopyOnWriteArrayList<OnImageDataChangeListener>();

    /**
     * Starts with zero permits, so the worker blocks at acquire until the first refreshStates
     * call; each release lets exactly one pass run.
     */
    private static Semaphore semaphore = new Semaphore(0, true);

    // states
    public static int WAITING = 0;
    public static int SENDING = 1;

    /**
     * volatile so that getState on another thread sees the worker's latest write of SENDING or
     * WAITING.
     */
    private static volatile int state = WAITING;

    private static RefreshStatesInBackground instance = null;

    private static Thread senderThread;

    protected RefreshStatesInBackground(){
    }

    /**
     * Only the thread started here consumes semaphore permits, so refreshStates has no visible
     * effect until this has been called.
     */
    public static void initialize(){
        instance = null;

        getInstance();
        startProces();
    }

    /**
     * Gets the RefreshStatesInBackground instance.
     *
     * @return      RefreshStatesInBackground instance
     */
    public static RefreshStatesInBackground getInstance() {

        if(instance == null) {
            instance = new RefreshStatesInBackground();
        }

        return instance;
    }

    /**
     * Listener registration
     *
     * @param listener
     */
    public void addListener( OnImageDataChangeListener listener ) {
        eventListeners.add( listener );
    }

    /**
     * Listener removal
     *
     * @param listener
     */
    public void removeListener( OnImageDataChangeListener listener ) {
        eventListeners.remove( listener );
    }

    /**
     * We notify the listeners of the event by calling onImageDataChangeEvent
     */
    public static void notifyListeners() {
        // Listeners run on the calling thread, which for a refresh pass is the worker thread
        // rather than the UI thread.
        for( OnImageDataChangeListener listener : eventListeners )
            listener.onImageDataChangeEvent();
    }

    private static void startProces()
    {

        senderThread = new Thread(new Runnable() {

            public void run()
            {
                while(true){
                    try {
                        // An InterruptedException here falls into the catch below and the loop
                        // goes round again, so interruption does not end the thread.
                        semaphore.acquire();
                        state = SENDING;
                        boolean cmdsIsOk = false;
                        // Without a connection the pass is skipped and the permit is already used
                        // up, so the request is not retried until refreshStates is called again.
                        if (ConnectivityService.isConnected())
                        {
                            // The maps are reloaded from DataModel on every pass, so entries added
                            // since the last pass are included.
                            profilestoRefresh = DataModel.getInstance().getProfilesToRefresh();
                            profilesToValidate = DataModel.getInstance().getProfilesToValidate();
                            imagesToRefresh = DataModel.getInstance().getImagesToRefresh();
                            cmdsIsOk = refreshState();
                            if(cmdsIsOk) notifyListeners();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reset whether the pass succeeded, failed or was skipped.
                    state = WAITING;
                    Log.d("DOONAMIS", "TEST");
                }
            }
        });

        senderThread.start();
    }

    private static boolean refreshState()
    {
        // A new client is built for every pass.
        HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        boolean isOk = false;
        try{
            // url
            String args = null;
            // One repeated parameter per key, images first: images a and b with profile p give
            // imageId=a&imageId=b&profileId=p.
            for(String key : imagesToRefresh.keySet()){
                if(args == null)
                    args = "imageId=" + URLEncoder.encode(key, "UTF-8");
                else
                    args += "&imageId=" + URLEncoder.encode(key, "UTF-8");
            }
            for(String key : profilestoRefresh.keySet()){
                if(args == null)
                    args = "profileId=" + URLEncoder.encode(key, "UTF-8");
                else
                    args += "&profileId=" + URLEncoder.encode(key, "UTF-8");
            }

            // When both maps are empty, args is still null and string concatenation appends the
            // text null to the URL.
            String url = DataModel.getInstance().getUrlEndpoint() + "Profile/?" + args;
            HttpGet get = new HttpGet(url);

            HttpResponse response = client.execute(get);

            // A body that is not a JSON object makes the constructor throw, which the general
            // catch turns into a false result.
            String body = Utils.StreamToString(response.getEntity().getContent());
            JSONObject jobject = new JSONObject(body);
            JSONArray jarray;

            // images
            jarray = jobject.optJSONArray("images");
            // A reply without an images array skips this block. Each entry may update an image
            // and, separately, the profile embedded in it.
            if(jarray != null){
                for(int i=0; i<jarray.length(); i++) {
                    JSONObject image = jarray.getJSONObject(i);

                    // image
                    String id = image.optString("image_id", null);
                    Image img = null;
                    if(id != null) {
                        // Ids the server returns that are not in imagesToRefresh are ignored.
                        img = imagesToRefresh.get(id);
                        if(img != null) {
                            String status = image.optString("image_status", null);
                            if (status != null) {
                                // Only PROCESSED and DISCARDED change the image; any other status
                                // leaves it unchanged and unsaved.
                                if (status.equals("PROCESSED")) {
                                    img.setState(Image.State.PROCESSED);
                                    // The server value is set to null when the reply lacks the
                                    // key.
                                    img.setServerValue(image.optString("meter_reading_value_server", null));
                                    DataModel.getInstance().updateImage(img);
                                } else if (status.equals("DISCARDED")) {
                                    img.setState(Image.State.DISCARDED);
                                    img.setRejection(image.optString("rejection_reason", null));
                                    DataModel.getInstance().updateImage(img);
                                }
                            }
                        }
                    }

                    // profile
                    JSONObject prfle = image.optJSONObject("profile");
                    if(prfle != null) {
                        id = prfle.optString("prf_id", null);
                        if (id != null) {
                            Profile profile = profilesToValidate.get(id);
                            if(profile != null) {
                                String status = prfle.optString("prf_status", null);
                                if (status != null) {
                                    if (status.equals("PROCESSED")) {
                                        profile.setState(Profile.State.PROCESSED);
                                        profile.setSerial(prfle.optString("prf_meter_serial", null));
                                    } else if (status.equals("DISCARDED")) {
                                        // A discarded profile is moved back to NO_PHOTO rather
                                        // than to a discarded state.
                                        profile.setState(Profile.State.NO_PHOTO);
                                    }
                                    // isNull is true for a missing key or an explicit JSON null,
                                    // so an existing model is kept unless the reply carries a
                                    // value.
                                    if(!prfle.isNull("prf_model_numerical_id"))
                                        profile.setModel(prfle.optString("prf_model_numerical_id", null));
                                    // Unlike the model, cups is always overwritten, with null when
                                    // the key is absent.
                                    profile.setCups(prfle.optString("prf_cups", null));
                                    // Saved whenever the status is non-null, even one other than
                                    // PROCESSED or DISCARDED, because the model and cups may still
                                    // have changed.
                                    DataModel.getInstance().updateProfile(profile);

                                }
                            }
                        }
                    }

                }
            }

            // profiles
            jarray = jobject.optJSONArray("profiles");
            if(jarray != null){
                for(int i=0; i<jarray.length(); i++) {
                    JSONObject prfle = jarray.getJSONObject(i);
                    if (prfle != null) {
                        String id = prfle.optString("prf_id", null);
                        if (id != null) {
                            Profile profile = profilestoRefresh.get(id);
                            if(profile != null) {
                                // pending_image true means the profile still needs a photo; false
                                // or missing marks it PROCESSED.
                                if(prfle.optBoolean("pending_image", false))
                                    profile.setState(Profile.State.PENDING_TO_TAKE_IMAGE);
                                else
                                    profile.setState(Profile.State.PROCESSED);
                                // Here the model is overwritten unconditionally, with null when
                                // absent.
                                profile.setModel(prfle.optString("prf_model_numerical_id", null));
                                DataModel.getInstance().updateProfile(profile);
                            }
                        }
                    }
                }
            }

            // Reached only after the whole reply is handled. Any exception before this leaves isOk
            // false, so the worker notifies no listener.
            isOk = true;
        }catch(IOException exception){

        }catch(Exception exception){
            exception.printStackTrace();
        }
        return isOk;
    }

    /**
     * Releases one permit. Calls made before initialize accumulate permits that the worker
     * consumes once it starts.
     */
    public static void refreshStates(){
        if (semaphore != null) {
            semaphore.release();
        }
    }

    /**
     * Gets the refresh state.
     *
     * @return      The state.
     */
    public static int getState(){
        return state;
    }
}
