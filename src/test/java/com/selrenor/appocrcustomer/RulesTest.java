/*
 * Checks the rules under the screens one at a time. These are CUPS links delivered to the running
 * main screen, ImageSelector decisions built from bare Image objects, and the masking of
 * low-confidence digits in shots from both camera screens. The selector tests need no server or
 * screen and read their limits from the DataModel singleton, while the CUPS test starts the stub
 * server itself. The masking test changes two pieces of shared state, the RepositoryParams
 * thresholds and the scene property, and puts both back in a finally block.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.selrenor.appocrcustomer.data.RepositoryParams;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.ImageSelector;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.start.AppStart;
import com.selrenor.appocrcustomer.stubs.ShadowSceneCamera;
import com.selrenor.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.selrenor.appocrcustomer.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: the CUPS checksum, the image selector and repetitions, the digit masking. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() {
		// Only the device is set up here; the stub server is started by the one test that talks to
		// it.
		AppStart.setUpDevice();
	}

	@Test
	public void cupsChecksumDecidesWhetherALinkedCodeIsSentForValidation() throws Exception {
		StubServer.start();
		ScreensTest.store("Home", "", Profile.State.NO_PHOTO, null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Links are sent only once the profile list exists.
		await(() -> main.get().findViewById(R.id.ProfilesListView) != null);
		String error = main.get().getString(R.string.create_profile_cups_distributor_error);
		// wrong order of the control letters, another country, a letter among the digits, too short
		for (String bad : new String[] {"ES0021000000000001KR", "FR0021000000000001RK", "ES00210000000O0001RK", "E"}) {
			int shown = ShadowToast.shownToastCount();
			// newIntent hands the link to the already running main screen. Each bad code must add
			// exactly one toast, the distributor error, and the code itself serves as the
			// assertion message.
			main.newIntent(link(bad));
			assertEquals(bad, shown + 1, ShadowToast.shownToastCount());
			assertEquals(error, ShadowToast.getTextOfLatestToast());
		}
		// remainders 44 and 260 of 529, lower case, the test code: each goes on to the server and its first photo
		for (String good : new String[] {"ES0021000000000001RK", "es0031123456789012bf", "ES0000000000000000AA"}) {
			int shown = ShadowToast.shownToastCount();
			main.newIntent(link(good));
			assertEquals(good, shown, ShadowToast.shownToastCount());
			// No toast is shown, the how-to opens next, and the current profile carries the code
			// in upper case; for example, es0031123456789012bf becomes ES0031123456789012BF.
			next(HowToActivity.class);
			assertEquals(good.toUpperCase(), DataModel.getInstance().getCurrentProfile().getCups());
		}
	}

	@Test
	public void imageSelectorSendsOnlyCloseReadingsWithoutError() {
		// With a single shot, distance 1 is close enough to send and 2 is not, and an OCR error
		// blocks even distance 0.
		assertTrue(shots(false, 1).isReadyToSend());
		assertFalse(shots(false, 2).isReadyToSend());
		assertFalse(shots(true, 0).isReadyToSend());
	}

	@Test
	public void afterTheAllowedRepetitionsTheLastShotIsLooserAndThenTypedByHand() {
		// The later cases rest on this limit of two shots.
		assertEquals(2, DataModel.getInstance().getMaxRepetitions());
		// One shot at distance 3 is still within the allowed repetitions, so no typing is asked
		// for yet.
		assertFalse(shots(false, 3).requiredManualValue());
		ImageSelector second = shots(false, 3, 4);
		// The second shot reaches the limit: distance 4, farther than the first, is accepted, but
		// the value must be typed by hand.
		assertTrue(second.isReadyToSend());
		assertTrue(second.requiredManualValue());
		// the newest shot is judged, not the best one
		assertFalse(shots(false, 0, 5).isReadyToSend());
		// An error on the newest shot still blocks sending, even at the limit.
		assertFalse(shots(true, 3, 0).isReadyToSend());
	}

	@Test
	public void digitsBelowTheirThresholdAreMaskedWithThresholdsReadFromTheLastDigit() throws Exception {
		Profile meter = ScreensTest.store("Home", ScreensTest.HOME_CUPS, Profile.State.PROCESSED, "p-home");
		meter.setModel("5");
		DataModel.getInstance().setCurrentProfile(meter);
		// Auto shooting is off by default, so only the capture click takes the picture.
		DataModel.getInstance().setAutoShootByDefault(false);
		// thresholds of 2 can never be reached, 0 always is: the units and tens digits are masked
		RepositoryParams thresholds = RepositoryParams.getInstance(RuntimeEnvironment.getApplication());
		// The thresholds live in a shared RepositoryParams instance, so the old array is kept to
		// be put back afterwards.
		float[] kept = thresholds.getConfidenceArray();
		thresholds.setConfidenceArray(new float[] {2, 2, 0, 0, 0, 0, 0, 0});
		System.setProperty(ShadowSceneCamera.SCENE, scene("40718").getPath());
		try {
			// the profile's first photo and a reading each have their own task
			shootAndCheck(TakeProfilePictureActivity.class, CreateProfileDataActivity.class);
			shootAndCheck(ReadCounterActivity.class, ReadCounterDataActivity.class);
		} finally {
			System.clearProperty(ShadowSceneCamera.SCENE);
			thresholds.setConfidenceArray(kept);
		}
	}

	private static void shootAndCheck(Class<? extends ReadCounterActivity> camera, Class<? extends Activity> data) {
		// TakeProfilePictureActivity extends ReadCounterActivity, as the type bound allows, so one
		// helper opens either camera. The screen size comes in as the total_height and total_width
		// extras.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), camera).putExtra("total_height", 800).putExtra("total_width", 480);
		Robolectric.buildActivity(camera, open).setup().get().findViewById(R.id.TakeProfilePictureCaptureButton).performClick();
		next(data);
		Image read = DataModel.getInstance().getCurrentImage();
		// The raw reading keeps all five digits, while the masked value replaces the last two with
		// '?'. The distance counts those masked digits, giving 2.
		assertEquals("40718", read.getOCRValueOriginal());
		assertEquals("407??", read.getOCRValue());
		assertEquals(2, read.getOCRDistance());
	}

	/** A selector as the reading screens make it, fed shots of these OCR distances. */
	private static ImageSelector shots(boolean ocrError, int... distances) {
		DataModel model = DataModel.getInstance();
		ImageSelector selector = new ImageSelector(model.getMinValueDistance(), model.getMaxValueDistance(),
				model.getMinRepetitions(), model.getMaxRepetitions(), false);
		// Shots are added in the order given, so the last distance is the newest shot.
		for (int distance : distances) {
			Image shot = new Image();
			shot.setOCRDistance(distance);
			shot.setOCRError(ocrError);
			selector.addImage(shot);
		}
		return selector;
	}

	/** A meter's face: black digits on white. */
	private static File scene(String digits) throws Exception {
		// An 800 by 600 white bitmap gets bold monospace digits of text size 180, drawn from x 60
		// on baseline y 360.
		Bitmap face = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(180);
		paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		new Canvas(face).drawText(digits, 60, 360, paint);
		// The same cache file is overwritten on each call.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect on the pixels.
			face.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
