/*
 * Runs a long-lived worker thread that, each time refreshStates is called, asks the server for the
 * processing status of Hermes images still awaiting a result and stores any changes. The static
 * semaphore starts with no permits, so the worker blocks until refreshStates releases one, and
 * each release allows one pass. A pass runs only when connected and when images are pending; it
 * sends a GET with one imageId parameter per pending id, marks images PROCESSED or DISCARDED from
 * the reply, saves them through DataModel, and notifies listeners if the request succeeded.
 * Releases made before initialize stay as permits and are handled once the worker starts.
 */
package com.selrenor.appocrcustomer.asynctasks;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.sender.ConnectivityService;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class HermesRefreshStatesInBackground {

    public interface OnHermesImageDataChangeListener {
        public void onHermesImageDataChangeEvent();
    }

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while notifyListeners iterates on
     * the worker thread.
     */
    private static CopyOnWriteArrayList<OnHermesImageDataChangeListener> eventListeners = new CopyOnWriteArrayList<>();

    /**
     * Fair semaphore with zero initial permits; permits add up, so three refreshStates calls
     * during one pass lead to three further passes.
     */
    private static Semaphore semaphore = new Semaphore(0, true);
    private static Thread senderThread;

    public static int SENDING = 1;
    public static int WAITING = 0;

    private static volatile int state = WAITING;
    private static HermesRefreshStatesInBackground instance = null;
    /**
     * Keyed by image id; replaced at the start of each pass that is connected and then read by
     * refreshHermesImagesState on the same worker thread.
     */
    private static HashMap<String, HermesImage> hermesImagesToRefresh;

    protected HermesRefreshStatesInBackground() {
    }

    public static void initialize() {
        // Resets the singleton; each call also starts another worker thread, and all of them share
        // the one semaphore, so each permit wakes only one of them.
        instance = null;
        getInstance();
        startProces();
    }

    public static HermesRefreshStatesInBackground getInstance() {
        if (instance == null) {
            instance = new HermesRefreshStatesInBackground();
        }
        return instance;
    }

    public void addListener(OnHermesImageDataChangeListener eventListener) {
        eventListeners.add(eventListener);
    }

    public void removeListener(OnHermesImageDataChangeListener eventListener) {
        eventListeners.remove(eventListener);
    }

    /**
     * Runs on the worker thread, so a listener that updates views must move that work to the UI
     * thread.
     */
    public static void notifyListeners() {
        for (OnHermesImageDataChangeListener eventListener : eventListeners) {
            eventListener.onHermesImageDataChangeEvent();
        }
    }

    private static void startProces() {
        Runnable worker = new Runnable() {
            public void run() {
                // The loop never ends, and exceptions are caught inside it so that one failing
                // pass does not stop the thread.
                while (true) {
                    try {
                        semaphore.acquire();
                        // state is a volatile static field written by the worker and read via
                        // getState from other threads.
                        state = SENDING;

                        boolean refreshed = false;
                        if (ConnectivityService.isConnected()) {
                            hermesImagesToRefresh = DataModel.getInstance().getHermesImagesToRefresh();
                            if (hermesImagesToRefresh.size() > 0) {
                                refreshed = refreshHermesImagesState();
                                // Listeners are told about every pass whose request and parsing
                                // succeeded, even if no image changed state.
                                if (refreshed) {
                                    notifyListeners();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reset after every pass, including passes that failed or found nothing to do.
                    state = WAITING;
                }
            }
        };
        senderThread = new Thread(worker);
        senderThread.start();
    }

    private static boolean refreshHermesImagesState() {

        HttpClient client = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {


            // Built from the map's keys, which is non-empty here; ids a and b yield
            // "imageId=a&imageId=b".
            String urlVariables = null;
            for (String id : hermesImagesToRefresh.keySet()) {
                if(urlVariables == null) {
                    urlVariables = "imageId=" + URLEncoder.encode(id, "UTF-8");
                }
                else {
                    urlVariables += "&imageId=" + URLEncoder.encode(id, "UTF-8");
                }
            }

            // Execute the request
            HttpResponse response = client.execute(new HttpGet( DataModel.getInstance().getUrlEndpoint()+"Image/?"+urlVariables));
            //Get the response
            InputStream inputStream = response.getEntity().getContent();
            String responseString = Utils.StreamToString(inputStream);
            JSONArray jsonArray = new JSONArray(responseString);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String imageId = jsonObject.optString("image_id", null);
                if (imageId != null) {
                    HermesImage hermesImage = hermesImagesToRefresh.get(imageId);
                    // Entries in the reply for ids that were not requested are skipped.
                    if (hermesImage != null) {
                        String image_status = jsonObject.optString("image_status", null);
                        if (image_status != null) {
                            // Any status other than PROCESSED or DISCARDED leaves the image as it
                            // was.
                            if (image_status.equals("PROCESSED")) {
                                hermesImage.setState(Image.State.PROCESSED);
                                hermesImage.setServerValue(jsonObject.optString("meter_reading_value_server", null));
                                DataModel.getInstance().updateHermesImage(hermesImage);
                            } else if (image_status.equals("DISCARDED")) {
                                hermesImage.setState(Image.State.DISCARDED);
                                DataModel.getInstance().updateHermesImage(hermesImage);
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void refreshStates() {
        // Adds one permit and returns at once; it does not wait for the pass to run.
        if (semaphore != null) {
            semaphore.release();
        }
    }

    public static int getState() {
        // SENDING while a pass is in progress, WAITING otherwise.
        return state;
    }
}
