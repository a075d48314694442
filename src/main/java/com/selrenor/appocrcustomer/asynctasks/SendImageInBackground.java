/*
 * Uploads one meter-reading image for an existing profile in the background. Before the work
 * starts, a processing dialog is shown that the user cannot cancel. The work then runs three steps
 * in order: it writes the image bytes as a JPEG under the send folder, posts that file with
 * reading metadata as multipart to the server's Image endpoint, and on a 201 stores the image
 * locally and prepends it to the profile's image list. The upload reads the path that the disk
 * step sets, so the steps must keep this order. The result is a string code handed to the listener
 * on the UI thread: "0" for success, "-1" for a server error, "-2" for a local error.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class SendImageInBackground extends AsyncTask<Void, Void, String> {

    private OnSendImageCompleted listener;
    private Context context;
    private Profile profile;
    private Image imageToSend;
    /**
     * Starts true. When the caller sets it to false through setAttached, onPostExecute skips
     * dismissing internalDialog but still notifies the listener.
     */
    private boolean isAttached = true;
    private Dialog internalDialog;

    public SendImageInBackground(OnSendImageCompleted listener, Context context, Profile profile, Image imageToSend)
    {
        this.listener = listener;
        this.context = context;
        this.profile = profile;
        this.imageToSend = imageToSend;
    }

    @Override
    protected String doInBackground(Void... aVoid) {
        // Each step runs only if the one before returned true. A disk failure gives "-2" before
        // anything is sent. A rejected upload gives "-1". A local store failure after a successful
        // upload also gives "-2", even though the server already holds the image.
        try {
            if(!saveImageToDisk())
                return "-2"; // Error local
            if(!sendImageToServer())
                return "-1"; // Error servidor
            if(!saveImageAndUpdateProfileToDB())
                return "-2"; // Error local
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    @Override
    protected void onPostExecute(String resultCode) {
        // internalDialog is never null here, because AsyncTask runs onPreExecute, which creates
        // it, before doInBackground and onPostExecute.
        if(isAttached) internalDialog.dismiss();
        if(listener != null)
            listener.onSendImageCompleted(resultCode);
    }

    @Override
    protected void onPreExecute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.processing));
        View dialogView = View.inflate(context, R.layout.dialog_processing, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.DialogProcessingTitleTextView);
        titleTextView.setText(context.getString(R.string.dialog_processing_saving));
        builder.setView(dialogView);
        // The dialog cannot be dismissed with back or an outside touch, so it stays up until
        // onPostExecute.
        builder.setCancelable(false);
        internalDialog = builder.create();
        internalDialog.show();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    public void setAttached(boolean attached) {
        this.isAttached = attached;
    }

    private boolean saveImageToDisk() {
        try {
            // If the bytes cannot be decoded, decodeStream yields null, compress then throws, and
            // the catch turns this into false.
            Bitmap pictureBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(imageToSend.getPicture()));
            // The folder path is built by plain string concatenation, so the base and send paths
            // must carry their own separators. If the folder cannot be created, opening the
            // FileOutputStream throws and the method returns false.
            File sendDir = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName() + DataModel.getInstance().getSendPath());
            sendDir.mkdirs();
            // The file name is the image date down to milliseconds: 17 digits (4+2+2+2+2+2+3) with
            // no extension. Two images with the same millisecond map to the same file, and the
            // later one overwrites the earlier.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(imageToSend.getDate().getTime());
            String path = sendDir.getAbsolutePath() + "/" + timeStamp;
            // The path is stored on the image before the write, so the upload and the database
            // record both point at this file.
            imageToSend.setPath(path);
            OutputStream fos = new FileOutputStream(path);
            try {
                // The picture is saved as JPEG at quality 90. recycle frees the bitmap's pixel
                // memory once it is written, and the finally closes the stream even if compress
                // throws.
                pictureBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                pictureBmp.recycle();
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean sendImageToServer() {
        HttpClient httpClient = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {
            // The resource name is appended directly to the endpoint, so the endpoint must end
            // with a separator.
            HttpPost request = new HttpPost(DataModel.getInstance().getUrlEndpoint() + "Image");
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            File imageFile = new File(imageToSend.getPath());
            FileBody fileBody = new FileBody(imageFile);
            // The my_file part is the JPEG that saveImageToDisk just wrote to imageToSend's path.
            builder.addPart("my_file", fileBody);
            builder.addTextBody("prf_id", imageToSend.getProfileId());
            builder.addTextBody("prf_locale", Locale.getDefault().getLanguage());
            builder.addTextBody("image_input_channel_version", "4");
            // An OCR error sends NOK with an empty reason field. Otherwise OK is sent, with no
            // reason field at all.
            if (imageToSend.isOCRError()) {
                builder.addTextBody("image_status_result", "NOK");
                builder.addTextBody("image_status_reason_nok", "");
            } else
                builder.addTextBody("image_status_result", "OK");
            float[] cfgPerDigit = imageToSend.getConfidencesPerDigit();
            Date dateProcessed = imageToSend.getDate().getTime();
            // The date is formatted in the device's default time zone, not in UTC.
            String dateProcessedString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(dateProcessed);
            builder.addTextBody("platform", "Android");
            builder.addTextBody("app_version", "1.8.1");
            builder.addTextBody("info_device", Build.VERSION.RELEASE);
            builder.addTextBody("phone_model", Build.MANUFACTURER + " " + Build.MODEL);
            builder.addTextBody("camera_hardware_info", DataModel.getInstance().retrieveCameraInfo());
            builder.addTextBody("image_date_processed", dateProcessedString);
            builder.addTextBody("meter_reading_value_user", imageToSend.getUserValue());
            builder.addTextBody("meter_reading_value_mobile", imageToSend.getOCRValueOriginal());
            builder.addTextBody("retries_count", String.valueOf(imageToSend.getRepetitionsCount()));
            builder.addTextBody("meter_reading_confidence_mobile", String.valueOf(imageToSend.getOCRConfidence()));
            // Digit fields are numbered from 1. For example, an array of three values sends
            // digit1, digit2 and digit3, taken from elements 0, 1 and 2. A null array sends no
            // digit fields.
            if (cfgPerDigit != null) {
                for (int i = 1; i <= cfgPerDigit.length; i++)
                    builder.addTextBody("meter_reading_confidence_mobile_digit" + i, String.valueOf(cfgPerDigit[i - 1]));
            }
            request.setEntity(builder.build());
            HttpResponse response = httpClient.execute(request);
            HttpEntity responseEntity = response.getEntity();
            InputStream responseStream = responseEntity.getContent();
            // The body is read in full before the status is checked, so a non-201 reply is
            // consumed and then discarded.
            String responseString = Utils.StreamToString(responseStream);
            // Only 201 Created counts as success. Any other code throws, and the catch below makes
            // the method return false.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)
                throw new Exception();
            JSONObject jsonResp = new JSONObject(responseString);
            // If image_id is missing from the JSON, the image's id becomes null. The state is
            // still set to pending.
            imageToSend.setId(jsonResp.optString("image_id", null));
            imageToSend.setState(Image.State.PENDING_TO_VALIDATE);
            return true;
        } catch (IOException e) {
        } catch (Exception e) {
            String debugMsgForEmail = profile.getCups() + " - " + e.getMessage();
            e.printStackTrace();
        }
        return false;
    }

    private boolean saveImageAndUpdateProfileToDB() {
        try {
            // The image is persisted first. It is prepended to the in-memory list only if addImage
            // did not throw, so a failure leaves the list unchanged.
            DataModel.getInstance().addImage(imageToSend);
            profile.getImages().add(0, imageToSend);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


     /**
      * Receives the string result code produced by doInBackground: "0", "-1" or "-2".
      */
     public interface OnSendImageCompleted
     {
         void onSendImageCompleted(String resultCode);
     }

}
