package com.selrenor.appocrcustomer.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.screens.splash.SplashActivity;
import com.selrenor.appocrcustomer.stubs.ShadowSceneCamera;
import com.selrenor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not a test): sets the device up as a phone would be,
 * lets Robolectric create the real App from the manifest, starts SplashActivity as the launcher does,
 * follows each activity it starts to the first screen the user sees, prints that screen's visible texts
 * and saves a PNG of it. Arguments: "guide-seen" (the user guide was closed before), "hermes" (Hermes mode),
 * "camera.scene=FILE" (the image in front of the camera).
 */
public class AppStart {

	public static void main(String[] args) {
		for (String arg : args)
			if (arg.contains("="))
				System.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else
				System.setProperty("start." + arg, "true");
		Result result = new JUnitCore().run(Request.method(Run.class, "start"));
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			StubServer.start();
			setUpDevice();
			if (Boolean.getBoolean("start.guide-seen"))
				DataModel.getInstance().setShowUserGuideDialog(false);
			if (Boolean.getBoolean("start.hermes"))
				DataModel.getInstance().setHermesModeActive(true);
			Activity screen = launch();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : visibleTexts(screen.getWindow().getDecorView()))
				System.out.println("  " + text);
			File png = new File("target", "start.png");
			savePng(screen, png);
			System.out.println("Saved " + png.getAbsolutePath());
		}
	}

	/** A phone with a back camera, mounted storage and the permissions granted. */
	public static void setUpDevice() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A phone's sensor is turned 90 degrees and its landscape camera screens run at display rotation 90,
		// which cancel out; Robolectric keeps the display at rotation 0, so the camera is mounted at 0.
		info.orientation = 0;
		ShadowCamera.addCameraInfo(0, info);
		if (System.getProperty(ShadowSceneCamera.SCENE) == null) {
			File scene = new File("target", "scene.png");
			makeScene(scene, "03519", "240", null);
			System.setProperty(ShadowSceneCamera.SCENE, scene.getAbsolutePath());
		}
		// A new process: the model keeps its database connection and profile list in static fields.
		DataModel model = DataModel.getInstance();
		model.closeDB();
		model.openDB();
		model.reloadData();
	}

	/**
	 * Draws a meter seen by the camera (1600x1200): the reading's integer digits and, after a gap, its
	 * decimals across the scan box, and a serial number in smaller digits above them when given.
	 */
	public static void makeScene(File out, String integerDigits, String decimals, String serialOrNull) {
		BufferedImage scene = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scene.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1600, 1200);
		g.setColor(Color.BLACK);
		if (serialOrNull != null) {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
			g.drawString(serialOrNull, 450, 700);
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 80));
		g.drawString(integerDigits, 450, 860);
		g.drawString(decimals, 500 + g.getFontMetrics().stringWidth(integerDigits), 860);
		g.dispose();
		try {
			out.getAbsoluteFile().getParentFile().mkdirs();
			File part = File.createTempFile("scene", ".png", out.getAbsoluteFile().getParentFile());
			ImageIO.write(scene, "png", part);
			// moved into place whole: other test JVMs may be reading the same default scene
			Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts SplashActivity as the launcher intent does and follows it to the first screen shown. */
	public static Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		return follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get(), 3000);
	}

	/** Starts each activity that the current one starts, until none starts another within waitMs. */
	public static Activity follow(Activity current, long waitMs) {
		Intent next;
		while ((next = nextStarted(waitMs)) != null) {
			try {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(cls, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	/** Runs the main looper and waits for background work until an activity is started or waitMs pass. */
	public static Intent nextStarted(long waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				return next;
			idle(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Runs the main looper while background work goes on until done holds; false after 30 s. */
	public static boolean until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(20);
		}
		return true;
	}

	/** Lets background threads work for ms, running the main looper meanwhile. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	public static void savePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
