/*
 * Creates a profile on the server, or replaces the picture of an existing one, in the background,
 * with the same non-cancelable dialog and string result codes as an image upload. The choice
 * depends only on whether the profile id is null. The steps run in order: the best image's picture
 * is written as a JPEG, profile settings plus reading metadata are posted as multipart to the
 * Profile endpoint, and on a 201 the ids from the response go into a new Image record built from
 * bestImage, which is prepended to the profile. Finally the profile is updated and that first
 * image is added in the local database. Each step reads state set by the one before, namely the
 * file path and image index 0.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class SendProfileInBackground extends AsyncTask<Void, Void, String> {

    private OnSendProfileCompleted listener;
    private Context context;
    private Profile profile;
    /**
     * bestImage supplies both the new profile picture and every reading field sent with it.
     */
    private Image bestImage;

    private boolean isAttached = true;
    private Dialog internalDialog;

    public SendProfileInBackground(OnSendProfileCompleted listener, Context context, Profile profile, Image bestImage)
    {
        this.listener = listener;
        this.context = context;
        this.profile = profile;
        this.bestImage = bestImage;
    }

    @Override
    protected String doInBackground(Void... aVoid) {
        try {
            // The codes match the image upload: "-2" for a local failure before or after the
            // upload, "-1" for a server rejection or an uncaught exception.
            if(!saveProfileImageToDisk())
                return "-2"; // Error local
            if(!createNewProfileOnServer())
                return "-1"; // Error servidor
            if(!saveProfileAndImageToDB())
                return "-2"; // Error local
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    @Override
    protected void onPostExecute(String resultCode) {
        // Skipped when the caller has cleared isAttached. The listener is still notified.
        if(isAttached) internalDialog.dismiss();
        if(listener != null)
            listener.onSendProfileCompleted(resultCode);
    }

    @Override
    protected void onPreExecute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.processing));
        View dialogView = View.inflate(context, R.layout.dialog_processing, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.DialogProcessingTitleTextView);
        titleTextView.setText(context.getString(R.string.dialog_processing_saving));
        builder.setView(dialogView);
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

    private boolean saveProfileImageToDisk()
    {
        // The stream is declared before the branch so that either branch can open it, and one
        // compress and close serves both.
        OutputStream fos;
        try
        {
            // The profile's picture is replaced before decoding, so it keeps the new bytes even if
            // a later step fails.
            profile.setPicture(bestImage.getPicture());
            Bitmap pictureBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(profile.getPicture()));
            // For an existing profile, a new file is named after bestImage's date stamp and
            // recorded as newProfileImagePath. The send folder is not created here, so it must
            // already exist, or opening the stream throws and the method returns false.
            if (profile.getId() != null) {
                File sendDir = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName() + DataModel.getInstance().getSendPath());
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(bestImage.getDate().getTime());
                String path = sendDir.getAbsolutePath() + "/" + timeStamp;
                profile.setNewProfileImagePath(path);
                fos = new FileOutputStream(path);
            }
            else
                fos = new FileOutputStream(profile.getPath());
            try {
                pictureBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                pictureBmp.recycle();
            } finally {
                fos.close();
            }
            return true;
        }
        catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }

    private boolean createNewProfileOnServer() {
        HttpClient httpClient = SSLHttpClientFactory.getInstance().getNewSSLHttpClient();
        try {
            HttpPost request = new HttpPost(DataModel.getInstance().getUrlEndpoint() + "Profile");
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            File imageFile;
            FileBody fileBody;
            // This branch mirrors the disk step. A new profile uploads the file at getPath. A
            // picture change uploads newProfileImagePath and also sends prf_id, so the server can
            // match the existing profile.
            if (profile.getId() == null) {
                // Nuevo perfil
                imageFile = new File(profile.getPath());
                fileBody = new FileBody(imageFile);
                builder.addPart("my_file", fileBody);
            } else {
                // Cambio imagen
                imageFile = new File(profile.getNewProfileImagePath());
                fileBody = new FileBody(imageFile);
                builder.addPart("my_file", fileBody);
                builder.addTextBody("prf_id", profile.getId());
            }
            builder.addTextBody("prf_name", profile.getName());
            builder.addTextBody("prf_cups", profile.getCups());
            // This mutates the profile itself, not only the request, so a null serial stays an
            // empty string afterwards.
            if(profile.getSerial() == null) profile.setSerial("");
            builder.addTextBody("prf_meter_serial_value", profile.getSerial());
            String notificationHourString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(profile.getNotificationHour().getTime());
            builder.addTextBody("prf_notification_hour", notificationHourString);
            // The raw offset in milliseconds becomes whole hours by integer division. For example,
            // +5:30 is 19,800,000 ms, then 19,800 s, then 5 h, so the half hour is dropped. A raw
            // offset also leaves out daylight saving.
            builder.addTextBody("prf_notification_hour_offset", String.valueOf(TimeZone.getDefault().getRawOffset() / 1000 / 3600));
            // Sent as the text "true" or "false".
            builder.addTextBody("prf_allow_notifications", String.valueOf(profile.isNotificationHourEnabled()));
            builder.addTextBody("prf_locale", Locale.getDefault().getLanguage());
            builder.addTextBody("image_input_channel_version", "4");
            if (bestImage.isOCRError()) {
                builder.addTextBody("image_status_result", "NOK");
                builder.addTextBody("image_status_reason_nok", "");
            } else
                builder.addTextBody("image_status_result", "OK");
            float[] cfgPerDigit = bestImage.getConfidencesPerDigit();
            Date dateProcessed = bestImage.getDate().getTime();
            String dateProcessedString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(dateProcessed);
            builder.addTextBody("platform", "Android");
            builder.addTextBody("app_version", "1.8.1");
            builder.addTextBody("info_device", Build.VERSION.RELEASE);
            builder.addTextBody("phone_model", Build.MANUFACTURER + " " + Build.MODEL);
            builder.addTextBody("camera_hardware_info", DataModel.getInstance().retrieveCameraInfo());
            builder.addTextBody("image_date_processed", dateProcessedString);
            builder.addTextBody("meter_reading_value_user", bestImage.getUserValue());
            builder.addTextBody("meter_reading_value_mobile", bestImage.getOCRValueOriginal());
            builder.addTextBody("retries_count", String.valueOf(bestImage.getRepetitionsCount()));
            builder.addTextBody("meter_reading_confidence_mobile", String.valueOf(bestImage.getOCRConfidence()));
            // Numbered from 1, like the image upload: element i-1 becomes field digit i.
            if (cfgPerDigit != null) {
                for (int i = 1; i <= cfgPerDigit.length; i++)
                    builder.addTextBody("meter_reading_confidence_mobile_digit" + i, String.valueOf(cfgPerDigit[i - 1]));
            }
            // Both fields are sent only when both values are set. If just one is set, neither is
            // sent.
            if (bestImage.getIdHub() != null && bestImage.getIdComercializadora() != null) {
                builder.addTextBody("image_idhub", bestImage.getIdHub());
                builder.addTextBody("image_idcomercializadora", bestImage.getIdComercializadora());
            }
            request.setEntity(builder.build());
            HttpResponse response = httpClient.execute(request);
            HttpEntity responseEntity = response.getEntity();
            InputStream responseStream = responseEntity.getContent();
            String responseString = Utils.StreamToString(responseStream);
            // Only 201 Created counts as success. Any other status throws and the method returns
            // false.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)
                throw new Exception();
            JSONObject jsonResp = new JSONObject(responseString);
            Image profileImage = new Image();
            // The two branches differ only in the image path: getPath for a new profile,
            // newProfileImagePath for a picture change. In both, prf_id and image_id come from the
            // response and become null if missing.
            if (profile.getId() == null) {
                // NUEVO PERFIL
                profile.setId(jsonResp.optString("prf_id", null));
                profile.setState(Profile.State.PENDING_TO_VALIDATE);
                profileImage.setId(jsonResp.optString("image_id", null));
                profileImage.setProfileId(profile.getId());
                profileImage.setDate(bestImage.getDate());
                profileImage.setPath(profile.getPath());
                profileImage.setOCRError(bestImage.isOCRError());
                profileImage.setOCRValue(bestImage.getOCRValue());
                profileImage.setUserValue(bestImage.getUserValue());
                profileImage.setOCRConfidence(bestImage.getOCRConfidence());
                profileImage.setState(Image.State.PENDING_TO_VALIDATE);
                profileImage.setRepetitionsCount(bestImage.getRepetitionsCount());
            } else {
                // CAMBIO DE IMAGEN
                profile.setId(jsonResp.optString("prf_id", null));
                profile.setState(Profile.State.PENDING_TO_VALIDATE);
                profileImage.setId(jsonResp.optString("image_id", null));
                profileImage.setProfileId(profile.getId());
                profileImage.setDate(bestImage.getDate());
                profileImage.setPath(profile.getNewProfileImagePath());
                profileImage.setOCRError(bestImage.isOCRError());
                profileImage.setOCRValue(bestImage.getOCRValue());
                profileImage.setUserValue(bestImage.getUserValue());
                profileImage.setOCRConfidence(bestImage.getOCRConfidence());
                profileImage.setState(Image.State.PENDING_TO_VALIDATE);
                profileImage.setRepetitionsCount(bestImage.getRepetitionsCount());
            }
            // Prepended so that saveProfileAndImageToDB finds it at index 0.
            profile.getImages().add(0, profileImage);
            return true;
        } catch (Exception e) {
            String debugMsgForEmail = profile.getCups() + " - " + e.getMessage();
            e.printStackTrace();
            return false;
        }
    }

    private boolean saveProfileAndImageToDB() {
        try {
            // The profile is updated before the image is added. If addImage throws, the profile
            // update has already been made and "-2" is returned.
            DataModel.getInstance().updateProfile(profile);
            DataModel.getInstance().addImage(profile.getImages().get(0));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Receives "0", "-1" or "-2" from doInBackground.
     */
    public interface OnSendProfileCompleted
    {
        void onSendProfileCompleted(String resultCode);
    }

}
