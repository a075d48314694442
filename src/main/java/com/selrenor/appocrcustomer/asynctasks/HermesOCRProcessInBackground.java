/*
 * Runs the ScanCounterSDK meter reader on encoded image bytes while a non-cancelable progress
 * dialog is shown, and stores the reading on the passed Image. The bytes are decoded into an
 * ARGB_8888 bitmap, copied into a native buffer and handed to the SDK, whose JSON result gives the
 * value, overall confidence, per-digit confidences and an error flag. Digits whose confidence
 * falls below the configured threshold are masked with '?', and the count of '?' becomes the OCR
 * distance. The activity's OCRFinished receives "0" on success or "-2" on any exception.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.selrenor.appocrcustomer.HermesReadCounterActivity;
import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.utils.Utils;

import es.caltetra.cvc.scancounter.ScanCounterSDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class HermesOCRProcessInBackground extends AsyncTask<Image, Void, String> {

    private AlertDialog internalDialog;
    private HermesReadCounterActivity parent;
    private Context context;
    /**
     * Encoded image bytes; decoded for the SDK and also stored unchanged as the Image's picture.
     */
    private byte[] data;
    /**
     * Minimum confidence per digit position, indexed from the rightmost integer digit: params[0]
     * applies to the last digit.
     */
    private float[] params;

    public HermesOCRProcessInBackground(HermesReadCounterActivity parent, float[] params, byte[] data) {
        this.parent = parent;
        this.context = parent;
        this.params = params;
        this.data = data;

    }

    protected void onPreExecute() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.processing));
        View dialogContent = View.inflate(context, R.layout.dialog_processing, null);
        TextView titleTextView = (TextView) dialogContent.findViewById(R.id.DialogProcessingTitleTextView);
        titleTextView.setText(context.getString(R.string.dialog_processing_ocr));
        builder.setView(dialogContent);
        builder.setCancelable(false);
        internalDialog = builder.create();
        // Shown on the UI thread before the work starts and dismissed in onPostExecute;
        // setCancelable(false) keeps the back key from closing it.
        internalDialog.show();
    }

    protected String doInBackground(Image... picture) {

        String result = "";
        try {
            Image image = picture[0];

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // decodeByteArray returns null for undecodable data; the getWidth call then throws and
            // the task reports "-2".
            Bitmap pictureInBitmaps = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);

            int width = pictureInBitmaps.getWidth();
            int height = pictureInBitmaps.getHeight();

            // Four bytes per ARGB_8888 pixel; a 640x480 picture needs 1,228,800 bytes.
            ByteBuffer imageBuffer = ScanCounterSDK.allocNativeBuffer(width * height * 4);
            // Native byte order so the IntBuffer view matches the layout the pixel copy writes.
            imageBuffer.order(ByteOrder.nativeOrder());
            IntBuffer intBuffer = imageBuffer.asIntBuffer();

            pictureInBitmaps.copyPixelsToBuffer(intBuffer);
            // copyPixelsToBuffer advances the buffer position; rewinding lets the SDK read from
            // the first pixel.
            intBuffer.rewind();

            ScanCounterSDK.counterSetImage(intBuffer, width, height);
            ScanCounterSDK.counterSetModel(-1);

            // Both the native buffer and the bitmap are released before counterGetValue is called.
            ScanCounterSDK.freeNativeBuffer(imageBuffer);
            if (pictureInBitmaps != null && !pictureInBitmaps.isRecycled()) {
                pictureInBitmaps.recycle();
                pictureInBitmaps = null;
            }

            // obtenemos el OCR generado
            double confidence = -1;
            boolean error = true;
            // Defaults kept when the SDK returns no value: five '?', "XXX" as decimals and five
            // zero per-digit confidences.
            String ocrOriginalValue = "?????";
            String ocrValueDecimals = "XXX";
            String ocrLectura = "?????";

            String result_ventana = ScanCounterSDK.counterGetValue();
            JSONObject j_result = new JSONObject(result_ventana);
            confidence = j_result.optDouble("confidence", -1);
            float confidencesPerDigit[] = { 0,0,0,0,0 };
            // getString throws if "value" is missing, which sends the task down the "-2" path.
            if((j_result.getString("value") != null) && (!j_result.getString("value").isEmpty())) {
                ocrLectura = j_result.getString("value");
                JSONArray confidencesPerDigitResult = new JSONArray(j_result.getString("confidencePerDigit"));

                if(confidencesPerDigitResult.length()>0) {
                    // The value is split as "integer,decimals": "01234,567" gives "01234" and
                    // "567"; with no comma the [1] index throws and the task returns "-2".
                    ocrOriginalValue = ocrLectura.split(",")[0];
                    ocrValueDecimals = ocrLectura.split(",")[1];
                    int counterDigits = ocrOriginalValue.length();
                    confidencesPerDigit = new float[counterDigits];
                    // Only as many confidences as integer digits are read, so the decimal digits'
                    // confidences are not kept.
                    for(int i=0;i<counterDigits;i++) confidencesPerDigit[i] = (float) confidencesPerDigitResult.getDouble(i);

                    // cargamos la configuración de confianza.
                    // La lectura solo se permitirá si el OCR tiene una confianza mayor o igual que la establecida por configuración
                    ocrLectura = ocrOriginalValue;
                    // i walks left to right while p_conf_index walks right to left: for "01234",
                    // '0' at i=0 uses params[4] and '4' at i=4 uses params[0]. More digits than
                    // params entries throws.
                    for(int i=0, p_conf_index=counterDigits-1; i<counterDigits; i++, p_conf_index--) {
                        if( (confidencesPerDigit[i]< params[p_conf_index])) {
                            // With a threshold of 0.5 and a confidence of 0.4 on the second digit,
                            // "01234" becomes "0?234".
                            ocrLectura = replaceCharAt(ocrLectura,i,'?');
                        }
                    }
                }
            }

            // Only an "error" value other than 1 clears the flag; a missing key defaults to 1 and
            // counts as an error.
            error = (j_result.optInt("error", 1) != 1) ? false : true;

            // The number of masked digits; 0 means every integer digit met its threshold.
            image.setOCRDistance(Utils.countMatches(ocrLectura,'?'));
            image.setOCRDecimals(ocrValueDecimals);
            image.setDate(Utils.calendar());
            image.setOCRConfidence(confidence);
            image.setConfidencesPerDigit(confidencesPerDigit);
            image.setOCRValueOriginal(ocrOriginalValue);
            image.setOCRValue(ocrLectura);
            image.setOCRError(error);
            image.setPicture(data);

            result = "0";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-2";
        }
        return result;
    }

    protected void onPostExecute(String result) {
        internalDialog.dismiss();
        // The dialog is closed before the callback on both success and failure.
        parent.OCRFinished(result);
    }

    private static String replaceCharAt(String s, int pos, char c) {
        // Rebuilds the string with the character at pos replaced; pos must lie within the string
        // or substring throws.
        return s.substring(0, pos) + c + s.substring(pos + 1);
    }
}
