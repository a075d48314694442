package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.selrenor.appocrcustomer.asynctasks.SaveProfileInBackground;
import com.selrenor.appocrcustomer.asynctasks.SendProfileInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.start.AppStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps the tests share. */
final class Steps {

	private static final Random RANDOM = new Random();
	private static long photoTime = System.currentTimeMillis();

	/** Runs the main looper while background work goes on until done holds; fails after AppStart's timeout. */
	static void await(BooleanSupplier done) {
		assertTrue("timed out", AppStart.until(done));
	}

	/** The next activity started, checked to be of the given class (any when null). */
	static Intent next(Class<? extends Activity> expected) {
		Intent next = AppStart.nextStarted(20000);
		assertNotNull("no activity started", next);
		if (expected != null)
			assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The latest started activity of the given class, waiting for background work to start it and passing over others. */
	static Intent started(Class<? extends Activity> screen) {
		Intent[] found = {null};
		await(() -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	/** A fresh CUPS of the given distributor with its check letters. */
	static String newCups(String distributor) {
		String digits = distributor + String.format("%012d", Math.floorMod(RANDOM.nextLong(), 1000000000000L));
		int rest = new BigInteger(digits).mod(BigInteger.valueOf(529)).intValue();
		String letters = "TRWAGMYFPDXBNJZSQVHLCKE";
		return "ES" + digits + letters.charAt(rest / 23) + letters.charAt(rest % 23);
	}

	/** Asks the server directly, for what the app cannot show. */
	static String server(String method, String path, String json) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(DataModel.getInstance().getUrlEndpoint() + path).openConnection();
		connection.setRequestMethod(method);
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The deep link that opens the app on a CUPS. */
	static Intent link(String cups) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://meter.example/open?CUPS=" + cups
				+ "&Nombre=Casa&Hub=H3&IdComercializadora=C7"));
	}

	/** The integer digits a data screen shows, left to right. */
	static String digits(Activity screen) {
		StringBuilder digits = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			TextView box = screen.findViewById(screen.getResources().getIdentifier("tv_num" + i, "id", screen.getPackageName()));
			if (box.isShown())
				digits.append(box.getText());
		}
		return digits.toString();
	}

	/** The wheel of the picker for digit i. */
	static WheelPicker wheel(Activity picker, int i) {
		return picker.findViewById(picker.getResources().getIdentifier("wheel_" + i, "id", picker.getPackageName()));
	}

	/** A finger tap at the given fraction of the view's height. */
	static void tap(View view, float atHeight) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() * atHeight;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The main list once the app's refresh has the server's decision on a profile whose first photo (01234) was sent. */
	static ActivityController<MainActivity> processedProfileList() {
		Profile profile = sentProfile(host(), "01234");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> profile.getState() == Profile.State.PROCESSED && profile.getModel() != null);
		return main;
	}

	static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A profile saved by the app's own task, as the new-profile form saves it. */
	static Profile savedProfile(Activity host) {
		Profile profile = new Profile();
		profile.setName("Casa " + RANDOM.nextInt(1000));
		profile.setCups(newCups("0021"));
		profile.setSerial("");
		profile.setDate(nextTime());
		profile.setState(Profile.State.NO_PHOTO);
		profile.setNotificationHour(Calendar.getInstance());
		profile.setNotificationHourEnabled(true);
		boolean[] saved = {false};
		new SaveProfileInBackground(host, ok -> saved[0] = ok).execute(profile);
		await(() -> saved[0]);
		return profile;
	}

	/** A saved profile whose first photo the app's upload task sent with the given reading. */
	static Profile sentProfile(Activity host, String reading) {
		Profile profile = savedProfile(host);
		String[] code = {null};
		new SendProfileInBackground(result -> code[0] = result, host, profile, photo(reading)).execute();
		await(() -> code[0] != null);
		assertEquals("0", code[0]);
		return profile;
	}

	static Image photo(String reading) {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Image image = new Image();
		image.setPicture(jpeg.toByteArray());
		image.setDate(nextTime());
		image.setUserValue(reading);
		image.setOCRValue(reading);
		image.setOCRValueOriginal(reading);
		image.setOCRConfidence(0.9);
		image.setRepetitionsCount(1);
		return image;
	}

	/** Distinct times, since the app names files after them. */
	static Calendar nextTime() {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(photoTime += 1000);
		return time;
	}

	/** The screen of the given class that a screen started, set up as Android shows it. */
	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	/** Hands a finished screen's result to the screen that started it. */
	static void back(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}
}
