package com.selrenor.appocrcustomer;

import android.util.Log;

import com.selrenor.appocrcustomer.asynctasks.ProfileOCRProcessInBackground;

/**
 * Camera screen of the first photo of the current profile. Each shot is read by
 * ProfileOCRProcessInBackground and shown on CreateProfileDataActivity, which sends the profile
 * (RESULT_OK, passed on to the caller), asks for another shot (1, which is RESULT_FIRST_USER) or
 * cancels (0, this screen closes). The rest is ReadCounterActivity's.
 */
public class TakeProfilePictureActivity extends ReadCounterActivity implements GetResultOCR{

    @Override
    protected int infoText() {
        return R.string.take_profile_picture_info;
    }

    @Override
    protected String screenName() {
        return "Take Profile Photo";
    }

    @Override
    protected Class<?> dataActivity() {
        return CreateProfileDataActivity.class;
    }

    /**
     * ProfileOCRProcessInBackground answers "0" read, "-1" failure, "-2" not enough memory.
     */
    @Override
    protected boolean isRead(String result) {
        return result.compareTo("0") == 0;
    }

    @Override
    protected void startOCR(byte[] data) {
        new ProfileOCRProcessInBackground(this, this, cameraId, repository.getConfidenceArray(), data).execute(currentImage);
    }

    /**
     * The library's raw answer for a shot (or the failure's message), handed over on the task's
     * worker thread; it is only logged.
     */
    @Override
    public void resultOCR(String result) {
        Log.d("OCRCAM", "OCR: " + result);
    }
}
