/*
 * Uploads queued Hermes meter images to the server on one long-lived background thread. initialize
 * resets the singleton and starts that thread, which blocks on a fair semaphore; each
 * sendAvailableData call releases one permit, which wakes the thread for one pass over DataModel's
 * pending list. A pass sends the images in order as multipart POSTs, marking each one SENDING, and
 * stops at the first failure after putting that image back to PENDING_TO_SEND. A 201 Created reply
 * stores the server ids and marks the image PENDING_TO_VALIDATE. Listeners are notified after
 * every state change, and getState reports whether a pass is running.
 */
package com.selrenor.appocrcustomer.sender;

import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class HermesBackgroundSender {

    private static ArrayList<HermesImage> hermesImagesToSend;
    /**
     * The semaphore starts with zero permits, so the thread waits until sendAvailableData releases
     * one; several releases queue several passes.
     */
    private static Semaphore semaphore = new Semaphore(0, true);
    private static Thread senderThread;

    /**
     * Values stored in state and returned by getState.
     */
    public static int WAITING = 0;
    public static int SENDING = 1;

    /**
     * Declared volatile so that other threads calling getState see the sender thread's latest
     * write.
     */
    private static volatile int state = WAITING;

    public interface OnHermesDataChangeListener {
        public void onHermesDataChangeEvent();
    }

    private static CopyOnWriteArrayList<OnHermesDataChangeListener> eventListeners = new CopyOnWriteArrayList<OnHermesDataChangeListener>();

    private static HermesBackgroundSender instance = null;

    protected HermesBackgroundSender() {
    }

    /**
     * Drops any existing instance and starts a new sender thread on every call.
     */
    public static void initialize() {
        instance = null;
        getInstance();
        startProces();
    }

    public static HermesBackgroundSender getInstance() {
        if (instance == null) {
            instance = new HermesBackgroundSender();
        }
        return instance;
    }

    public void addListener(OnHermesDataChangeListener listener) {
        eventListeners.add(listener);
    }

    public void removeListener(OnHermesDataChangeListener listener) {
        eventListeners.remove(listener);
    }

    private static void notifyListeners() {
        for (OnHermesDataChangeListener listener : eventListeners) {
            listener.onHermesDataChangeEvent();
        }
    }

    private static void startProces() {
        senderThread = new Thread(new Runnable() {
            public void run() {
                // Loops forever: each permit yields one pass, exceptions are printed, and state
                // returns to WAITING before the next wait.
                while (true) {
                    try {
                        semaphore.acquire();
                        state = SENDING;
                        // Re-reads the pending list from DataModel at the start of each pass.
                        hermesImagesToSend = DataModel.getInstance().getHermesImagesToSend();
                        if (hermesImagesToSend.size() > 0) {
                            sendHermesImages();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    state = WAITING;
                }
            }
        });
        senderThread.start();
    }

    /**
     * Example: with three pending images where the second upload fails, the first ends
     * PENDING_TO_VALIDATE, the second returns to PENDING_TO_SEND, and the third is not tried until
     * the next permit.
     */
    private static void sendHermesImages() {
        for (HermesImage hermesImage : hermesImagesToSend) {
            hermesImage.setState(Image.State.SENDING);
            notifyListeners();
            boolean result = sendHermesImage(hermesImage);
            if (!result) {
                hermesImage.setState(Image.State.PENDING_TO_SEND);
                notifyListeners();
                break;
            } else
                notifyListeners();
        }
    }

    private static boolean sendHermesImage(HermesImage hermesImage) {
        // A new SSL-capable client is obtained from the factory for each image.
        HttpClient httpClient = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        boolean result = false;
        try {
            // The endpoint is the DataModel base URL with "HermesImage" appended directly, with no
            // separator added.
            HttpPost httpPost = new HttpPost(DataModel.getInstance().getUrlEndpoint() + "HermesImage");
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            File my_file = new File(hermesImage.getPath());
            builder.addPart("my_file", new FileBody(my_file));
            // Optional metadata fields are added only when they are non-null; absent ones are left
            // out of the form.
            if (hermesImage.getCups() != null)
                builder.addTextBody("prf_cups",hermesImage.getCups());
            if (hermesImage.getMeterId() != null)
                builder.addTextBody("prf_meter_serial_value",hermesImage.getMeterId());
            if (hermesImage.getOperId() != null)
                builder.addTextBody("oper_id",hermesImage.getOperId());
            if (hermesImage.getOperName() != null)
                builder.addTextBody("oper_name",hermesImage.getOperName());
            if (hermesImage.getBrand() != null)
                builder.addTextBody("mh_brand",hermesImage.getBrand());
            if (hermesImage.getModel() != null)
                builder.addTextBody("mh_model",hermesImage.getModel());


            builder.addTextBody("image_input_channel_version","4");
            if (hermesImage.isOCRError()) {
                builder.addTextBody("image_status_result", "NOK");
                builder.addTextBody("image_status_reason_nok", "");
            } else
                builder.addTextBody("image_status_result", "OK");

            Date dt = hermesImage.getDate().getTime();
            // Formats the date as day/month/year hours:minutes:seconds, using the device's default
            // locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            String df = simpleDateFormat.format(dt);
            Log.d("DOONAMIS", df);
            builder.addTextBody("image_date_processed", df);

            builder.addTextBody("meter_reading_value_user",hermesImage.getUserValue());
            // Prefers the original OCR reading when one exists and falls back to the current OCR
            // value.
            if (hermesImage.getOCRValueOriginal() == null)
                builder.addTextBody("meter_reading_value_mobile", hermesImage.getOCRValue());
            else
                builder.addTextBody("meter_reading_value_mobile", hermesImage.getOCRValueOriginal());



            builder.addTextBody("meter_reading_confidence_mobile", String.valueOf(hermesImage.getOCRConfidence()));
            builder.addTextBody("platform", "Android");
            builder.addTextBody("app_version", "1.8.1");
            builder.addTextBody("info_device", android.os.Build.VERSION.RELEASE);
            builder.addTextBody("phone_model", android.os.Build.MANUFACTURER + " " +android.os.Build.MODEL);

            httpPost.setEntity(builder.build());
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Log.d("DOONAMIS", "SENDING");
            // The body is read before the status is checked, so it is available for JSON parsing
            // on success.
            String response = Utils.StreamToString(httpResponse.getEntity().getContent());
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 201 Created counts as success; any other status throws into the generic catch,
            // which logs to Crashlytics and leaves result false.
            switch (statusCode) {
                case HttpStatus.SC_CREATED:
                    result = true;
                    JSONObject jResult = new JSONObject(response);
                    // Missing keys give null ids rather than an error.
                    hermesImage.setId(jResult.optString("image_id", null));
                    hermesImage.setProfileId(jResult.optString("prf_id", null));
                    hermesImage.setState(Image.State.PENDING_TO_VALIDATE);
                    // Saves the updated image through DataModel before the pass moves on.
                    DataModel.getInstance().updateHermesImage(hermesImage);
                    break;
                default:
                    throw new Exception();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return result;
    }

    /**
     * Releases one permit; calls made while a pass is running add permits, and each one causes
     * another pass afterwards.
     */
    public static void sendAvailableData() {
        if (semaphore != null) {
            semaphore.release();
        }
    }

    public static int getState() {
        return state;
    }

}
