/*
 * Static helpers for an Android app: toast and dialog messages, current date and calendar values,
 * stream-to-text reading, bitmap sampling and cropping, device checks, and filling a directory
 * tree on external storage with bundled raw resources. The methods share no state; each works only
 * from its arguments, the Android framework or the DataModel singleton. Storage setup goes through
 * prepareAppDirectory, which creates the send folder and then calls copyClassifiersToSD to create
 * the classify folders and copy the resources into them. Every path is the external storage root,
 * the DataModel base path, the package name and further DataModel parts joined by plain string
 * concatenation, so any separators must already be inside those values.
 */
package com.selrenor.appocrcustomer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.DataModel;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds only static methods and keeps nothing between calls.
 */
public class Utils {

    public static void showAlert(String message, Context context) {
        Toast toast = Toast.makeText(context, message,
                Toast.LENGTH_LONG);

        // Centres the toast and uses half of its current default offsets, so it sits near the
        // middle of the screen rather than in the usual bottom position.
        toast.setGravity(Gravity.CENTER,
                toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    /**
     * A Date holds only an instant, so the zone set on the calendar does not travel with the
     * result; the returned value is the current moment.
     */
    public static Date date() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return cal.getTime();

    }

    /**
     * The calendar starts at the current moment, and fields read from it, such as hour or day, are
     * computed in the Europe/Madrid zone instead of the device zone.
     */
    public static Calendar calendar() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return cal;

    }

    /**
     * Shows a dialog with a title and message but no buttons; being cancelable, the back key
     * closes it.
     */
    public static void showInfoDialog(String title, String message,
                                      Context context) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    context);
            alert.setTitle(title);

            alert.setMessage(message).setCancelable(true);

            AlertDialog dialog = alert.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream as UTF-8 lines and appends a newline after each, so non-empty output always
     * ends with a newline and CRLF endings become LF, for example "a\r\nb" gives "a\nb\n". A read
     * error part way keeps the text read so far. A null stream makes the reader constructor throw,
     * which the outer catch turns into a null result.
     */
    public static String StreamToString(InputStream in) {
        String result = null;
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;

            try {
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The method owns the stream once called and closes it even after a read
                    // error.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            result = builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The options must already hold the image size in outWidth and outHeight, as filled by a
     * bounds-only decode. The result is always a power of two and at least 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Sampling is considered only when either side is larger than requested, but the loop
        // below keeps doubling only while both halved sides stay above the request. Example: 4000
        // wide, 3000 high, request 1000 by 750; halves are 2000 and 1500, so 1 becomes 2, then
        // 1500/2 = 750 is not above 750 and the result is 2.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Today is taken from Calendar.getInstance() in the device zone, while the fields of cal are
     * read in cal's own zone; a calendar from calendar() is therefore judged by its Madrid date.
     */
    public static boolean isToday(Calendar cal) {
        Calendar today = Calendar.getInstance();
        return cal.get(Calendar.ERA) == today.get(Calendar.ERA)
                && cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Counts whole years from first to last. Example: first on day 10 of a month and last on day 9
     * of the same month twenty years later gives 20, then the day check drops it to 19. If last is
     * before first the result is negative.
     */
    public static int getDiffYears(Calendar first, Calendar last) {
        int diff = last.get(Calendar.YEAR) - first.get(Calendar.YEAR);
        if (first.get(Calendar.MONTH) > last.get(Calendar.MONTH)
                || (first.get(Calendar.MONTH) == last.get(Calendar.MONTH) && first
                .get(Calendar.DATE) > last.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Reports only whether a debugger is attached right now, not how the app was built.
     */
    public static boolean isInDebug() {
        return Debug.isDebuggerConnected();
    }

    public static boolean isSDCARDMounted() {
        // Only the fully mounted state counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public static boolean checkCamera(Context context) {
        // FEATURE_CAMERA refers to a camera facing away from the screen, so a device with only a
        // front camera reports false.
        return context.getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_CAMERA);
    }

    /**
     * The mkdirs result is ignored, since an existing folder also returns false; the return value
     * reflects only the resource copy.
     */
    public static boolean prepareAppDirectory(Context context) {
         new File(
                Environment.getExternalStorageDirectory() +
                        DataModel.getInstance().getBasePath() + context.getPackageName() +
                        DataModel.getInstance().getSendPath()).mkdirs();
        return copyClassifiersToSD(context);
    }

    @SuppressWarnings("deprecation")
    private static boolean copyClassifiersToSD(Context context) {
        try {

            // The classify folder must exist before the first file is written, because
            // FileOutputStream does not create parent folders.
            new File(
                    Environment.getExternalStorageDirectory() +
                            DataModel.getInstance().getBasePath() + context.getPackageName() +
                            DataModel.getInstance().getClassifyPath()).mkdirs();


            File targetFile = new File(
                    Environment.getExternalStorageDirectory() + DataModel.getInstance()
                            .getBasePath() + context.getPackageName() + DataModel
                            .getInstance().getClassifyPath() + DataModel.getInstance()
                            .getClassifier1FileName());

            InputStream is = context.getResources().openRawResource(
                    R.raw.classifier1);
            // The buffer is sized from available() and filled completely, over as many reads as
            // it takes.
            byte[] buffer = new byte[is.available()];

            new DataInputStream(is).readFully(buffer);
            is.close();
            // Opening the output truncates any existing file, so an older copy is replaced rather
            // than appended to.
            FileOutputStream fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(
                    Environment.getExternalStorageDirectory() + DataModel.getInstance()
                            .getBasePath() + context.getPackageName() + DataModel
                            .getInstance().getClassifyPath() + DataModel.getInstance()
                            .getClassifier2FileName());

            is = context.getResources().openRawResource(R.raw.classifier2);
            buffer = new byte[is.available()];

            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(
                    Environment.getExternalStorageDirectory() + DataModel.getInstance()
                            .getBasePath() + context.getPackageName() + DataModel
                            .getInstance().getClassifyPath() + DataModel.getInstance()
                            .getClassifierQualityFileName());

            is = context.getResources().openRawResource(R.raw.classifierquality);
            buffer = new byte[is.available()];

            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(
                    Environment.getExternalStorageDirectory() + DataModel.getInstance()
                            .getBasePath() + context.getPackageName() + DataModel
                            .getInstance().getClassifyPath() + DataModel.getInstance()
                            .getClassifierLocationFilename());

            is = context.getResources().openRawResource(R.raw.classifierlocation);
            buffer = new byte[is.available()];

            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(
                    Environment.getExternalStorageDirectory() + DataModel.getInstance()
                            .getBasePath() + context.getPackageName() + DataModel
                            .getInstance().getClassifyPath() + DataModel.getInstance()
                            .getClassifierLocationModelFilename());

            is = context.getResources().openRawResource(R.raw.classifierlocationmodel);
            buffer = new byte[is.available()];

            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(Environment.getExternalStorageDirectory() + DataModel
                    .getInstance().getBasePath() + context
                    .getPackageName() + DataModel.getInstance().getClassifyPath() +
                    DataModel.getInstance().getDatabaseFilename());

            is = context.getResources().openRawResource(R.raw.database);
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            // The IdModels subfolder is created here because the next four files are written
            // inside it.
            new File(
                    Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath()
                            + context.getPackageName() + DataModel
                            .getInstance().getClassifyPath() + DataModel.getInstance().getIdModelsPath()).mkdirs();

            targetFile = new File(Environment.getExternalStorageDirectory() + DataModel
                    .getInstance().getBasePath() + context
                    .getPackageName() + DataModel.getInstance().getClassifyPath() +
                    DataModel.getInstance().getIdModelsPath() + DataModel.getInstance().getClassifier1BinFilename());

            is = context.getResources().openRawResource(R.raw.classifier1bin);
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(Environment.getExternalStorageDirectory() + DataModel
                    .getInstance().getBasePath() + context
                    .getPackageName() + DataModel.getInstance().getClassifyPath() +
                    DataModel.getInstance().getIdModelsPath() + DataModel.getInstance().getClassifier2BinFilename());

            is = context.getResources().openRawResource(R.raw.classifier2bin);
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(Environment.getExternalStorageDirectory() + DataModel
                    .getInstance().getBasePath() + context
                    .getPackageName() + DataModel.getInstance().getClassifyPath() +
                    DataModel.getInstance().getIdModelsPath() + DataModel.getInstance().getClassifier3BinFilename());

            is = context.getResources().openRawResource(R.raw.classifier3bin);
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(Environment.getExternalStorageDirectory() + DataModel
                    .getInstance().getBasePath() + context
                    .getPackageName() + DataModel.getInstance().getClassifyPath() +
                    DataModel.getInstance().getIdModelsPath() + DataModel.getInstance().getClassifier4BinFilename());

            is = context.getResources().openRawResource(R.raw.classifier4bin);
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            // The meter models subfolder must exist before the last two files below are written
            // into it.
            new File(
                    Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath()
                            + context.getPackageName() + DataModel
                            .getInstance().getClassifyPath() + DataModel.getInstance().getMeterModelsPath()).mkdirs();

            targetFile = new File(Environment.getExternalStorageDirectory() + DataModel
                    .getInstance().getBasePath() + context
                    .getPackageName() + DataModel.getInstance().getClassifyPath() +
                    DataModel.getInstance().getMeterModelsPath() + DataModel.getInstance().getInfoMeterFilename());

            is = context.getResources().openRawResource(R.raw.info_meter);
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

            targetFile = new File(Environment.getExternalStorageDirectory() + DataModel
                    .getInstance().getBasePath() + context
                    .getPackageName() + DataModel.getInstance().getClassifyPath() +
                    DataModel.getInstance().getMeterModelsPath() + DataModel.getInstance().getMeterClassifierFilename());

            is = context.getResources().openRawResource(R.raw.meter_classifier);
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            fos = new FileOutputStream(targetFile);
            fos.write(buffer);
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached only after all twelve copies complete.
        return true;
    }

    /**
     * Compares UTF-16 chars one by one, for example "a/b/c" with '/' gives 2; a null text throws.
     */
    public static int countMatches(String text, char c) {
        int matches = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c)
                matches++;
        }
        return matches;

    }

    /**
     * The result of delete is ignored, so a missing file or a non-empty folder is left as is with
     * no error.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        file.delete();
    }

    public static int dpToPx(Context context, double dp) {
        double scale = context.getResources().getDisplayMetrics().density;
        // Multiplies by the screen density, then adds 0.5 before the int cast to round to the
        // nearest pixel for non-negative values; 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * scale + 0.5);
    }

    public static void cancelNotifications(Context context) {

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        nMgr.cancelAll();
    }

    public static void checkAllPermissions(Activity activity, int requestCode, String... permissions)
    {
        // Asks for every given permission without checking which are already granted; the answer
        // arrives in the activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Returns kilobytes of heap the app can still grow into: the heap limit minus what is in use
     * now. Example: a 262144 KB limit with 65536 KB allocated and 16384 KB free gives 262144 -
     * 49152 = 212992.
     */
    public static long getAvialableMem()
    {
        Runtime rt = Runtime.getRuntime();
        final long KB = 1024;
        // Each value is divided by 1024 on its own, so each term is truncated before the
        // subtraction.
        long maxMemory = rt.maxMemory() / KB;
        long usedMemory = (rt.totalMemory() - rt.freeMemory()) / KB;
        long availableMemory = maxMemory - usedMemory;
        return availableMemory;
    }

    //THIS function is used to create a bitmap from an xml background and crop to rectangles
    public static Bitmap cropRectanglesBitmap(Context context, int resDrawable, int w, int h, int  cropAx, int cropAy, int cropBx, int cropBy, int cropCx, int cropCy, int cropDx, int cropDy, boolean TwoRectangles)
    {
        // The decoded image is stretched to exactly w by h with no regard for aspect ratio, and
        // filtering is off.
        Bitmap scaledBitmap = BitmapFactory.decodeResource(context.getResources(), resDrawable);
        scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, w, h, false);

        //This bitmap are the areas of interest
        Bitmap  bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // CLEAR mode erases whatever it draws over to fully transparent, so each rectangle below
        // becomes a see-through hole in the ARGB_8888 copy.
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        Canvas c = new Canvas(bitmap);
        c.drawBitmap(scaledBitmap, 0f, 0f, null);
        // Point A is the top-left corner and B the bottom-right, each pulled 2 pixels inward, so a
        // 2 pixel rim of background remains. Example: A (10, 20) and B (110, 70) clear x 12 to 108
        // and y 22 to 68.
        c.drawRect(cropAx + 2, cropAy + 2, cropBx - 2, cropBy - 2, p);
        // The second rectangle is only cleared when requested
        if (TwoRectangles)
            c.drawRect(cropCx + 2, cropCy + 2, cropDx - 2, cropDy - 2, p);

        // The scaled image has already been drawn into the result, so its pixels are released
        // here.
        if (!scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        scaledBitmap = null;

        // The caller owns the returned bitmap and is responsible for recycling it.
        return bitmap;
    }

}
