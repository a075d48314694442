/*
 * Drives the app's reading flows end to end under Robolectric by clicking through the how-to,
 * camera, data and wheel screens. Each test first renders a meter scene that ShadowSceneCamera
 * reads through a system property, then starts from the profile list or the new-profile form.
 * Outcomes are checked on the screens, in the local DatabaseHandler, and on the stub server
 * through serverImage and serverProfiles. scene must run before a camera screen opens, and
 * tearDown clears the property after every test. Some tests switch off DataModel's how-to flag
 * beforehand so the camera opens directly.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.selrenor.appocrcustomer.database.DatabaseHandler;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.start.AppStart;
import com.selrenor.appocrcustomer.stubs.ShadowSceneCamera;
import com.selrenor.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Random;

import static com.selrenor.appocrcustomer.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a meter with the camera: new readings, shooting modes, a new profile's first photo, the how-to screens. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * Used only for serial numbers: 10000000 plus nextInt(90000000) lies between 10000000 and
	 * 99999999, so the serial always has eight digits and usually differs between runs.
	 */
	private static final Random RANDOM = new Random();

	@Before
	public void setUp() throws Exception {
		// Each test starts the stub server and sets up the device before it touches any screen;
		// the server checks later in the tests rely on this.
		StubServer.start();
		AppStart.setUpDevice();
	}

	@After
	public void tearDown() {
		// System properties outlive a test, so a scene left here would be shown by the next test's
		// camera.
		System.clearProperty(ShadowSceneCamera.SCENE);
	}

	@Test
	public void newReadingIsReadCorrectedWithTheWheelAndSent() throws Exception {
		// The meter shows 04817 with decimals 362 and no serial; only the integer part is
		// corrected later on the wheel.
		scene("04817", "362", null);
		MainActivity main = processedProfileList().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_new_reading));
		HowToActivity howTo = open(HowToActivity.class);
		// The how_to_type extra tells the reading how-to apart from the profile-photo one; -1
		// would mean the extra is absent.
		assertEquals(HowToActivity.HOW_TO_TYPE_READ_COUNTER, howTo.getIntent().getIntExtra("how_to_type", -1));
		howTo.findViewById(R.id.HeaderNextLayout).performClick();
		back(main, howTo);
		ReadCounterActivity camera = open(ReadCounterActivity.class);
		camera.findViewById(R.id.TakeProfilePictureCaptureButton).performClick();

		ReadCounterDataActivity data = open(ReadCounterDataActivity.class);
		assertEquals("04817", digits(data));
		// The decimals are checked on DataModel's current image, and the second decimal view must
		// be visible.
		assertEquals("362", DataModel.getInstance().getCurrentImage().getOCRDecimals());
		assertTrue(data.findViewById(R.id.tv_decimal2).isShown());
		data.findViewById(R.id.editOCRValue).performClick();
		Wheelpicker wheels = open(Wheelpicker.class);
		// Only the last wheel moves here: going from 04817 to 04818 turns the fifth digit from 7
		// to 8, and pick then saves.
		pick(wheels, "04818");
		back(data, wheels);
		assertEquals("04818", digits(data));
		data.findViewById(R.id.ReadCounterDataSendButton).performClick();
		// Sending ends by finishing the data screen, so the test waits for that before checking
		// the database and the server.
		await(data::isFinishing);
		back(camera, data);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

		// The first stored profile and its first image, the one just sent.
		Image sent = DatabaseHandler.getInstance().getProfiles().get(0).getImages().get(0);
		assertEquals("04818", sent.getUserValue());
		assertTrue(new File(sent.getPath()).exists());
		// The server holds the corrected value, not the OCR result 04817.
		assertEquals("04818", serverImage(sent.getId()).getString("meter_reading_value_server"));
	}

	@Test
	public void photoButtonsOfTheProfileRowAndTheImagesScreenOpenTheReadingHowToThenTheCamera() {
		MainActivity main = processedProfileList().get();
		ListView list = main.findViewById(R.id.ProfilesListView);
		// Two entry points are tried in one test: the camera icon of the first row, then the row
		// itself, whose images screen has its own photo button. Both must lead through the reading
		// how-to.
		list.getChildAt(0).findViewById(R.id.ProfileTakePhoto).performClick();
		howToThenCamera(main);

		list.getChildAt(0).findViewById(R.id.ProfileBaseLayout).performClick();
		ImagesActivity images = open(ImagesActivity.class);
		images.findViewById(R.id.ImagesTakePhoto).performClick();
		howToThenCamera(images);
	}

	@Test
	public void pictureWithoutDigitsAsksForAnotherShotThenForTheValueByHand() throws Exception {
		// An empty scene leaves the OCR nothing to read, so every shot fails.
		scene("", "", null);
		// With the how-to turned off, camera(main) reaches the camera screen directly.
		DataModel.getInstance().setShowReadCounterHowToDialog(false);
		MainActivity main = processedProfileList().get();
		ReadCounterActivity camera = camera(main);
		camera.findViewById(R.id.TakeProfilePictureCaptureButton).performClick();
		ReadCounterDataActivity data = open(ReadCounterDataActivity.class);
		Button button = data.findViewById(R.id.ReadCounterDataSendButton);
		// After the first failed shot the send button offers another shot, and clicking it returns
		// to the camera.
		assertEquals(data.getString(R.string.read_counter_data_image_repeat), button.getText().toString());
		button.performClick();
		back(camera, data);

		camera.findViewById(R.id.TakeProfilePictureCaptureButton).performClick();
		data = open(ReadCounterDataActivity.class);
		button = data.findViewById(R.id.ReadCounterDataSendButton);
		// After the second failed shot the button asks for the value to be typed by hand instead.
		assertEquals(data.getString(R.string.read_counter_data_image_manual), button.getText().toString());
		button.performClick();
		// The dialog is fetched after idling, as the latest one shown.
		AppStart.idle(0);
		AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) manual.findViewById(R.id.DialogEntryEditText)).setText("31415");
		manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(data::isFinishing);
		back(camera, data);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Image sent = DatabaseHandler.getInstance().getProfiles().get(0).getImages().get(0);
		assertEquals("31415", sent.getUserValue());
		// Both shots count as repetitions, which matches the limit of 2 that RulesTest checks.
		assertEquals(2, DataModel.getInstance().getCurrentImageRepetitions());
	}

	@Test
	public void autoModeShootsOnAGoodFrameAndManualModeWaitsForTheButtonAndIsKept() throws Exception {
		scene("2709318", "518", null);
		DataModel.getInstance().setShowReadCounterHowToDialog(false);
		MainActivity main = processedProfileList().get();
		ReadCounterActivity camera = camera(main);
		Button mode = camera.findViewById(R.id.TakeProfilePictureAutoButton);
		assertEquals(camera.getString(R.string.read_counter_auto), mode.getText().toString());
		// In auto mode, preview frames are fed one at a time until the camera starts another
		// screen, so a good frame triggers the shot without any click.
		await(() -> {
			ShadowSceneCamera.feedPreviewFrame();
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		assertEquals("2709318", digits(open(ReadCounterDataActivity.class)));

		// The mode is switched to manual, and the camera is then opened again to show that the
		// choice outlives the screen.
		mode.performClick();
		camera = camera(main);
		mode = camera.findViewById(R.id.TakeProfilePictureAutoButton);
		assertEquals(camera.getString(R.string.read_counter_manual), mode.getText().toString());
		// In manual mode frames are still accepted, but none of them may start a shot, as the
		// enabled capture button shows.
		for (int i = 0; i < 3; i++)
			assertTrue(ShadowSceneCamera.feedPreviewFrame());
		Button capture = camera.findViewById(R.id.TakeProfilePictureCaptureButton);
		assertTrue("no shot under way", capture.isEnabled());
		capture.performClick();
		assertEquals("2709318", digits(open(ReadCounterDataActivity.class)));
	}

	@Test
	public void newProfileFromACupsSendsItsFirstPhotoAndIsListedPending() throws Exception {
		scene("61250", "704", null);
		// No click is made before the form opens; the main screen brings it up on its own here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CreateProfileActivity form = open(CreateProfileActivity.class);
		((EditText) form.findViewById(R.id.CreateProfileNameEditText)).setText("Piso");
		EditText cups = form.findViewById(R.id.CreateProfileCupsEditText);
		String code = newCups("0021");
		cups.setText(code);
		// The CUPS is checked as it is typed, and the success color shows that it passed.
		await(() -> cups.getCurrentTextColor() == form.getColor(R.color.profile_cups_success_color));
		Profile profile = firstPhoto(main, form, "61250");
		assertEquals(code, profile.getCups());
		assertEquals(1, serverProfiles(profile.getId()));
	}

	@Test
	public void newProfileFromASerialNumberSendsItsFirstPhotoAndIsListedPending() throws Exception {
		String serial = String.valueOf(10000000 + RANDOM.nextInt(90000000));
		// The same serial is passed into the scene as its third part.
		scene("3812604", "950", serial);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CreateProfileActivity form = open(CreateProfileActivity.class);
		((EditText) form.findViewById(R.id.CreateProfileNameEditText)).setText("Garaje");
		// Choosing the serial line switches the form: the CUPS field is disabled and the serial
		// field appears.
		form.findViewById(R.id.CreateProfileSerialLine1).performClick();
		assertFalse(form.findViewById(R.id.CreateProfileCupsEditText).isEnabled());
		EditText serialText = form.findViewById(R.id.CreateProfileSerialEditText);
		assertTrue(serialText.isShown());
		serialText.setText(serial);
		Profile profile = firstPhoto(main, form, "3812604");
		assertEquals(serial, profile.getSerial());
		// A profile made from a serial keeps an empty CUPS, not null.
		assertEquals("", profile.getCups());
		assertEquals(1, serverProfiles(profile.getId()));
	}

	@Test
	public void readingHowToIsSkippedOnceTheUserAsksNotToSeeItAgain() {
		MainActivity main = processedProfileList().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_new_reading));
		HowToActivity howTo = open(HowToActivity.class);
		howTo.findViewById(R.id.HowToCheckBox).performClick();
		howTo.findViewById(R.id.HeaderNextLayout).performClick();
		back(main, howTo);
		open(ReadCounterActivity.class);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_new_reading));
		next(ReadCounterActivity.class);
	}

	/**
	 * From the new-profile form filled in: save, take the photo now, the profile-photo how-to (no "don't show
	 * again" there), the camera, the data screen showing reading, create; the list then shows the profile pending.
	 */
	private Profile firstPhoto(MainActivity main, CreateProfileActivity form, String reading) {
		// Saving the form asks in a dialog whether to take the photo now. The wait matches that
		// dialog by its title, so an earlier dialog is not clicked by mistake.
		form.findViewById(R.id.HeaderNextLayout).performClick();
		String title = form.getString(R.string.create_profile_take_photo_title);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HowToActivity howTo = open(HowToActivity.class);
		assertEquals(HowToActivity.HOW_TO_TYPE_TAKE_PROFILE_PICTURE, howTo.getIntent().getIntExtra("how_to_type", -1));
		assertFalse(howTo.findViewById(R.id.HowToCheckBox).isShown());
		howTo.findViewById(R.id.HeaderNextLayout).performClick();
		back(form, howTo);
		TakeProfilePictureActivity camera = open(TakeProfilePictureActivity.class);
		camera.findViewById(R.id.TakeProfilePictureCaptureButton).performClick();
		CreateProfileDataActivity data = open(CreateProfileDataActivity.class);
		// The data screen shows the integer digits only, for example 61250 for the scene 61250
		// with decimals 704.
		assertEquals(reading, digits(data));
		data.findViewById(R.id.CreateProfileDataCreateButton).performClick();
		await(data::isFinishing);
		// The screens are left in the reverse of their opening order (data, camera, form), so each
		// result goes to the screen beneath it.
		back(camera, data);
		back(form, camera);
		back(main, form);
		ListView list = main.findViewById(R.id.ProfilesListView);
		// The wait ends once any visible text of the list is the pending-to-validate label.
		await(() -> AppStart.visibleTexts(list).contains(main.getString(R.string.images_state_pending_to_validate)));
		Profile stored = DatabaseHandler.getInstance().getProfiles().get(0);
		assertEquals(Profile.State.PENDING_TO_VALIDATE, stored.getState());
		return stored;
	}

	/** The reading how-to the caller opened, then the camera screen it opens once the how-to is read. */
	private static void howToThenCamera(Activity caller) {
		HowToActivity howTo = open(HowToActivity.class);
		assertEquals(HowToActivity.HOW_TO_TYPE_READ_COUNTER, howTo.getIntent().getIntExtra("how_to_type", -1));
		howTo.findViewById(R.id.HeaderNextLayout).performClick();
		back(caller, howTo);
		open(ReadCounterActivity.class);
	}

	/** The camera screen of a new reading from the main menu, the how-to being turned off. */
	private static ReadCounterActivity camera(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_new_reading));
		return open(ReadCounterActivity.class);
	}

	/** Turns each wheel, a tap above or below its middle at a time, to the digits of value, and saves. */
	private static void pick(Wheelpicker wheels, String value) {
		for (int i = 0; i < value.length(); i++) {
			WheelPicker wheel = wheel(wheels, i);
			// A digit character maps to a wheel position by its distance from '0', so '8' gives 8.
			int digit = value.charAt(i) - '0';
			// The wheel is tapped low (0.9) while it is short of the digit and high (0.1) once it
			// is past it, until it rests on the digit; from 7 towards 8, the taps are at 0.9.
			while (wheel.getCurrentItemPosition() != digit)
				tap(wheel, wheel.getCurrentItemPosition() < digit ? 0.9f : 0.1f);
		}
		// The header button saves all the wheels at once, after the last digit is set.
		wheels.findViewById(R.id.HeaderNextLayout).performClick();
	}

	/** A meter scene in front of the camera. */
	private static void scene(String integerDigits, String decimals, String serial) throws Exception {
		// Each call makes a fresh temp file, which is removed when the JVM exits.
		File file = File.createTempFile("scene", ".png");
		file.deleteOnExit();
		AppStart.makeScene(file, integerDigits, decimals, serial);
		// The camera shadow finds the scene through this path.
		System.setProperty(ShadowSceneCamera.SCENE, file.getPath());
	}

	private static JSONObject serverImage(String imageId) throws Exception {
		// The server answers with an array of images, and only the first one is checked.
		return new JSONArray(server("GET", "Image/?imageId=" + imageId, null)).getJSONObject(0);
	}

	private static int serverProfiles(String profileId) throws Exception {
		// Counts the entries of the profiles array returned for that id; the tests expect exactly
		// one.
		return new JSONObject(server("GET", "Profile/?profileId=" + profileId, null)).getJSONArray("profiles").length();
	}
}
