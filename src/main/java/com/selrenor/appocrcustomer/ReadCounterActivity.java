/*
 * Drives a landscape camera screen that runs ScanCounterSDK detectors on each preview frame and
 * takes a JPEG once a frame passes, either by itself in auto mode or through the capture button.
 * onCreate builds the native detectors, the preview and the controls and arms frame analysis;
 * onResume opens the first back camera and sizes the preview, guide lines and scan area, and
 * onPause releases it. A capture goes through takePicture, the autofocus callback, jpegCallback
 * and startOCR, and OCRFinished then either opens the data screen or rearms the camera through
 * takeAgain. The camera callbacks and the buttons share the flags processOpenCV, takingAPicture,
 * autofocusing and focusCallbackEnabled, so a new capture can start only after the previous shot
 * has been read.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.OCRProcessInBackground;
import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.camera.CameraPreview;
import com.selrenor.appocrcustomer.data.RepositoryParams;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.ImageSelector;
import com.selrenor.appocrcustomer.utils.Utils;

import es.caltetra.cvc.scancounter.ScanCounterSDK;

import org.json.JSONObject;

/**
 * Camera screen of a meter reading for the current profile. Each shot is read by
 * OCRProcessInBackground and shown on ReadCounterDataActivity, which sends it (RESULT_OK, passed
 * on to the caller), asks for another shot (RESULT_FIRST_USER) or cancels (this screen closes).
 * TakeProfilePictureActivity changes only the hooks below (text, screen name, task, data screen,
 * read codes).
 */
public class ReadCounterActivity extends Activity implements Camera.PreviewCallback{

    /**
     * Request code of the data screen; onActivityResult ignores answers that carry any other code.
     */
    private static final int READ_COUNTER_DATA = 100;

    /**
     * Kept in a field so the button listener, attached once the dialog is shown, can dismiss it.
     */
    private AlertDialog customDialog;
    /**
     * Set just after the data screen is started, so the onPause that follows keeps the push
     * listeners on and skips the refresh; onResume clears it again.
     */
    private boolean openingActivity;
    /**
     * Set by onPause when the user leaves the flow; the next onResume refreshes the states once
     * through refreshIfNeeded, which clears it.
     */
    private boolean needToRefresh = false;

    /**
     * Overlays on the scan area: activateOpenCV and onPreviewFrame always show one and hide the
     * other, OK for a passing verdict and KO otherwise.
     */
    private ImageView qualityFilterOK;
    private ImageView qualityFilterKO;
    /**
     * Bitmaps behind the overlays, cut to the scan area by updatePreviewLayout; they are recycled
     * before each rebuild and in onDestroy.
     */
    private Bitmap bmpQualityFilterOK;
    private Bitmap bmpQualityFilterKO;

    // Camera
    private CameraPreview preview;
    /**
     * Open only between a successful onResume and onPause; null when no back camera exists, when
     * its preview size is refused, or after the screen is paused.
     */
    private Camera camera;
    private Button flashButton;
    private Button focusButton;
    private Button takePictureButton;
    private Button autoShootButton;

    /**
     * Whether the flash is on; it is passed to preview.setCamera on each reopen and flipped only
     * by flashListener.
     */
    private boolean flash = false;
    /**
     * Degrees set by setCameraDisplayOrientation; frames are turned by this angle, and the
     * stabilization check runs only when it is 0.
     */
    private int rotate = 0;
    /**
     * Read back from DataModel by updateShootingMode, so this initial value holds only until then.
     * In auto mode the location check is required and a passing frame takes the picture by itself.
     */
    private boolean autoShoot = true;
    /**
     * Verdict of the last analysed frame; the overlays are updated only when it changes.
     */
    private boolean pointerState = false;
    /**
     * Forces the first analysed frame to set the overlays even when its verdict equals the initial
     * false.
     */
    private boolean firstPointerState = true;

    /**
     * Computed on the first successful onResume and then reused for every reopen.
     */
    private Size maxPreviewSize;
    /**
     * Gate for onPreviewFrame: true while waiting for a shot, cleared by takePicture and set again
     * only by activateOpenCV.
     */
    private boolean processOpenCV;

    /**
     * Cleared by the autofocus callback that takes the picture and set again by jpegCallback once
     * the JPEG arrives.
     */
    private boolean focusCallbackEnabled = true;
    /**
     * True while a focus started by the focus button runs; takePicture refuses to start a capture
     * until its callback clears it.
     */
    private boolean autofocusing;
    /**
     * True from the start of a capture until activateTakePicture; meanwhile takePicture and the
     * focus button do nothing.
     */
    private boolean takingAPicture;

    /**
     * Scan area in preview-frame pixels, set by updateFrameCoordinates and passed to every
     * detector and to the overlay crop.
     */
    private int nativeScanLeft;
    private int nativeScanTop;
    private int nativeScanRight;
    private int nativeScanBottom;
    /**
     * Used instead of nativeScanTop as the top of the crop that builds the overlay bitmaps.
     */
    private int cropTop;

    /**
     * Created once per screen in onCreate and shared through DataModel; OCRFinished adds every
     * shot that was read.
     */
    private ImageSelector imageSelector;
    /**
     * Replaced by jpegCallback for each JPEG, filled by the OCR task, then handed to the selector
     * and DataModel.
     */
    protected Image currentImage;
    private OCRProcessInBackground ocrProcess;
    protected RepositoryParams repository;
    /**
     * Copied into every Image that jpegCallback creates; null when the intent extras lack them.
     */
    private String imageId;
    private String imageHub;

    /**
     * Screen size taken from the intent extras; total_height already has the status bar taken off.
     */
    private int total_height;
    private int total_width;
    /**
     * Index chosen by getCameraId in each onResume, -1 when there is no back camera; the profile
     * subclass passes it to its OCR task.
     */
    protected int cameraId;

    /**
     * The preview is stopped and its callback removed while CameraPreview switches the flash, then
     * both are restored. flash flips only after all of this succeeded, so an exception leaves it
     * unchanged.
     */
    private OnClickListener flashListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                if (flash)
                    preview.cancelFlash();
                else
                    preview.activateFlash();
                camera.setPreviewCallback(ReadCounterActivity.this);
                camera.startPreview();
                flash = !flash;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Attached to the capture button only by activateTakePicture; a refused capture (already
     * shooting or focusing) is simply ignored.
     */
    private OnClickListener takePictureListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                takePicture();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Takes the picture whether or not focusing succeeded; removing the preview callback first
     * keeps frames from reaching onPreviewFrame during the shot.
     */
    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Only the first focus result of a capture takes the picture.
            if (focusCallbackEnabled) {
                focusCallbackEnabled = false;
                camera.setPreviewCallback(null);
                // No raw callback is requested, so jpegCallback receives only the compressed
                // image.
                camera.takePicture(shutterCallback, null, jpegCallback);
            }
        }
    };

    /**
     * Runs a separate focus pass whose callback only clears autofocusing; while it runs
     * takePicture returns false, so auto mode keeps analysing and waits for a later good frame.
     */
    private OnClickListener focusListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!takingAPicture) {
                    autofocusing = true;
                    camera.autoFocus(new AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            autofocusing = false;
                        }
                    });
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The toggled mode is saved as DataModel's default before updateShootingMode reads it back, so
     * the choice also applies to later screens that read that default.
     */
    private OnClickListener autoShootListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            autoShoot = !autoShoot;
            DataModel.getInstance().setAutoShootByDefault(autoShoot);
            updateShootingMode();
        }
    };

    /**
     * Reapplies the display and JPEG rotation to the open camera when the device turns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (camera != null)
            setCameraDisplayOrientation(cameraId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_profile_picture);

        // Source of the confidence array that startOCR gives the OCR tasks.
        repository = RepositoryParams.getInstance(getApplicationContext());

        try{
            Bundle bundle = getIntent().getExtras();

            // Without extras nothing below is set up and preview stays null, so onResume skips the
            // camera entirely.
            if (bundle == null)
                finish();
            else {
                // The callers pass the screen width as "total_height", since this screen is
                // landscape; the status bar is not part of the usable height.
                total_height = bundle.getInt("total_height")-getStatusBarHeight();
                total_width = bundle.getInt("total_width");
                // Sent only by a deep link, both or neither.
                imageId = bundle.getString("image_id");
                imageHub = bundle.getString("image_hub");

                // One selector collects the shots of this reading, so that the data screen asks
                // for a typed value after the allowed repetitions.
                imageSelector = new ImageSelector(DataModel.getInstance().getMinValueDistance(),
                        DataModel.getInstance().getMaxValueDistance(), DataModel.getInstance().getMinRepetitions(),
                        DataModel.getInstance().getMaxRepetitions(), false);
                // Repetitions restart at 0 for this reading; OCRFinished adds one for each shot
                // that was read.
                DataModel.getInstance().setImageSelector(imageSelector);
                DataModel.getInstance().setCurrentImageRepetitions(0);

                ((TextView) findViewById(R.id.TakeProfilePicturePreviewInfoTextView)).setText(infoText());

                // Order matters: activateCamera finds the overlays and the capture button that
                // activateOpenCV then uses. The camera itself is opened later, in onResume.
                createScanCounterSDK();
                activateCamera();
                activateOpenCV();
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure during setup closes the screen.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push listeners stay on while this screen is in front; onPause turns them off unless the
        // data screen is being opened.
        MyFirebaseMessagingService.enableListeners();

        if (preview != null) {
            // A missing back camera ends the screen through the error dialog.
            cameraId = getCameraId();

            if (cameraId == -1) {
                camera = null;
                showRequiredError(getString(R.string.error), getString(R.string.take_profile_picture_camera_not_available));
            } else {
                try {
                    // Releases any camera still held before reopening it, since Camera.open fails
                    // on a camera already in use.
                    releaseCameraAndPreview();

                    camera = Camera.open(cameraId);
                    setCameraDisplayOrientation(cameraId);
                    // getMaxPreviewSize builds its result through the open camera, so this has to
                    // follow Camera.open.
                    if (maxPreviewSize == null) {
                        maxPreviewSize = getMaxPreviewSize();
                    }
                    // A null first size is treated as an unusable camera: the flash is turned off,
                    // the camera is released and the error dialog ends the screen.
                    Size[] size = preview.setCamera(camera, maxPreviewSize, flashButton, flash);

                    // The focus button is hidden when the preview reports that focusing is not
                    // supported.
                    if (!preview.allowFocus())
                        focusButton.setVisibility(View.GONE);

                    if (size[0] == null) {
                        preview.cancelFlash();
                        camera.release();
                        camera = null;
                        showRequiredError(getString(R.string.error), getString(R.string.take_profile_picture_camera_type_not_available));
                    } else {
                        // The frame coordinates are needed by updatePreviewLayout.
                        updateFrameCoordinates();
                        updatePreviewLayout();
                        updateShootingMode();
                        preview.getHolder().addCallback(preview);
                        // Frames from here on reach onPreviewFrame, which analyses them only while
                        // processOpenCV is set.
                        camera.setPreviewCallback(this);
                        camera.startPreview();
                    }
                } catch (Exception e) {
                    // Any failure while opening or configuring the camera ends the screen through
                    // the error dialog.
                    showRequiredError(getString(R.string.dialog_error_camera_title), getString(R.string.dialog_error_camera_message));
                }
            }
        }
        // Runs on every resume, with or without a camera, and always clears the flag.
        refreshIfNeeded();
        App.googleAnalyticsScreen(screenName());
        // Cleared here so that a later pause outside the data flow counts as leaving the app.
        openingActivity = false;
    }

    @Override
    protected void onPause() {
        // The flash is turned off and the preview detached before the camera stops and is
        // released. camera is set to null, so takeAgain and onConfigurationChanged skip it until
        // the next onResume.
        if (camera != null && preview != null) {
            preview.cancelFlash();
            preview.setCamera(null, null, null, false);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.lock();
            camera.release();
            camera = null;
        }

        // Opening the data screen is part of this flow; anything else is leaving the app.
        if (!openingActivity) {
            MyFirebaseMessagingService.disableListeners();
            markToRefresh();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A reading still running must not dismiss its dialog once this window is gone.
        if (ocrProcess != null)
            ocrProcess.setAttached(false);
        destroyScanCounterSDK();
        recycleQualityFilters();
        super.onDestroy();
    }

    /**
     * The preview is detached first; the release is guarded, so this also works when no camera is
     * open.
     */
    private void releaseCameraAndPreview() {
        preview.setCamera(null, null, null, false);
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void createScanCounterSDK(){
        // Models path: external storage root, DataModel's base path, the package name and
        // DataModel's classify path; the quality, counter and location detectors load their models
        // from it.
        String modelsPath = Environment.getExternalStorageDirectory()+ DataModel.getInstance().getBasePath()+this.getPackageName()+DataModel.getInstance().getClassifyPath();
        ScanCounterSDK.qualityCreate(modelsPath);
        ScanCounterSDK.counterCreate(modelsPath);
        ScanCounterSDK.stabilizationInit();
        ScanCounterSDK.locationCreate(modelsPath);
    }

    private void destroyScanCounterSDK(){
        ScanCounterSDK.qualityDestroy();
        ScanCounterSDK.counterDestroy();
        ScanCounterSDK.locationDestroy();
    }

    private void markToRefresh() {
        needToRefresh = true;
    }

    private void refreshIfNeeded() {
        // Refreshes the states once per return after the user has left; a failed refresh is only
        // logged.
        if (needToRefresh) {
            try {
                RefreshStatesInBackground.refreshStates();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        needToRefresh = false;
    }

    /**
     * Sent: the caller gets RESULT_OK. Back or "repeat": another shot into the same selector.
     * Cancel: this screen closes too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A shot sent to the data screen (RESULT_OK) ends this screen with the same result; any
        // other answer code under this request closes it, except RESULT_FIRST_USER.
        if (requestCode == READ_COUNTER_DATA) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == RESULT_FIRST_USER) {
                // Only frame analysis and the capture button are rearmed here; the onResume that
                // follows reopens the camera and restarts its preview.
                activateOpenCV();
            } else {
                finish();
            }
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension; the result is 0 when that resource does
     * not exist, and total_height then keeps the raw extra.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A camera that cannot be used ends the screen once the user has read why.
     */
    private void showRequiredError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReadCounterActivity.this);
        builder.setTitle(title);
        View dialogView = View.inflate(ReadCounterActivity.this, R.layout.dialog_question, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.DialogQuestionText);
        textView.setText(message);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, null);
        // Not cancelable, so the OK button is the only way to close it.
        builder.setCancelable(false);
        customDialog = builder.create();
        customDialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown; replacing its click listener
                // swaps the default dismiss for one that also finishes the screen.
                customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                        finish();
                    }
                });
            }
        });
        customDialog.show();
        // Widened to the full screen width after show, once the dialog's window exists.
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    // Camera
    /**
     * The largest 4:3 size that fits the screen less a 60 dip band for the controls.
     */
    private Camera.Size getMaxPreviewSize() {
        // Example: total_height 1020, total_width 1920, density 3 gives controls 180 and a
        // 1920x840 area; its factor 2.29 is at least 4/3, so the size is 1120x840. An 800x1000
        // area (factor 0.8) gives 800x600.
        int controlsHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()); // dip

        int maxHeightScreen = total_height-controlsHeight;
        int maxWidthScreen = total_width;

        double frameFactor = (double) maxWidthScreen / (double) maxHeightScreen;
        double previewFactor = 4.0 / 3.0;

        double height;
        double width;
        if (frameFactor >= previewFactor) {
            width = previewFactor * (double) maxHeightScreen;
            height = maxHeightScreen;
        } else {
            width = maxWidthScreen;
            height = 0.75 * (double) maxWidthScreen;
        }

        // Camera.Size is an inner class, so it needs the open camera instance.
        return camera.new Size((int) width, (int) height);
    }

    /**
     * Sizes the preview and places the guide lines and the quality overlays on the scan area.
     */
    private void updatePreviewLayout() {
        // The frame layout is sized to maxPreviewSize; the guide lines are then placed from its
        // width, using the same factors as updateFrameCoordinates, with margins counted from the
        // bottom.
        ViewGroup.LayoutParams previewLayoutParams = ((FrameLayout) findViewById(R.id.TakeProfilePicturePreviewFrameLayout))
                .getLayoutParams();
        previewLayoutParams.height = maxPreviewSize.height;
        previewLayoutParams.width = maxPreviewSize.width;

        RelativeLayout.LayoutParams verticalParams = (RelativeLayout.LayoutParams) findViewById(R.id.TakeProfilePicturePreviewFilterFirstVerticalView)
                .getLayoutParams();
        // Example for a 1120x840 preview: 609 - 547 gives a height of 62, the left margin is 290
        // and the bottom margin is 840 - 609 = 231.
        verticalParams.height = (int)(maxPreviewSize.width*0.54447577)-(int)(maxPreviewSize.width*0.489269185);
        verticalParams.leftMargin = (int)(maxPreviewSize.width*0.25942066);
        verticalParams.bottomMargin = maxPreviewSize.height-(int)(maxPreviewSize.width*0.54447577);

        RelativeLayout.LayoutParams verticalParams2 = (RelativeLayout.LayoutParams) findViewById(R.id.TakeProfilePicturePreviewFilterSecondVerticalView)
                .getLayoutParams();
        verticalParams2.height = verticalParams.height;
        // The second and third lines are centred on their x by subtracting half their own width;
        // the fourth ends at its x by subtracting its full width.
        verticalParams2.leftMargin = (int)(maxPreviewSize.width*0.320687)-(verticalParams2.width/2);
        verticalParams2.bottomMargin = verticalParams.bottomMargin;

        RelativeLayout.LayoutParams verticalParams3 = (RelativeLayout.LayoutParams) findViewById(R.id.TakeProfilePicturePreviewFilterThirdVerticalView)
                .getLayoutParams();
        verticalParams3.height = verticalParams.height;
        verticalParams3.leftMargin = (int)(maxPreviewSize.width*0.61907203)-(verticalParams3.width/2);
        verticalParams3.bottomMargin = verticalParams.bottomMargin;

        RelativeLayout.LayoutParams verticalParams4 = (RelativeLayout.LayoutParams) findViewById(R.id.TakeProfilePicturePreviewFilterFourthVerticalView)
                .getLayoutParams();
        verticalParams4.height = verticalParams.height;
        verticalParams4.leftMargin = (int)(maxPreviewSize.width*0.68213278)-verticalParams4.width;
        verticalParams4.bottomMargin = verticalParams.bottomMargin;

        RelativeLayout.LayoutParams horizontalParams = (RelativeLayout.LayoutParams) findViewById(R.id.TakeProfilePicturePreviewFilterHorizontalView)
                .getLayoutParams();
        // Spans from the first line's x to the fourth's; for a width of 1120 it is 763 - 290 =
        // 473.
        horizontalParams.width = (int)(maxPreviewSize.width*0.68213278)-(int)(maxPreviewSize.width*0.25942066);
        horizontalParams.leftMargin = verticalParams.leftMargin;
        horizontalParams.bottomMargin = verticalParams.bottomMargin;

        // The layout is rebuilt on each resume, so the previous bitmaps are freed before new ones
        // replace them.
        recycleQualityFilters();

        // The overlay is cut to the preview frame size using the scan rectangle, with cropTop as
        // its top.
        bmpQualityFilterOK = Utils.cropRectanglesBitmap(this, R.drawable.ic_read_counter_quality_ok,
                preview.sizeFrame.width, preview.sizeFrame.height, nativeScanLeft, cropTop, nativeScanRight, nativeScanBottom,
                -1, -1, -1, -1, false);
        qualityFilterOK.setImageBitmap(bmpQualityFilterOK);

        bmpQualityFilterKO = Utils.cropRectanglesBitmap(this, R.drawable.ic_read_counter_quality_ko,
                preview.sizeFrame.width, preview.sizeFrame.height, nativeScanLeft, cropTop, nativeScanRight, nativeScanBottom,
                -1, -1, -1, -1, false);
        qualityFilterKO.setImageBitmap(bmpQualityFilterKO);
    }

    /**
     * Each bitmap is recycled only once and set to null, so repeated calls, including the one in
     * onDestroy, do nothing more.
     */
    private void recycleQualityFilters() {
        if (bmpQualityFilterOK != null && !bmpQualityFilterOK.isRecycled()) {
            bmpQualityFilterOK.recycle();
            bmpQualityFilterOK = null;
        }
        if (bmpQualityFilterKO != null && !bmpQualityFilterKO.isRecycled()) {
            bmpQualityFilterKO.recycle();
            bmpQualityFilterKO = null;
        }
    }

    private void updateFrameCoordinates() {
        // Scan area, relative to the preview frame width
        cropTop = (int)((double)preview.sizeFrame.width*0.4191233);
        nativeScanTop = (int)((double)preview.sizeFrame.width*0.489269185);
        nativeScanBottom = (int)((double)preview.sizeFrame.width*0.54447577);
        nativeScanLeft = (int)((double)preview.sizeFrame.width*0.25942066);
        nativeScanRight = (int)((double)preview.sizeFrame.width*0.68213278);
    }

    /**
     * Returns the first back-facing camera, or -1 when none exists. Its info is kept in DataModel
     * and sent with the images.
     */
    private int getCameraId() {
        // Takes the first back-facing camera in index order and stores its info in DataModel;
        // later back cameras are ignored.
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                DataModel.getInstance().storeCameraInfo(info);
                break;
            }
        }

        return cameraId;
    }

    /**
     * A shot stops the preview and autofocus removed its callback, so both are restored before the
     * camera is handed back to the preview.
     */
    private void resetCam() {
        camera.setPreviewCallback(this);
        camera.startPreview();
        preview.setCamera(camera, maxPreviewSize, flashButton, flash);
    }

    /**
     * The mode always comes from DataModel, and the button's icon and text follow it.
     */
    private void updateShootingMode() {
        autoShoot = DataModel.getInstance().getAutoShootByDefault();
        if(!autoShoot){
            autoShootButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_manual, 0, 0, 0);
            autoShootButton.setText(getString(R.string.read_counter_manual));
        }else{
            autoShootButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_auto, 0, 0, 0);
            autoShootButton.setText(getString(R.string.read_counter_auto));
        }
    }

    // Camera ON
    private void activateCamera() {
        // The preview goes under the overlays declared in the layout
        preview = new CameraPreview(this);
        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.TakeProfilePicturePreviewFrameLayout);
        previewLayout.addView(preview, 0);
        preview.setKeepScreenOn(true);

        takePictureButton = (Button) findViewById(R.id.TakeProfilePictureCaptureButton);
        // The capture button starts disabled; activateOpenCV in onCreate enables it.
        deactivateTakePicture();

        flashButton = (Button) findViewById(R.id.TakeProfilePictureFlashButton);
        flashButton.setOnClickListener(flashListener);

        focusButton = (Button) findViewById(R.id.TakeProfilePictureFocusButton);
        focusButton.setOnClickListener(focusListener);

        autoShootButton = (Button) findViewById(R.id.TakeProfilePictureAutoButton);
        autoShootButton.setOnClickListener(autoShootListener);

        qualityFilterOK = (ImageView) findViewById(R.id.TakeProfilePicturePreviewQualityOK);
        qualityFilterKO = (ImageView) findViewById(R.id.TakeProfilePicturePreviewQualityKO);
    }

    /**
     * Returns true only when a capture has begun; frame analysis and the capture button stay off
     * until the shot has been read.
     */
    private boolean takePicture(){
        // A capture starts only when none is running and no button-started focus pass is in
        // progress.
        if (!takingAPicture && !autofocusing){
            takingAPicture = true;
            // Frame analysis stops and the button is disabled until activateOpenCV rearms them.
            processOpenCV = false;
            deactivateTakePicture();

            // In continuous focus the mode is switched to auto so that autoFocus runs one pass,
            // and frames are stopped right away.
            if (preview.continousFocus()) {
                setNormalFocus();
                camera.setPreviewCallback(null);
            }
            camera.autoFocus(autoFocusCallback);
            return true;
        }else{
            return false;
        }
    }

    private void setNormalFocus() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
    }

    /**
     * Called by OCRProcessInBackground: "0" read, "-1" read but the meter's serial was not matched,
     * "-2" not enough memory, "-3" failure. A read shot goes to the data screen; otherwise the
     * user is told and shoots again.
     */
    public void OCRFinished(String result){
        // The task is done, so onDestroy has nothing left to detach.
        ocrProcess = null;
        if (isRead(result)) {
            if (result.compareTo("-1") == 0) {
                // The reading may be of another meter, so it counts as a failed shot: the data
                // screen asks to repeat, and for a typed value after the allowed repetitions.
                currentImage.setOCRError(true);
                Utils.showAlert(getString(R.string.read_counter_meter_error), this);
            }
            // A "-1" shot is added too, carrying its error flag, so it counts among the
            // repetitions.
            imageSelector.addImage(currentImage);
            DataModel.getInstance().setCurrentImage(currentImage);
            DataModel.getInstance().setCurrentImageRepetitions(DataModel.getInstance().getCurrentImageRepetitions() + 1);

            Intent intent = new Intent(ReadCounterActivity.this, dataActivity());
            startActivityForResult(intent, READ_COUNTER_DATA);
            // Set right after the start call; this screen's onPause comes later, so it finds the
            // flag in place.
            openingActivity = true;
        } else {
            Utils.showAlert(getString(R.string.generic_error), this);
            // A failed read restarts the preview if the camera is still held and rearms analysis.
            takeAgain();
        }
    }

    protected int infoText() {
        return R.string.read_counter_info;
    }

    protected String screenName() {
        return "Take Reading";
    }

    protected Class<?> dataActivity() {
        return ReadCounterDataActivity.class;
    }

    /**
     * Here both "0" and "-1" count as read; the profile subclass accepts only "0".
     */
    protected boolean isRead(String result) {
        return result.compareTo("0") == 0 || result.compareTo("-1") == 0;
    }

    /**
     * Reads the shot into currentImage in the background; the task calls OCRFinished.
     */
    protected void startOCR(byte[] data) {
        // The task fills currentImage in the background and reports back through OCRFinished.
        ocrProcess = new OCRProcessInBackground(this, repository.getConfidenceArray(), data);
        ocrProcess.execute(currentImage);
    }

    /**
     * Restarts the preview stopped by the shot (when the camera is still held) and waits for the
     * next one.
     */
    private void takeAgain() {
        // Without a camera only analysis and the button are rearmed; the next onResume opens the
        // camera again.
        if (camera != null)
            resetCam();
        activateOpenCV();
    }

    /**
     * Removing the listener as well as disabling the button keeps clicks from reaching
     * takePicture.
     */
    private void deactivateTakePicture() {
        takePictureButton.setOnClickListener(null);
        takePictureButton.setTextColor(getResources().getColor(R.color.read_button_disabled_color));
        takePictureButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_capture_disabled, 0, 0, 0);
        takePictureButton.setEnabled(false);
    }

    private void activateTakePicture() {
        takePictureButton.setOnClickListener(takePictureListener);
        takePictureButton.setTextColor(getResources().getColor(R.color.read_button_color));
        takePictureButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_capture, 0, 0, 0);
        takePictureButton.setEnabled(true);
        // The only place that clears takingAPicture, so a capture counts as finished only once
        // analysis is rearmed.
        takingAPicture = false;
    }

    private void activateOpenCV() {
        // Shows the overlay that matches the last verdict, since onPreviewFrame updates the
        // overlays only on a change.
        if (pointerState) {
            qualityFilterOK.setVisibility(View.VISIBLE);
            qualityFilterKO.setVisibility(View.GONE);
        } else {
            qualityFilterOK.setVisibility(View.GONE);
            qualityFilterKO.setVisibility(View.VISIBLE);
        }
        activateTakePicture();
        processOpenCV = true;
    }

    private ShutterCallback shutterCallback = new ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    private PictureCallback jpegCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // Re-armed first, so the next capture's focus result can take its picture even
                // when the rest of this callback throws.
                focusCallbackEnabled = true;

                // A missing image shows an error and waits for a new shot instead of starting a
                // reading.
                if (data != null) {
                    // Each shot is a new candidate image of the reading
                    currentImage = new Image();
                    currentImage.setIdComercializadora(imageId);
                    currentImage.setIdHub(imageHub);
                    startOCR(data);
                } else {
                    Utils.showAlert(getString(R.string.generic_error), ReadCounterActivity.this);
                    takeAgain();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Example: a back camera with orientation 90 on a display turned by ROTATION_90 gives (90 - 90
     * + 360) % 360 = 0 for both the display and rotate; at ROTATION_0 both are 90.
     */
    private void setCameraDisplayOrientation(int cameraId) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Surface.ROTATION_0..ROTATION_270 are 0..3
        int degrees = rotation * 90;
        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera with orientation 270 at ROTATION_90 gives (270 + 90) % 360 = 0, and
            // the mirror step keeps 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        // rotate is the JPEG rotation and also the angle preview frames are turned by
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotate = (info.orientation + degrees) % 360;
        } else {
            rotate = (360 + info.orientation - degrees) % 360;
        }
        parameters.setRotation(rotate);
        camera.setParameters(parameters);
    }

    /**
     * Shows whether the frame is good enough (quality, plus stabilization when not rotated, plus
     * the meter's location in auto mode) and in auto mode shoots on a good frame.
     */
    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are ignored until the preview surface exists and analysis is armed.
        if (processOpenCV && preview.surfarceCreated) {
            int width = preview.sizeFrame.width;
            int height = preview.sizeFrame.height;

            // The frame is turned by rotate before analysis; width and height are passed on as
            // they stand.
            data = HermesReadCounterActivity.rotateData(data, width, height, rotate);

            // Converted into the preview's shared pixel buffer, which is rewound so each detector
            // reads it from the start.
            ScanCounterSDK.convertYUV420sp2ARGB(data, width, height, preview.framePixels);
            preview.framePixels.rewind();

            boolean res;
            // The checks short-circuit: a frame that fails quality never reaches the stabilization
            // or location detectors.
            if (rotate == 0) {
                res = getQualityResult() && getStabilizationResult() && (!autoShoot || getLocationResult());
            } else {
                res = getQualityResult() && (!autoShoot || getLocationResult());
            }

            // Overlays are touched only when the verdict changes, or on the first analysed frame.
            if (firstPointerState || pointerState != res) {
                if (res) {
                    qualityFilterOK.setVisibility(View.VISIBLE);
                    qualityFilterKO.setVisibility(View.GONE);
                } else {
                    qualityFilterOK.setVisibility(View.GONE);
                    qualityFilterKO.setVisibility(View.VISIBLE);
                }
                pointerState = res;
                firstPointerState = false;
            }

            if (res && autoShoot) {
                // Analysis stays on when takePicture refuses, for example while a button-started
                // focus pass runs, and stops once a capture begins.
                processOpenCV = !takePicture();
            }
        }
    }

    /**
     * Each detector receives the frame and the scan rectangle, and its JSON answer is compared
     * with the threshold that DataModel holds for it.
     */
    private boolean getStabilizationResult() {
        return detected(ScanCounterSDK.stabilizationDetector(preview.framePixels, preview.sizeFrame.width, preview.sizeFrame.height,
                nativeScanLeft, nativeScanTop, nativeScanRight, nativeScanBottom), DataModel.getInstance().getScancounterStabilitzationConfidence());
    }

    private boolean getLocationResult() {
        // A location detector that was never created counts as a failed check, which blocks auto
        // mode.
        return ScanCounterSDK.locationIsCreated() && detected(ScanCounterSDK.locationDetector(preview.framePixels, preview.sizeFrame.width, preview.sizeFrame.height,
                nativeScanLeft, nativeScanTop, nativeScanRight, nativeScanBottom), DataModel.getInstance().getScancounterLocationConfidence());
    }

    private boolean getQualityResult() {
        // Without a quality detector no frame passes, in either mode.
        return ScanCounterSDK.qualityIsCreated() && detected(ScanCounterSDK.qualityDetector(preview.framePixels, preview.sizeFrame.width, preview.sizeFrame.height,
                nativeScanLeft, nativeScanTop, nativeScanRight, nativeScanBottom), DataModel.getInstance().getScancounterQualityConfidence());
    }

    /**
     * A detector passes when it answers result 1 with a confidence above the threshold; a missing
     * or unreadable answer fails.
     */
    private boolean detected(String result, double minConfidence) {
        try {
            // Example: {"result":1,"confidence":0.8} with a threshold of 0.7 passes; a confidence
            // equal to the threshold fails, since the comparison is strict.
            JSONObject jsonObj = new JSONObject(result);
            return jsonObj.optInt("result", 0) == 1 && jsonObj.optDouble("confidence", 0) > minConfidence;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
