// Stand-in for a phone's back camera (android.hardware.Camera): a Robolectric shadow, on top of
// Robolectric's own, with a phone's parameters (4:3 preview sizes, a 1600x1200 picture size, auto
// focus, torch), whose autofocus answers at once and whose takePicture hands the JPEG of the scene in
// front of it: the image file named by the system property camera.scene (PNG or JPEG; none gives a
// plain grey picture). feedPreviewFrame() hands the preview callback of the previewing camera one NV21
// frame of that scene at the preview size (first telling the preview display's callbacks that its
// surface exists, which Robolectric's SurfaceView never does).
package com.selrenor.appocrcustomer.stubs;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {

	public static final String SCENE = "camera.scene";

	private static final String PHONE = "preview-size=1280x960;preview-size-values=1920x1080,1440x1080,1280x960,1280x720,960x720,640x480,320x240"
			+ ";picture-size=1600x1200;picture-size-values=4000x3000,3264x2448,2048x1536,1600x1200,1280x960,640x480"
			+ ";focus-mode=auto;focus-mode-values=auto,infinity,macro;flash-mode=off;flash-mode-values=off,auto,on,torch"
			+ ";preview-format=yuv420sp;preview-format-values=yuv420sp;picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95"
			+ ";preview-frame-rate=30;preview-frame-rate-values=15,30;preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000)"
			+ ";max-num-focus-areas=1;max-num-metering-areas=1;exposure-compensation=0;exposure-compensation-step=0.5"
			+ ";min-exposure-compensation=-6;max-exposure-compensation=6";

	private static ShadowSceneCamera previewing;

	@RealObject
	private Camera camera;
	private SurfaceHolder surfaceCreated;

	/** Hands the previewing camera's preview callback one frame of the scene; false when no camera is previewing. */
	public static boolean feedPreviewFrame() {
		ShadowSceneCamera shadow = previewing;
		if (shadow == null || !shadow.isPreviewing())
			return false;
		// Robolectric's SurfaceView never reports its surface created; a device does before the first frame
		SurfaceHolder holder = shadow.getPreviewDisplay();
		if (holder instanceof ShadowSurfaceView.FakeSurfaceHolder && holder != shadow.surfaceCreated) {
			shadow.surfaceCreated = holder;
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()))
				callback.surfaceCreated(holder);
		}
		Camera.Size size = shadow.getParameters().getPreviewSize();
		shadow.invokePreviewCallback(nv21(scene(size.width, size.height)));
		return true;
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		String flashModes = parameters.get("flash-mode-values");
		if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			parameters.unflatten(PHONE);
		return parameters;
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		previewing = this;
	}

	@Implementation
	@Override
	protected void release() {
		if (previewing == this)
			previewing = null;
		super.release();
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		if (callback != null)
			callback.onAutoFocus(true, camera);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(scene(size.width, size.height), "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// like a device, the camera stops its preview to shoot
		stopPreview();
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, camera);
		if (jpeg != null)
			jpeg.onPictureTaken(out.toByteArray(), camera);
	}

	/** The scene scaled to width x height. */
	private static BufferedImage scene(int width, int height) {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, width, height);
		String path = System.getProperty(SCENE);
		if (path != null) {
			try {
				BufferedImage scene = ImageIO.read(new File(path));
				if (scene == null)
					throw new IOException("not an image: " + path);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(scene, 0, 0, width, height, null);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		g.dispose();
		return picture;
	}

	/** NV21 (a Y plane, then V and U interleaved for each 2x2 block) of a picture. */
	private static byte[] nv21(BufferedImage picture) {
		int width = picture.getWidth(), height = picture.getHeight();
		int[] rgb = picture.getRGB(0, 0, width, height, null, 0, width);
		byte[] yuv = new byte[width * height * 3 / 2];
		for (int j = 0; j < height; j++)
			for (int i = 0; i < width; i++) {
				int p = rgb[j * width + i];
				int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((i & 1) == 0 && (j & 1) == 0) {
					int uv = width * height + (j >> 1) * width + i;
					yuv[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					yuv[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		return yuv;
	}
}
