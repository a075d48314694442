/*
 * Shows a legacy Camera preview in a SurfaceView and configures the camera it is given. setCamera
 * chooses the focus mode, shows or hides the torch button, and picks an exact 4:3 preview size
 * capped by a requested size. It also picks a 4:3 picture size near DataModel's minimum
 * resolution, binds the preview to this view's holder and returns both sizes. surfaceCreated binds
 * the display again and allocates a frame buffer from sizeFrame, so it depends on setCamera having
 * stored that size first. The flash helpers read the camera parameters fresh on each call before
 * writing them back.
 */
package com.selrenor.appocrcustomer.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.selrenor.appocrcustomer.model.DataModel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set to true by setCamera when plain auto focus is used. Neither focus flag is reset here.
     */
    private boolean allowFocus = false;
    /**
     * Set to true when continuous picture focus has been scheduled.
     */
    private boolean continousFocus = false;

    /**
     * True from a successful surfaceCreated until surfaceDestroyed.
     */
    public boolean surfarceCreated = false;
    /**
     * Direct buffer holding four bytes per preview pixel; sizeFrame is the preview size chosen by
     * setCamera.
     */
    public ByteBuffer frameBytes;
    public IntBuffer framePixels;
    public Camera.Size sizeFrame;

    public CameraPreview(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        // Newer platform versions ignore this setting; older ones need push buffers for a camera
        // preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    /**
     * Returns {previewSize, pictureSize}. It returns null when the camera is null or when any step
     * throws, because every exception is caught here. torchButton must not be null.
     */
    public Camera.Size[] setCamera(Camera camera, Camera.Size imgSizeReq, Button torchButton, boolean torch) {

        try {
            this.camera = camera;
            if (this.camera != null) {
                Camera.Parameters parameters = this.camera.getParameters();
                List<String> modesFocus = parameters.getSupportedFocusModes();

                // The camera starts in auto focus and is switched to continuous focus 500 ms
                // later. allowFocus stays false on this path. new Handler() needs a Looper on the
                // calling thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && modesFocus != null && modesFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            setAutoFocus();
                        }
                    };
                    // The runnable runs on this thread only after setCamera returns, so it
                    // replaces the auto mode applied below.
                    handler.postDelayed(r, 500);
                    continousFocus = true;
                } else {
                    if (modesFocus != null && modesFocus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        allowFocus = true;
                    }
                }


                //Comprobamos si el flash no es soportado y si es el caso escondemos el boton
                List<String> modesFlash = parameters.getSupportedFlashModes();
                // The torch argument is honoured only when the camera supports torch mode.
                if (modesFlash == null || !modesFlash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    torchButton.setVisibility(GONE);
                } else {
                    torchButton.setVisibility(VISIBLE);
                    if (torch) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                }


                List<Camera.Size> listPreviewSizes = parameters.getSupportedPreviewSizes();
                // If there is no exact 4:3 preview size, this returns null and the next line
                // throws. The catch then makes setCamera return null.
                Camera.Size optimSize = getOptimalPreviewSize(listPreviewSizes, imgSizeReq, 4, 3);
                parameters.setPreviewSize(optimSize.width, optimSize.height);
                sizeFrame = optimSize;

                List<Camera.Size> listPictureSizes = parameters.getSupportedPictureSizes();
                // The picture size is the 4:3 size closest above the configured minimum, with the
                // largest 4:3 size as a fallback.
                Camera.Size imgSize = getMinPictureSize(listPictureSizes, 4, 3,  DataModel.getInstance().getMinWidthResolution(), DataModel.getInstance().getMinHeightResolution());
                parameters.setPictureSize(imgSize.width, imgSize.height);
                parameters.setJpegQuality(100);

                this.camera.setParameters(parameters);
                this.camera.setPreviewDisplay(holder);

                return  new Camera.Size[]{optimSize, imgSize};
            } else {
                return null;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public boolean allowFocus() {
        return allowFocus;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean continousFocus() {
        return continousFocus;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setAutoFocus() {
        // The delayed call may arrive after the camera field has been cleared, hence the null
        // check.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    /**
     * Turns the torch off only when torch mode is supported; failures are logged and swallowed.
     */
    public void cancelFlash() {
        try {
            if (camera != null) {
                List<String> modesFlash = camera.getParameters().getSupportedFlashModes();
                if (modesFlash != null && modesFlash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of cancelFlash: it enables the torch under the same support check.
     */
    public void activateFlash() {
        try {
            if (camera != null) {
                List<String> modesFlash = camera.getParameters().getSupportedFlashModes();
                if (modesFlash != null && modesFlash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                }
            }
        }catch(Exception e){ e.printStackTrace();}
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If setCamera has not run yet, no buffer is allocated and surfarceCreated stays
            // false.
            if (camera == null) {
                return;
            }

            camera.setPreviewDisplay(holder);
            // Shifting left by 2 multiplies by 4 bytes per pixel: 640x480 gives 307200 << 2 =
            // 1228800 bytes, or 307200 ints in framePixels.
            frameBytes = ByteBuffer.allocateDirect((sizeFrame.width * sizeFrame.height) << 2);
            // The order must be set before asIntBuffer, because the int view takes the byte order
            // in effect when it is created.
            frameBytes.order(ByteOrder.nativeOrder());
            // framePixels views the same memory as frameBytes as ints in native byte order.
            framePixels = frameBytes.asIntBuffer();
            surfarceCreated=true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The buffers stay allocated; only the flag is cleared.
        surfarceCreated=false;
    }

    /**
     * Returns the tallest exact 4:3 size whose width and height both fit within imgSizeReq. If
     * none fits, it returns the smallest 4:3 size, and null if the list is null or has no 4:3
     * entry. Ratios are compared for exact equality, so 1920x1080 never qualifies. Example: a
     * request of 1280x960 with {640x480, 1280x960, 1600x1200} gives 1280x960. A request of 320x240
     * fits none, so the smallest, 640x480, is chosen.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, Camera.Size imgSizeReq, int x, int y) {
        double targetRatio = (double) x / y;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        int targetHeightReq = imgSizeReq.height;
        int targetWidthReq = imgSizeReq.width;

        //Buscamos el tamaño 4:3 más grande que no supere la resolución requerida
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(targetRatio - ratio)==0) {
                if (targetHeightReq - size.height >= 0 && targetWidthReq - size.width >= 0) {
                    // The comparison is strict, so among sizes of equal height the first one
                    // listed is kept.
                    if (optimalSize == null || size.height - optimalSize.height > 0) {
                        optimalSize = size;
                    }
                }
            }
        }

        //Si no hay ninguno, tomamos el tamaño 4:3 más pequeño
        if(optimalSize==null){
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width/ size.height;
                if (Math.abs(targetRatio - ratio)==0) {
                    if(optimalSize==null || optimalSize.height-size.height>0) {
                        optimalSize = size;
                    }
                }
            }
        }
        return optimalSize;
    }

    /**
     * An exact width and height match wins at once. Otherwise it takes the shortest 4:3 size whose
     * height is strictly above the minimum, and width is not checked on that path. Example: a
     * minimum of 1280x960 with {640x480, 1600x1200, 2048x1536} gives 1600x1200. A minimum of
     * 4000x3000 matches nothing and falls back to 2048x1536.
     */
    private Camera.Size getMinPictureSize(List<Camera.Size> pictureSize, int x, int y, int width, int height){
        double targetRatio = (double) x / y;
        if (pictureSize == null) return null;

        Camera.Size optimalSize = null;
        for (Camera.Size size : pictureSize) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(targetRatio - ratio)==0) {
                if(size.height==height && size.width==width){
                    optimalSize = size;
                    break;
                }else if (size.height>height && (optimalSize==null || optimalSize.height>size.height)) {
                    optimalSize = size;
                }
            }
        }

        //Obtenemos por defecto el tamaño maximo
        if(optimalSize==null){
            optimalSize = getMaxPictureSize(pictureSize, x, y);
        }

        return optimalSize;

    }

    /**
     * Returns the tallest exact 4:3 size, or null when there is none.
     */
    private Camera.Size getMaxPictureSize(List<Camera.Size> pictureSize, int x, int y){
        double targetRatio = (double) x / y;
        if (pictureSize == null) return null;

        Camera.Size optimalSize = null;
        for (Camera.Size size : pictureSize) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(targetRatio - ratio)==0) {
                if(optimalSize==null || size.height-optimalSize.height>0) {
                    optimalSize = size;
                }
            }
        }

        return optimalSize;

    }

}
