/*
 * The activity shows a back-camera preview and converts each preview frame to ARGB through
 * ScanCounterSDK. It then runs native quality, stabilization and location detectors on a fixed
 * scan rectangle derived from the preview width. When the combined check passes in auto-shoot
 * mode, or the capture button is pressed, it autofocuses and takes a JPEG, then hands the picture
 * to HermesOCRProcessInBackground with the configured confidences. OCRFinished takes a result
 * string and opens HermesReadCounterDataActivity for a result. The flags processOpenCV,
 * takingAPicture and autofocusing gate frame analysis and capture so one picture is in flight at a
 * time. The camera is opened in onResume and released in onPause, while the native SDK objects
 * live from onCreate to onDestroy.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.HermesOCRProcessInBackground;
import com.selrenor.appocrcustomer.asynctasks.HermesRefreshStatesInBackground;
import com.selrenor.appocrcustomer.camera.CameraPreview;
import com.selrenor.appocrcustomer.data.RepositoryParams;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.ImageSelector;
import com.selrenor.appocrcustomer.utils.Utils;

import es.caltetra.cvc.scancounter.ScanCounterSDK;

import net.hockeyapp.android.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Camera.PreviewCallback, so onPreviewFrame receives every preview frame while this
 * instance is registered through setPreviewCallback(this).
 */
public class HermesReadCounterActivity extends Activity implements Camera.PreviewCallback{

    /**
     * Holds the last dialog built by showRequiredError or showDialogCameraInUse, so the
     * OnShowListener can reach that dialog's positive button.
     */
    private AlertDialog customDialog;
    /**
     * Set right after the data screen is started, so the onPause that follows skips markToRefresh;
     * it is cleared again at the end of onResume.
     */
    private boolean openingActivity;

    /**
     * Overlays over the scan area: the OK image is visible while the last analysed frame passed
     * all checks, and the KO image otherwise.
     */
    private ImageView qualityFilterOK;
    private ImageView qualityFilterKO;
    /**
     * The cropped bitmaps are kept here so recycleQualityFilters can free them before they are
     * replaced and in onDestroy.
     */
    private Bitmap bmpQualityFilterOK;
    private Bitmap bmpQualityFilterKO;

    // Camera
    private CameraPreview preview;
    private Camera camera;
    private Button flashButton;
    private Button focusButton;
    private Button takePictureButton;
    private Button autoShootButton;

    /**
     * Mirrors whether the preview flash is on; it is passed back to CameraPreview.setCamera
     * whenever the camera is reattached.
     */
    private boolean flash = false;
    /**
     * Rotation in degrees computed in setCameraDisplayOrientation; it drives rotateData, the JPEG
     * rotation parameter, and whether the stabilization check applies.
     */
    private int rotate = 0;
    /**
     * Starts true but is overwritten in onResume from the value stored in DataModel.
     */
    private boolean autoShoot = true;
    /**
     * Result of the last analysed frame; firstPointerState forces the overlays to be set on the
     * first frame even when the result matches this default.
     */
    private boolean pointerState = false;
    private boolean firstPointerState = true;

    /**
     * autoImageSelector collects reads from live frames and is dropped whenever a frame fails or
     * analysis stops; imageSelector collects images from OCRFinished and is created once.
     */
    private ImageSelector autoImageSelector;
    private ImageSelector imageSelector;
    /**
     * Computed once from the screen size on the first successful resume and reused on later
     * resumes, so the layout stays stable.
     */
    private Size maxPreviewSize;
    /**
     * Master switch for onPreviewFrame; it is false while a capture or the data screen is in
     * progress.
     */
    private boolean processOpenCV;

    /**
     * Lets autoFocusCallback take only one picture per cycle even if focus reports more than once;
     * jpegCallback sets it back to true.
     */
    private boolean focusCallbackEnabled = true;
    /**
     * autofocusing is true during a manual focus request, and takingAPicture is true from
     * takePicture until activateTakePicture; either one blocks a new capture.
     */
    private boolean autofocusing;
    private boolean takingAPicture;

    /**
     * Scan rectangle in preview-frame pixels, passed to every native detector; cropTop is a higher
     * top edge used only to crop the overlay bitmaps.
     */
    private int nativeScanLeft;
    private int nativeScanTop;
    private int nativeScanRight;
    private int nativeScanBottom;
    private int cropTop;

    private HermesImage currentImage;
    private RepositoryParams repository;

    /**
     * Space available for the screen, taken from intent extras; the height already has the status
     * bar subtracted.
     */
    private int total_height;
    private int total_width;
    private int cameraId;
    /**
     * Request code used to recognise the data screen's result in onActivityResult.
     */
    private static final int HERMES_READ_COUNTER_DATA = 100;

    /**
     * Set when the activity pauses for any reason other than opening the data screen; the next
     * onResume then runs HermesRefreshStatesInBackground.refreshStates once.
     */
    private boolean needToRefresh = false;

    /**
     * The preview is stopped and the frame callback detached while the flash changes, then both
     * are restored; the flag flips only if every call succeeded.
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
                camera.setPreviewCallback(HermesReadCounterActivity.this);
                camera.startPreview();
                flash = !flash;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The boolean from takePicture is ignored, so a press during a capture or a manual focus does
     * nothing.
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
     * Fires the capture whatever the focus success flag says. The frame callback is detached
     * first, so no frame analysis runs while the picture is taken.
     */
    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (focusCallbackEnabled) {
                focusCallbackEnabled = false;
                camera.setPreviewCallback(null);
                // Take a picture
                camera.takePicture(shutterCallback, rawCallback, jpegCallback);
            }
        }
    };

    /**
     * Manual focus: autofocusing stays true until the camera reports back, which makes takePicture
     * refuse to start in the meantime.
     */
    private OnClickListener focusListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!takingAPicture) {
                    // Autofocus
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
     * The button is switched to the mode being entered before the flag flips, so it always shows
     * the new mode; the choice is persisted in DataModel and read back by updateShootingMode.
     */
    private OnClickListener autoShootListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(autoShoot){
                    autoShootButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_manual, 0, 0, 0);
                    autoShootButton.setText(getString(R.string.read_counter_manual));
                }else{
                    autoShootButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_auto, 0, 0, 0);
                    autoShootButton.setText(getString(R.string.read_counter_auto));
                }
                autoShoot = !autoShoot;
                DataModel.getInstance().setAutoShootByDefault(autoShoot);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Re-applies the display and JPEG rotation after a configuration change; camera is null
     * between onPause and onResume, so the check avoids touching a released camera.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (camera != null)
            setCameraDisplayOrientation(cameraId);
    }

    /**
     * Finishes at once without intent extras or a current image in DataModel. The SDK is created
     * before the camera, so the detectors exist when frames arrive. activateCamera binds the views
     * that activateOpenCV then uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_profile_picture);

        repository = RepositoryParams.getInstance(getApplicationContext());

        try{
            Bundle bundle = getIntent().getExtras();
            currentImage = DataModel.getInstance().getCurrentHermesImage();

            if (bundle == null || currentImage == null)
                finish();
            else {
                // For example, an extra of 1920 with a 72 px status bar gives 1848.
                total_height = bundle.getInt("total_height")-getStatusBarHeight();
                total_width = bundle.getInt("total_width");

                setInfo();

                createScanCounterSDK();
                activateCamera();
                activateOpenCV();
            }
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }



    }

    /**
     * Registers the HockeyApp update check on each resume; unregisterManagers undoes it in
     * onDestroy.
     */
    private void checkForUpdates() {
        UpdateManager.register(this);
    }

    private void unregisterManagers() {
        UpdateManager.unregister();
    }

    /**
     * Opens the first back-facing camera on every resume and wires it to the preview; any failure
     * during setup is reported as the camera being in use.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkForUpdates();

        if (preview != null) {
            cameraId = getCameraId();

            if (cameraId == -1) {
                camera = null;
                showRequiredError(getString(R.string.take_profile_picture_camera_not_available));
            } else {
                try {
                    // Drops any camera still held, because Camera.open fails while this process
                    // already holds the same camera.
                    releaseCameraAndPreview();

                    camera = Camera.open(cameraId);
                    setCameraDisplayOrientation(cameraId);
                    // getMaxPreviewSize builds a Camera.Size through the open camera, so it can
                    // only run after Camera.open.
                    if (maxPreviewSize == null) {
                        maxPreviewSize = getMaxPreviewSize();
                    }
                    // A null first entry in the returned sizes means the camera offers no usable
                    // preview size, which leads to the error branch below.
                    Size[] size = preview.setCamera(camera, maxPreviewSize, flashButton, flash);

                    if (!preview.allowFocus())
                        focusButton.setVisibility(View.GONE);

                    if (size[0] == null) {
                        preview.cancelFlash();
                        camera.release();
                        camera = null;
                        showRequiredError(getString(R.string.take_profile_picture_camera_type_not_available));
                    } else {
                        // The frame coordinates depend on preview.sizeFrame set by setCamera, and
                        // updatePreviewLayout uses those coordinates to crop the overlays, so this
                        // order must hold.
                        updateFrameCoordinates();
                        updatePreviewLayout();
                        updateShootingMode();
                        preview.getHolder().addCallback(preview);
                        camera.setPreviewCallback(this);
                        camera.startPreview();
                    }
                } catch (Exception e) {
                    showDialogCameraInUse();
                }
            }
        }
        // Runs even when the camera could not be opened.
        refreshIfNeeded();
        openingActivity = false;
    }

    /**
     * Releases the camera so other apps can use it while this screen is paused. The flash is
     * cleared and the preview detached before the camera is stopped.
     */
    @Override
    protected void onPause() {
        if (camera != null && preview != null) {
            preview.cancelFlash();
            preview.setCamera(null, null, null, false);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.lock();
            camera.release();
            camera = null;
        }

        // Leaving for the data screen does not count as a pause that needs a refresh.
        if (!openingActivity) {
            markToRefresh();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Frees the native detectors and the overlay bitmaps created by this activity.
        unregisterManagers();
        destroyScanCounterSDK();
        recycleQualityFilters();
        super.onDestroy();
    }

    private void setInfo() {
        TextView photoPreviewInfoTextView = (TextView) findViewById(R.id.TakeProfilePicturePreviewInfoTextView);
        photoPreviewInfoTextView.setText(getString(R.string.take_profile_hermes_info));
    }

    /**
     * Detaches the preview from the camera before releasing it, so the preview does not keep using
     * a released camera.
     */
    private void releaseCameraAndPreview() {
        preview.setCamera(null, null, null, false);
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * The model directory is external storage plus the base path, the package name and the
     * classify path from DataModel; quality, counter and location load from it, while
     * stabilization needs no path.
     */
    private void createScanCounterSDK(){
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

    /**
     * The flag is cleared even when the refresh throws, so a failure is not retried on the next
     * resume.
     */
    private void refreshIfNeeded() {
        if (needToRefresh) {
            try {
                HermesRefreshStatesInBackground.refreshStates();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        needToRefresh = false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the current image from DataModel, so later captures use whatever image it now
        // holds.
        currentImage = DataModel.getInstance().getCurrentHermesImage();
        if (requestCode ==HERMES_READ_COUNTER_DATA){
            // Success on the data screen is passed back and this screen closes. Any other result
            // resumes frame analysis.
            if (resultCode == RESULT_OK) {
                this.setResult(RESULT_OK);
                this.finish();
            } else {
                activateOpenCV();
            }
        }
    }

    /**
     * Looks up the platform status_bar_height dimension by name and returns 0 when the resource is
     * not found.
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
     * The click listener is set in onShow because getButton returns the button only after the
     * dialog is shown; replacing it makes OK dismiss the dialog and finish the activity.
     */
    private void showRequiredError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HermesReadCounterActivity.this);
        builder.setTitle(getString(R.string.error));
        View dialogView = View.inflate(HermesReadCounterActivity.this, R.layout.dialog_question, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.DialogQuestionText);
        textView.setText(message);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                        finish();
                    }
                });
            }
        });
        customDialog.show();
        // The width is widened after show(), once the dialog window exists.
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }


    /**
     * Same dialog layout as showRequiredError, but OK leaves through onBackPressed instead of
     * finish.
     */
    private void showDialogCameraInUse() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HermesReadCounterActivity.this);
        builder.setTitle(R.string.dialog_error_camera_title);
        View dialogView = View.inflate(HermesReadCounterActivity.this, R.layout.dialog_question, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.DialogQuestionText);
        textView.setText(R.string.dialog_error_camera_message);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        customDialog = builder.create();
        customDialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        onBackPressed();
                    }
                });
            }
        });
        customDialog.show();
        customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    // Camera
    private Camera.Size getMaxPreviewSize() {
        // The 60 dp control bar is taken off the height, then the largest 4:3 rectangle is fitted.
        // Example: 1080 x 1848 at density 3 leaves 1080 x 1668; the ratio 0.647 is below 1.333, so
        // the result is 1080 x 810.
        int controlsHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()); // dip

        int maxHeightScreen = total_height-controlsHeight;
        int maxWidthScreen = total_width;

        double frameFactor = (double) maxWidthScreen / (double) maxHeightScreen;
        // 4:3 preview aspect ratio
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

        // Camera.Size is an inner class of Camera, so an open camera instance is needed to build
        // one.
        return camera.new Size((int) width, (int) height);
    }

    /**
     * Places the guide views over the scan rectangle using the same width fractions as
     * updateFrameCoordinates, scaled to the preview layout width instead of the frame width.
     */
    private void updatePreviewLayout() {
        // Camera preview
        ViewGroup.LayoutParams previewLayoutParams = ((FrameLayout) findViewById(R.id.TakeProfilePicturePreviewFrameLayout))
                .getLayoutParams();
        previewLayoutParams.height = maxPreviewSize.height;
        previewLayoutParams.width = maxPreviewSize.width;

        RelativeLayout.LayoutParams verticalParams = (RelativeLayout.LayoutParams) findViewById(R.id.TakeProfilePicturePreviewFilterFirstVerticalView)
                .getLayoutParams();
        // The guide height is the scan band height. Example with width 1080: 588 - 528 = 60, left
        // margin 280, and bottom margin 810 - 588 = 222 from the preview bottom.
        verticalParams.height = (int)(maxPreviewSize.width*0.54447577)-(int)(maxPreviewSize.width*0.489269185);
        verticalParams.leftMargin = (int)(maxPreviewSize.width*0.25942066);
        verticalParams.bottomMargin = maxPreviewSize.height-(int)(maxPreviewSize.width*0.54447577);

        RelativeLayout.LayoutParams verticalParams2 = (RelativeLayout.LayoutParams) findViewById(R.id.TakeProfilePicturePreviewFilterSecondVerticalView)
                .getLayoutParams();
        verticalParams2.height = verticalParams.height;
        // The second and third bars are centred on their fractions of the width, while the fourth
        // ends at the right edge of the scan area.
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
        // Spans from the left to the right scan edge; with width 1080 that is 736 - 280 = 456.
        horizontalParams.width = (int)(maxPreviewSize.width*0.68213278)-(int)(maxPreviewSize.width*0.25942066);
        horizontalParams.leftMargin = verticalParams.leftMargin;
        horizontalParams.bottomMargin = verticalParams.bottomMargin;

        // Frees the previous overlay bitmaps before new ones are made, because this runs on every
        // successful resume.
        recycleQualityFilters();

        // Each overlay is cropped to the scan rectangle in frame coordinates, using cropTop rather
        // than nativeScanTop for the upper edge.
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
     * Fields are set to null only after recycling, and the isRecycled checks let this be called
     * repeatedly.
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

    /**
     * Every edge, including top and bottom, is a fraction of the frame width. Example with width
     * 640: cropTop 268, top 313, bottom 348, left 166, right 436.
     */
    private void updateFrameCoordinates() {
        // Scan area, relative to the preview frame width
        cropTop = (int)((double)preview.sizeFrame.width*0.4191233);
        nativeScanTop = (int)((double)preview.sizeFrame.width*0.489269185);
        nativeScanBottom = (int)((double)preview.sizeFrame.width*0.54447577);
        nativeScanLeft = (int)((double)preview.sizeFrame.width*0.25942066);
        nativeScanRight = (int)((double)preview.sizeFrame.width*0.68213278);

    }


    /**
     * Returns the index of the first back-facing camera, or -1 when the device has none.
     */
    private int getCameraId() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }

    /**
     * Used after a capture that produced no JPEG: the camera stops its preview after takePicture,
     * so the frame callback and preview are restarted and the preview reattached.
     */
    private void resetCam() {
        camera.setPreviewCallback(this);
        camera.startPreview();
        preview.setCamera(camera, maxPreviewSize, flashButton, flash);
    }

    /**
     * Opens the default camera and returns null after showing the error dialog when it cannot be
     * opened.
     */
    public Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // Attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            showRequiredError("Can't access to camera instance!");
        }
        return c; // Returns null if camera is unavailable
    }

    /**
     * Unlike autoShootListener, the button here shows the mode currently stored.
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
        // Create our Preview view and add it to the preview layout
        preview = new CameraPreview(this);
        // Index 0 puts the preview behind the overlay and guide views already in the layout.
        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.TakeProfilePicturePreviewFrameLayout);
        previewLayout.addView(preview, 0);
        preview.setKeepScreenOn(true);

        // Button take picture
        takePictureButton = (Button) findViewById(R.id.TakeProfilePictureCaptureButton);
        // The capture button stays disabled until activateOpenCV runs at the end of onCreate.
        deactivateTakePicture();

        // Button flash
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
     * Returns true only when a capture was started. In continuous focus the mode is set to auto
     * and frames are detached before the focus scan; otherwise frames are detached later in
     * autoFocusCallback.
     */
    private boolean takePicture(){

        // Click whenever we are not saving picture or taking it already
        if (!takingAPicture && !autofocusing){
            takingAPicture = true;
            deactivateOpenCV();
            deactivateTakePicture();

            // Autofocus with or without continuous focus
            if (preview.continousFocus()) {
                setNormalFocus();
                camera.setPreviewCallback(null);
                camera.autoFocus(autoFocusCallback);
            } else{

                camera.autoFocus(autoFocusCallback);
            }
            return true;
        }else{
            return false;
        }
    }


    /**
     * Switches to FOCUS_MODE_AUTO so the following autoFocus call runs a single focus scan that
     * ends in the callback.
     */
    private void setNormalFocus() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
    }

    /**
     * The strings "-2" and "-1" open the data screen without touching the selector. Any other
     * string adds the current image to imageSelector and increments the repetition counter in
     * DataModel. The result text itself is not stored here.
     */
    public void OCRFinished(String result){

        if(result.compareTo("-2")==0){
            recycleQualityFilters();
            Intent intent = new Intent(HermesReadCounterActivity.this, HermesReadCounterDataActivity.class);
            startActivityForResult(intent, HERMES_READ_COUNTER_DATA);
            openingActivity = true;
        }else
        if(result.compareTo("-1")==0){
            recycleQualityFilters();
            Intent intent = new Intent(HermesReadCounterActivity.this, HermesReadCounterDataActivity.class);
            startActivityForResult(intent, HERMES_READ_COUNTER_DATA);
            openingActivity = true;
        }else{
            // Created once with the manual distance and repetition limits and stored in DataModel.
            if (imageSelector == null) {
                imageSelector = new ImageSelector(DataModel.getInstance().getMinValueDistance(),
                        DataModel.getInstance().getMaxValueDistance(), DataModel.getInstance().getMinRepetitions(),
                        DataModel.getInstance().getMaxRepetitions(), false);
                DataModel.getInstance().setImageSelector(imageSelector);
            }
            // Add to image selector
            imageSelector.addImage(currentImage);

            recycleQualityFilters();
            DataModel.getInstance().setCurrentHermesImage(currentImage);

            int currentImageRepetitions = DataModel.getInstance().getCurrentImageRepetitions();
            DataModel.getInstance().setCurrentImageRepetitions(currentImageRepetitions + 1);

            // Pass to activity
            Intent intent = new Intent(HermesReadCounterActivity.this, HermesReadCounterDataActivity.class);
            startActivityForResult(intent, HERMES_READ_COUNTER_DATA);
            openingActivity = true;
        }
    }


    /**
     * Removes the listener as well as disabling the button, so no click can reach takePicture.
     */
    private void deactivateTakePicture() {
        takePictureButton.setOnClickListener(null);
        takePictureButton.setTextColor(getResources().getColor(R.color.read_button_disabled_color));
        takePictureButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_capture_disabled, 0, 0, 0);
        takePictureButton.setEnabled(false);
    }

    /**
     * Dropping the auto selector makes frame reads start accumulating again from scratch.
     */
    private void deactivateOpenCV() {
        autoImageSelector=null;
        processOpenCV = false;
    }

    /**
     * Clearing takingAPicture here ends the capture cycle begun in takePicture.
     */
    public void activateTakePicture() {
        takePictureButton.setOnClickListener(takePictureListener);
        takePictureButton.setTextColor(getResources().getColor(R.color.read_button_color));
        takePictureButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_counter_capture, 0, 0, 0);
        takePictureButton.setEnabled(true);
        takingAPicture = false;
    }

    /**
     * Restores the overlay that matches the last frame result, then re-enables capture and frame
     * analysis.
     */
    public void activateOpenCV() {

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


    /**
     * The shutter and raw callbacks do nothing; only the JPEG callback acts on the picture.
     */
    ShutterCallback shutterCallback = new ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    PictureCallback rawCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Re-enables the focus callback for the next capture. A non-null JPEG goes with the configured
     * confidences to background OCR for the current image; a null one shows an error and restarts
     * the preview.
     */
    PictureCallback jpegCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                focusCallbackEnabled = true;

                if (data != null) {

                    float[] confidences = repository.getConfidenceArray();
                    new HermesOCRProcessInBackground(HermesReadCounterActivity.this, confidences, data).execute(currentImage);
                } else {
                    Utils.showAlert(getString(R.string.generic_error), HermesReadCounterActivity.this);
                    resetCam();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * Example for a back camera mounted at 90 degrees: with the display at ROTATION_0, both the
     * display rotation and rotate are 90; at ROTATION_90 both are 0, which turns on the
     * stabilization check.
     */
    public void setCameraDisplayOrientation(int cameraId) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: {
                degrees = 0;
                break;
            }
            case Surface.ROTATION_90: {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180: {
                degrees = 180;
                break;
            }
            case Surface.ROTATION_270: {
                degrees = 270;
                break;
            }
        }
        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // For a front camera the preview is mirrored, so the display rotation is inverted,
            // while the JPEG rotation is not.
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotate = (info.orientation + degrees) % 360;
        } else {
            rotate = (360 + info.orientation - degrees) % 360;
        }
        parameters.setRotation(rotate);
        camera.setParameters(parameters);
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {

        // Frames are only analysed while OpenCV processing is on and the preview surface exists;
        // otherwise sizeFrame and framePixels may not be ready. The method is synchronized, so
        // frames are handled one at a time.
        if (processOpenCV && preview.surfarceCreated) {
            int width = preview.sizeFrame.width;
            int height = preview.sizeFrame.height;

            // Returns the same array when rotate is 0; otherwise it is a rotated copy of the NV21
            // data.
            data = rotateData(data, width, height, rotate);

            ScanCounterSDK.convertYUV420sp2ARGB(data, width, height, preview.framePixels);
            // Rewinds the shared pixel buffer so each detector reads from its start.
            preview.framePixels.rewind();


            boolean res;
            // The && chain stops at the first failing detector. Stabilization is required only
            // when rotate is 0, and location is skipped in manual mode, where res only drives the
            // overlays.
            if (rotate == 0) {
                res = getQualityResult() && getStabilizationResult() && (!autoShoot || getLocationResult());
            } else {
                res = getQualityResult() && (!autoShoot || getLocationResult());
            }

            // Overlays change only when the result changes; a failing frame also discards the auto
            // selector, so reads must start accumulating again.
            if (firstPointerState || pointerState != res) {
                if (res) {
                    qualityFilterOK.setVisibility(View.VISIBLE);
                    qualityFilterKO.setVisibility(View.GONE);
                } else {
                    qualityFilterOK.setVisibility(View.GONE);
                    qualityFilterKO.setVisibility(View.VISIBLE);
                    autoImageSelector = null;
                }
                pointerState = res;
                firstPointerState = false;
            }

            Log.d("OCRCAM", "RES: "+res+" --- "+autoShoot);
            // takePicture returns false while a manual focus or a capture is running, in which
            // case analysis stays on for later frames.
            if (res && autoShoot) {
                // Take a picture
                processOpenCV = !takePicture();
            }
        }
    }


    // ----------------------------------------------------------------------
    // Rotate to 90, 180, 270
    // ----------------------------------------------------------------------
    public static byte[] rotateData(byte[] data, int width, int height, int rotation) {
        // Expects NV21: a width*height luma plane followed by interleaved chroma pairs, one pair
        // per 2x2 block. Example at 90 degrees: swap and xflip are true, so pixel (i, j) goes to
        // column height-j-1, row i.
        if (rotation == 0)
            return data;
        // Only 90, 180 and 270 pass this check; 0 has already returned.
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        final byte[] yuv = new byte[data.length];
        final int wHeight = width * height;
        // At 180 no swap happens and both axes flip; at 270 the axes are swapped and only the y
        // axis flips.
        boolean swap = (rotation % 180 != 0);
        boolean xflip = (rotation % 270 != 0);
        boolean yflip = (rotation >= 180);

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int yIn = j * width + i;
                int uIn = wHeight + (j >> 1) * width + (i & ~1);
                int vIn = uIn + 1;

                int wOut = swap ? height : width;
                int hOut = swap ? width : height;
                int iSwapped = swap ? j : i;
                int jSwapped = swap ? i : j;
                int iOut = xflip ? wOut - iSwapped - 1 : iSwapped;
                int jOut = yflip ? hOut - jSwapped - 1 : jSwapped;

                int yOut = jOut * wOut + iOut;
                // Each chroma pair is written once for every luma pixel of its 2x2 block, always
                // with the same source values.
                int uOut = wOut * hOut + (jOut >> 1) * wOut + (iOut & ~1);
                int vOut = uOut + 1;

                yuv[yOut] = (byte) (0xff & data[yIn]);
                yuv[uOut] = (byte) (0xff & data[uIn]);
                yuv[vOut] = (byte) (0xff & data[vIn]);
            }
        }

        return yuv;
    }


    /**
     * Passes only when the detector reports result 1 and its confidence is strictly above the
     * threshold in DataModel; any exception, including malformed JSON, counts as a fail.
     */
    private boolean getStabilizationResult() {
        try{
            boolean res = false;

            String result = ScanCounterSDK.stabilizationDetector(preview.framePixels, preview.sizeFrame.width,  preview.sizeFrame.height,
                    nativeScanLeft, nativeScanTop, nativeScanRight, nativeScanBottom);

            JSONObject jsonObj = new JSONObject(result);
            double confidence = jsonObj.optDouble("confidence", 0);
            int resultStabilization = jsonObj.optInt("result", 0);


            int isStabilizing = resultStabilization==1 ?1:0;
            int isStabilizingConfidence = confidence>DataModel.getInstance().getScancounterStabilitzationConfidence()?1:0;

            res=isStabilizing+isStabilizingConfidence==2;

            return res;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Same rule as the stabilization check, but it returns false without calling the detector when
     * the location model was not created.
     */
    private boolean getLocationResult() {
        try{
            boolean res = false;

            if(ScanCounterSDK.locationIsCreated()){

                String result = ScanCounterSDK.locationDetector(preview.framePixels, preview.sizeFrame.width,  preview.sizeFrame.height,
                        nativeScanLeft, nativeScanTop, nativeScanRight, nativeScanBottom);

                JSONObject jsonObj = new JSONObject(result);
                double confidence = jsonObj.optDouble("confidence", 0);
                int resultLocation = jsonObj.optInt("result", 0);


                int isLocated = resultLocation==1 ?1:0;
                int isLocatedConfidence = confidence>DataModel.getInstance().getScancounterLocationConfidence()?1:0;

                res=isLocated+isLocatedConfidence==2;
            }

            return res;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when the quality model was not created; otherwise it needs result 1 and a
     * confidence above the quality threshold.
     */
    private boolean getQualityResult() {
        try{
            boolean res = false;

            if(ScanCounterSDK.qualityIsCreated()) {

                String result = ScanCounterSDK.qualityDetector(preview.framePixels, preview.sizeFrame.width, preview.sizeFrame.height,
                        nativeScanLeft, nativeScanTop, nativeScanRight, nativeScanBottom);
                JSONObject jsonObj = new JSONObject(result);
                double confidence = jsonObj.optDouble("confidence", 0);
                int resultQuality = jsonObj.optInt("result", 0);


                int isGoodQuality = resultQuality == 1 ? 1 : 0;
                int isGoodQualityConfidence = confidence > DataModel.getInstance().getScancounterQualityConfidence() ? 1 : 0;

                res = isGoodQuality + isGoodQualityConfidence == 2 ? true : false;
            }

            return res;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pauses frame analysis while the counter runs in the background. If the selector is then
     * ready, it tries a capture and resumes analysis only when takePicture refuses; otherwise it
     * resumes analysis at once.
     */
    private class ProcessOCRandShootInBackground extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean readyToSend = processOCRandShoot();
            return readyToSend;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            processOpenCV = false;
        }

        @Override
        protected void onPostExecute(Boolean readyToSend) {
            if (readyToSend) {
                if (!takePicture())
                    processOpenCV = true;
            } else {
                processOpenCV = true;

            }
        }

    }

    /**
     * Runs the counter model on the current frame pixels, with the model id parsed from the
     * current image's model string. Any exception, such as a non-numeric model or too few
     * confidences, makes it return false.
     */
    private boolean processOCRandShoot() {
        try {
            ScanCounterSDK.counterSetImage(preview.framePixels, preview.sizeFrame.width, preview.sizeFrame.height);
            ScanCounterSDK.counterSetModel(Integer.valueOf(DataModel.getInstance().getCurrentHermesImage().getModel()));
            String resultJsonString = ScanCounterSDK.counterGetValue();

            JSONObject jSonResultObjet = new JSONObject(resultJsonString);

            jSonResultObjet.optInt("error", 1);

            float[] confidences = repository.getConfidenceArray();

            String valuesString = jSonResultObjet.optString("value", null);
            String confidencePerDigit = jSonResultObjet.optString("confidencePerDigit", null);
            if(valuesString!=null && confidencePerDigit!=null){
                JSONArray jsonArray = new JSONArray(confidencePerDigit);

                if(!valuesString.isEmpty() && jsonArray.length()>0){
                    String[] valuesResult = valuesString.split(",");

                    // Only the first comma-separated value is checked, and one confidence is read
                    // per character, so confidencePerDigit must have at least that many entries.
                    String value = valuesResult[0];
                    int length = value.length();

                    float[] scanConfidences = new float[length];
                    for (int i = 0; i < scanConfidences.length; ++i) {
                        scanConfidences[i] = (float) jsonArray.getDouble(i);

                    }

                    int i = 0;

                    // Digits below the configured confidence are masked
                    int j = length - 1;
                    // Digits are compared against the thresholds in reverse order. Example with
                    // value 1234: digit 1 is checked against confidences[3] and digit 4 against
                    // confidences[0]; any digit below its threshold becomes '?'.
                    while (i < length) {
                        if (scanConfidences[i] < confidences[j]) {
                            value = replaceCharAt(value, i, '?');
                        }
                        i++;
                        j--;
                    }

                }else{
                    float[] scanConfidences = new float[]{0,0,0,0,0};
                }
            }

            // Created lazily with the auto distance and repetition limits; it is dropped again by
            // deactivateOpenCV or a failing frame.
            if (autoImageSelector == null) {
                autoImageSelector = new ImageSelector(DataModel.getInstance().getMinAutoValueDistance(),
                        DataModel.getInstance().getMaxAutoValueDistance(), DataModel.getInstance().getMinAutoRepetitions(),
                        DataModel.getInstance().getMaxAutoRepetitions(), true);
            }


            autoImageSelector.addImage(currentImage);

            return autoImageSelector.isReadyToSend();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * pos must lie within the string; the character there is replaced and the rest kept.
     */
    private static String replaceCharAt(String s, int pos, char c) {
        return s.substring(0, pos) + c + s.substring(pos + 1);
    }
}
