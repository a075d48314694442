/*
 * Drives the app's screens under Robolectric the way a user would, one test per job, against
 * profiles and readings stored through DataModel. Each test seeds data with store and image, which
 * write through the model and reload it, then builds activities, clicks views and menu items, and
 * reads back rows, toasts and dialog texts. Helpers such as row, question, ok and toastAfter read
 * the latest list, dialog or toast, so a test must act before it reads. setUp prepares the device
 * before each test, and tearDown removes every stored profile and closes the database, so no test
 * sees another's profiles.
 */
package com.selrenor.appocrcustomer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

import static com.selrenor.appocrcustomer.Steps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own screens (issue 7), one test per job, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScreensTest {

	/**
	 * CUPS of the seeded "Home" profile; the form test types it in lower case to reach the check
	 * for a code another profile already holds, whose toast names "Home".
	 */
	static final String HOME_CUPS = "ES0021000000000001RK";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Prepares the device before each test, ahead of any store call or activity build.
		AppStart.setUpDevice();
	}

	/** Leaves no stored profile in the model's cache for the next test. */
	@After
	public void tearDown() {
		// Iterates over a copy of the model's profile list, so removing profiles one by one cannot
		// disturb the loop.
		for (Profile profile : new ArrayList<>(DataModel.getInstance().getProfiles()))
			DataModel.getInstance().removeProfile(profile);
		// Closes the model's database only after every profile has been removed through it.
		DataModel.getInstance().closeDB();
	}

	@Test
	public void userGuideFromTheMenuPagesAndClosesToTheProfileList() {
		// The stored profile gives the list a row to look for once the guide closes; the flag is
		// set so the test can check that closing the guide clears it.
		store("Home", HOME_CUPS, Profile.State.NO_PHOTO, null);
		DataModel.getInstance().setShowUserGuideDialog(true);
		// The guide is built below from the intent this menu item starts.
		shadowOf(main()).clickMenuItem(R.id.main_action_show_guide);
		// recreated from its saved state, the guide still shows its steps
		Activity guide = Robolectric.buildActivity(UserGuideActivity.class, next(UserGuideActivity.class)).setup().recreate().get();
		ViewPager pager = guide.findViewById(R.id.UserGuidePager);
		Button accept = guide.findViewById(R.id.UserGuideButtonAccept), back = guide.findViewById(R.id.UserGuideButtonBack);
		// Two Next taps from the first page land on the third, index 2, where the Next button
		// reads Close.
		accept.performClick();
		accept.performClick();
		assertEquals(2, pager.getCurrentItem());
		// Reads each page's description in pager order, showing all three steps are in place after
		// recreation.
		List<String> steps = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++)
			steps.add(((TextView) pager.getChildAt(i).findViewById(R.id.UserGuideFragmentDescription)).getText().toString());
		assertEquals(List.of(text(R.string.user_guide_step1_desc), text(R.string.user_guide_step2_desc), text(R.string.user_guide_step3_desc)), steps);
		assertEquals(text(R.string.user_guide_close), accept.getText().toString());
		// Two Back taps return to index 0, where Back is disabled and the button reads Next again.
		back.performClick();
		back.performClick();
		assertEquals(0, pager.getCurrentItem());
		assertFalse(back.isEnabled());
		assertEquals(text(R.string.user_guide_next), accept.getText().toString());
		// From the first page three taps are needed: two to reach the last page and one more to
		// close, which clears the guide flag and finishes the screen.
		accept.performClick();
		accept.performClick();
		accept.performClick();
		assertFalse(DataModel.getInstance().getShowUserGuideDialog());
		assertTrue(guide.isFinishing());
		// Closing hands over to the profile list through a new MainActivity intent, and the stored
		// "Home" row shows up there.
		MainActivity list = (MainActivity) start(next(MainActivity.class));
		await(() -> row(list, "Home") != null);
	}

	@Test
	public void profileListShowsItsRowsRoutesTapsAndDeletesAProfile() throws Exception {
		// Four profiles cover the row kinds: Flat has no CUPS and no reading, Home a processed
		// reading, Shop a discarded one with its reason, and Barn a processed reading while the
		// profile still waits for a picture.
		Profile flat = store("Flat", "", Profile.State.NO_PHOTO, null);
		Image home = image(store("Home", HOME_CUPS, Profile.State.PROCESSED, "p-home"), Image.State.PROCESSED, 2, null);
		image(store("Shop", "ES0031123456789012BF", Profile.State.DISCARDED, "p-shop"), Image.State.DISCARDED, 3, "Too dark");
		image(store("Barn", "ES0021987654321098TN", Profile.State.PENDING_TO_TAKE_IMAGE, "p-barn"), Image.State.PROCESSED, 40, null);
		MainActivity main = main();
		// A row reads name, date and state; Flat's date is the profile's own, while Home's comes
		// from its reading.
		assertEquals(Arrays.asList("Flat", date(flat.getDate()), text(R.string.images_state_pending_to_send)), AppStart.visibleTexts(row(main, "Flat")));
		assertEquals(Arrays.asList("Home", date(home.getDate()), text(R.string.images_state_processed)), AppStart.visibleTexts(row(main, "Home")).subList(0, 3));
		// A discarded row shows the rejection text right after the state.
		assertEquals(Arrays.asList(text(R.string.images_state_discarted), "Too dark"), AppStart.visibleTexts(row(main, "Shop")).subList(2, 4));
		// Barn shows pending to send from its profile state, although its only reading is
		// processed.
		assertEquals(text(R.string.images_state_pending_to_send), AppStart.visibleTexts(row(main, "Barn")).get(2));

		// Taps route by profile state: a profile without a picture opens HowTo with type 0, a
		// processed one opens its readings and becomes current, and one waiting for a picture
		// opens HowTo with type 1.
		row(main, "Flat").performClick();
		assertEquals(0, next(HowToActivity.class).getIntExtra("how_to_type", -1));
		row(main, "Home").performClick();
		next(ImagesActivity.class);
		assertEquals("Home", DataModel.getInstance().getCurrentProfile().getName());
		row(main, "Barn").performClick();
		assertEquals(1, next(HowToActivity.class).getIntExtra("how_to_type", -1));
		// The list's last child opens the new-profile form and sits below the four profile rows.
		ListView list = main.findViewById(R.id.ProfilesListView);
		list.getChildAt(list.getChildCount() - 1).performClick();
		next(CreateProfileActivity.class);

		// With several profiles the delete menu first offers a choice in stored order; picking
		// item 0 then asks about Flat by name.
		shadowOf(main).clickMenuItem(R.id.main_action_delete_profile);
		ShadowAlertDialog which = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Flat", "Home", "Shop", "Barn"), Arrays.asList(which.getItems()).stream().map(Object::toString).toList());
		which.clickOnItem(0);
		assertTrue(question().contains("Flat"));
		ok();
		// Deletion finishes after the click, so the test waits until Flat's row is gone while
		// Home's remains, then checks that three profiles are left.
		await(() -> row(main, "Flat") == null && row(main, "Home") != null);
		assertEquals(3, DataModel.getInstance().getProfiles().size());
	}

	@Test
	public void aProfileIsDeletedFromAScreenWhoseListLoadedBeforeItRan() {
		store("Flat", "", Profile.State.NO_PHOTO, null);
		// Only create runs at first, so the list loads before the screen is started and resumed.
		ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class).create();
		// The latest dialog having shown and then closed marks the load as done before the rest of
		// the lifecycle runs.
		await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		MainActivity main = created.start().postCreate(null).resume().visible().get();
		// With a single profile the menu goes straight to the question, so OK is tapped with no
		// item picked, and the model ends with no profiles.
		shadowOf(main).clickMenuItem(R.id.main_action_delete_profile);
		ok();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(DataModel.getInstance().getProfiles().isEmpty());
	}

	@Test
	public void newProfileFormRejectsEachBadEntryWithItsMessage() {
		store("Home", HOME_CUPS, Profile.State.NO_PHOTO, null);
		Activity form = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
		View save = form.findViewById(R.id.HeaderNextLayout);
		EditText cups = form.findViewById(R.id.CreateProfileCupsEditText), serial = form.findViewById(R.id.CreateProfileSerialEditText);
		// Save with an empty name fails first, before the CUPS is looked at.
		assertEquals(text(R.string.create_profile_name_error), toastAfter(save::performClick));
		((EditText) form.findViewById(R.id.CreateProfileNameEditText)).setText("Flat");
		// This differs from HOME_CUPS only by its last two letters swapped; the result mark shows
		// with no progress bar, and Save rejects the code.
		cups.setText("ES0021000000000001KR");
		assertTrue(form.findViewById(R.id.CreateProfileCupsResultImageView).isShown());
		assertFalse(form.findViewById(R.id.CreateProfileCupsResultProgressBar).isShown());
		assertEquals(text(R.string.create_profile_cups_error), toastAfter(save::performClick));
		// Typing a code that Home already holds, even in lower case, gives a toast naming that
		// profile.
		assertEquals(String.format(text(R.string.dialog_cups_message), "Home"), toastAfter(() -> cups.setText(HOME_CUPS.toLowerCase())));

		assertFalse(serial.isShown());
		// Choosing the serial route shows the serial field and locks the CUPS field.
		form.findViewById(R.id.CreateProfileSerialLine1).performClick();
		assertTrue(serial.isShown());
		assertFalse(cups.isEnabled());
		assertEquals(text(R.string.create_profile_serial_error), toastAfter(save::performClick));
		// A ten-digit entry is refused with the length message, and the field keeps its previous
		// three digits.
		serial.setText("123");
		assertEquals(text(R.string.create_profile_serial_error_length), toastAfter(() -> serial.setText("1234567890")));
		assertEquals("123", serial.getText().toString());
	}

	@Test
	public void newProfileFormOpensItsHelpScreensAndAsksBeforeCalling() {
		Activity form = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
		// Each help link starts its screen by intent; start builds that screen from the intent so
		// its own buttons can be clicked.
		form.findViewById(R.id.CreateProfileWhereCups).performClick();
		Activity where = start(next(WhereIsCupsActivity.class));
		withText(where, R.string.lay_where_is_cups_option1).performClick();
		Intent option1 = next(WhereIsCupsDetailActivity.class);
		Activity detail = start(option1);
		assertEquals(text(R.string.lay_where_is_cups_detail_body_1), ((TextView) detail.findViewById(R.id.WhereIsCupsDetailBody)).getText().toString());
		// Next on the detail screen ends it with RESULT_CANCELED; handing that result back to the
		// first help screen makes it finish too.
		detail.findViewById(R.id.HeaderNextLayout).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
		shadowOf(where).receiveResult(option1, Activity.RESULT_CANCELED, null);
		assertTrue(where.isFinishing());

		form.findViewById(R.id.CreateProfileWhereCups).performClick();
		where = start(next(WhereIsCupsActivity.class));
		withText(where, R.string.lay_where_is_cups_option2).performClick();
		detail = start(next(WhereIsCupsDetailActivity.class));
		assertEquals(text(R.string.where_is_cups_detail_body_2), ((TextView) detail.findViewById(R.id.WhereIsCupsDetailBody)).getText().toString());
		// Back, unlike Next, closes only the detail screen and leaves the list of places open.
		detail.findViewById(R.id.HeaderBackLayout).performClick();
		assertTrue(detail.isFinishing());
		assertFalse(where.isFinishing());

		form.findViewById(R.id.CreateProfileWhereSerial).performClick();
		Activity whereSerial = start(next(WhereIsSerialActivity.class));
		whereSerial.findViewById(R.id.HeaderNextLayout).performClick();
		assertTrue(whereSerial.isFinishing());

		// Tapping a help number first asks; no call starts until the positive button is tapped.
		form.findViewById(R.id.CreateProfileSerialPhoneNumber02).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(text(R.string.create_profile_serial_dialog_message), text(R.string.phone_number_02)), shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(form).peekNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The call goes to the number shown in the question, as a tel: URI.
		Intent call = next(null);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + text(R.string.phone_number_02), call.getDataString());

		// without the call permission, OK asks for it: granted starts the call, denied says so
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		// Permission granted through the prompt still places the call, here to the third number.
		callAnswering(form, PackageManager.PERMISSION_GRANTED);
		assertEquals("tel:" + text(R.string.phone_number_03), next(null).getDataString());
		// A denied answer shows the not-granted toast and starts nothing.
		assertEquals(text(R.string.permission_not_granted), toastAfter(() -> callAnswering(form, PackageManager.PERMISSION_DENIED)));
		assertNull(shadowOf(form).peekNextStartedActivity());
	}

	/** Chooses the third help number and OK, then answers the permission prompt that follows as the system does. */
	private static void callAnswering(Activity form, int answer) {
		form.findViewById(R.id.CreateProfileSerialPhoneNumber03).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle(0);
		// Robolectric records the permission request as a started activity with
		// ACTION_REQUEST_PERMISSIONS; returning a result with the names and grant codes delivers
		// the answer to the form's permission callback.
		Intent prompt = shadowOf(form).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
		String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, asked);
		shadowOf(form).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
	}

	@Test
	public void imagesScreenListsReadingsAndDeletesDiscardedAndOldOnes() throws Exception {
		// Four readings, 0, 5, 400 and 800 days old: one awaiting validation, one discarded with a
		// reason, and two processed.
		Profile home = store("Home", HOME_CUPS, Profile.State.PROCESSED, "p-home");
		image(home, Image.State.PENDING_TO_VALIDATE, 0, null);
		Image discarded = image(home, Image.State.DISCARDED, 5, "Too dark");
		Image kept = image(home, Image.State.PROCESSED, 400, null);
		Image old = image(home, Image.State.PROCESSED, 800, null);
		Activity images = images("Home");
		ListView list = images.findViewById(R.id.ImagesListView);
		// Rows fill in after the screen is built, so the test waits for all four; states skips
		// each row's first text.
		await(() -> list.getChildCount() == 4);
		assertEquals(Arrays.asList(text(R.string.images_state_pending_to_validate), text(R.string.images_state_discarted), "Too dark",
				text(R.string.images_state_processed), text(R.string.images_state_processed)), states(list));

		// Each delete action answers with the found toast the first time and the not-found toast
		// when run again, and deleting also removes the picture file.
		assertEquals(text(R.string.images_action_delete_exists), confirmMenu(images, R.id.images_action_delete_discarded));
		assertFalse(new File(discarded.getPath()).exists());
		assertEquals(text(R.string.images_action_delete_no_exists), confirmMenu(images, R.id.images_action_delete_discarded));
		// the newest processed reading stays, however old
		assertEquals(text(R.string.images_action_delete_exists), confirmMenu(images, R.id.images_action_delete_old));
		// Of the two processed readings, the 800-day file is gone and the 400-day one remains.
		assertFalse(new File(old.getPath()).exists());
		assertTrue(new File(kept.getPath()).exists());
		assertEquals(text(R.string.images_action_delete_no_exists), confirmMenu(images, R.id.images_action_delete_old));
		// The list settles to the pending and the kept processed reading, and a reload of the
		// model shows the same two are stored.
		await(() -> list.getChildCount() == 2);
		DataModel.getInstance().reloadData();
		assertEquals(2, DataModel.getInstance().getProfiles().get(0).getImages().size());
	}

	@Test
	public void imageDetailShowsTheStoredPictureZoomable() throws Exception {
		image(store("Home", HOME_CUPS, Profile.State.PROCESSED, "p-home"), Image.State.PROCESSED, 2, null);
		Activity images = images("Home");
		ListView list = images.findViewById(R.id.ImagesListView);
		await(() -> list.getChildCount() == 1);
		// A click on the first row opens the detail screen for that reading.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Activity detail = start(next(ImageDetailActivity.class));
		PhotoView photo = detail.findViewById(R.id.ImageDetailPhoto);
		// The picture loads after start; its width of 120 matches the bitmap that image wrote.
		await(() -> photo.getDrawable() != null);
		assertEquals(120, photo.getDrawable().getIntrinsicWidth());
		float width = photo.getDisplayRect().width();
		// Scale 2 doubles the displayed width, within one pixel.
		photo.setScale(2f);
		assertEquals(2 * width, photo.getDisplayRect().width(), 1);
	}

	@Test
	public void wheelPickerOpensOnTheDigitsAndReturnsTheChosenOnesButNoUnsetWheel() {
		// For "04?2" the wheels open at 0, 4, 10 and 2: each digit opens at its own position and
		// the '?' at 10, and the fifth wheel is hidden.
		Intent open = new Intent(app, Wheelpicker.class).putExtra(Wheelpicker.KEY_OCRVALUE, "04?2");
		Activity picker = Robolectric.buildActivity(Wheelpicker.class, open).setup().get();
		int[] positions = new int[4];
		for (int i = 0; i < 4; i++)
			positions[i] = wheel(picker, i).getCurrentItemPosition();
		assertArrayEquals(new int[] {0, 4, 10, 2}, positions);
		assertFalse(wheel(picker, 4).isShown());
		View save = picker.findViewById(R.id.HeaderNextLayout);
		// Save with the third wheel still at 10 shows the not-specified message and keeps the
		// picker open.
		assertEquals(text(R.string.error_meter_value_not_specified), toastAfter(save::performClick));
		assertFalse(picker.isFinishing());
		// After the taps the third wheel reads 9 and the second 5, so the result is 0, 5, 9, 2
		// with RESULT_OK, and the picker finishes.
		tap(wheel(picker, 2), 0.1f);
		tap(wheel(picker, 1), 0.9f);
		save.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertArrayEquals(new String[] {"0", "5", "9", "2"}, shadowOf(picker).getResultIntent().getStringArrayExtra(Wheelpicker.KEY_RESULTS));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void missingStorageOrCameraAndDeniedPermissionShowTheirMessages() {
		// Removed external storage gives the SD card question at start, and OK on it finishes the
		// screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(text(R.string.main_sd_card_error), question());
		ok();
		assertTrue(main.isFinishing());

		// With storage mounted but no camera feature and no write permission, the camera question
		// shows and write permission is requested.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(text(R.string.main_camera_error), question());
		ShadowActivity.PermissionsRequest asked = shadowOf(second).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		// Answering the request with a denial gives the not-granted toast; OK on the camera
		// question then finishes the screen.
		assertEquals(text(R.string.permission_not_granted), toastAfter(() -> second.onRequestPermissionsResult(asked.requestCode,
				asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED})));
		ok();
		assertTrue(second.isFinishing());
	}

	// ---- helpers ----

	private String text(int id) {
		// Reads strings from the app's resources, so expected texts follow the resource values.
		return app.getString(id);
	}

	/** Stores a profile through the app's model, as the app saves one. */
	static Profile store(String name, String cups, Profile.State state, String id) {
		// Fills every field the rows and screens read; the picture path is the cache directory
		// plus the name and .jpg, so distinct names give distinct paths.
		Profile profile = new Profile();
		profile.setId(id);
		profile.setName(name);
		profile.setCups(cups);
		profile.setSerial("");
		profile.setState(state);
		profile.setDate(Calendar.getInstance());
		profile.setNotificationHour(Calendar.getInstance());
		profile.setPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg").getPath());
		DataModel.getInstance().addProfile(profile);
		// Reloads after adding so getProfiles and the screens see the new profile.
		DataModel.getInstance().reloadData();
		return profile;
	}

	/** Stores a reading of the profile, taken daysAgo, with its picture on disk. */
	static Image image(Profile profile, Image.State state, int daysAgo, String rejection) throws Exception {
		// The id joins the profile id and the age, so p-home and 5 give p-home-5, and one
		// profile's readings need different ages.
		Image image = new Image();
		image.setId(profile.getId() + "-" + daysAgo);
		image.setProfileId(profile.getId());
		image.setState(state);
		image.setRejection(rejection);
		image.setOCRValue("01234");
		Calendar date = Calendar.getInstance();
		// Subtracts the age from now; 0 means the reading is dated now.
		date.add(Calendar.DAY_OF_YEAR, -daysAgo);
		image.setDate(date);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), image.getId() + ".png");
		// A 120 by 90 solid-colour PNG in the cache directory gives the detail screen a real file
		// to load and the delete actions a file to remove.
		Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		image.setPath(file.getPath());
		DataModel.getInstance().addImage(image);
		// Reloaded so the new reading appears under its profile.
		DataModel.getInstance().reloadData();
		return image;
	}

	private static String date(Calendar calendar) {
		// Must match the row's date text to the minute; the default locale sets the month name.
		return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(calendar.getTime());
	}

	/** The profile list once the app is prepared. */
	static MainActivity main() {
		// Returns only once the profile list view exists in the screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> main.findViewById(R.id.ProfilesListView) != null);
		return main;
	}

	private static Activity images(String profileName) {
		// Makes the named profile current before the readings screen is built; with duplicate
		// names the last match wins.
		for (Profile profile : DataModel.getInstance().getProfiles())
			if (profile.getName().equals(profileName))
				DataModel.getInstance().setCurrentProfile(profile);
		return Robolectric.buildActivity(ImagesActivity.class).setup().get();
	}

	/** The row of the profile list that shows this name, or null. */
	private static View row(Activity main, String name) {
		ListView list = main.findViewById(R.id.ProfilesListView);
		AppStart.idle(0);
		// Matches the name view's exact text and returns the row's base layout, the view that
		// takes clicks; a missing list or no match gives null.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView shown = list.getChildAt(i).findViewById(R.id.ProfileName);
			if (shown != null && shown.getText().toString().equals(name))
				return list.getChildAt(i).findViewById(R.id.ProfileBaseLayout);
		}
		return null;
	}

	private static List<String> states(ListView list) {
		List<String> states = new ArrayList<>();
		// Drops each row's first text and keeps the rest, so a rejection reason shows as an extra
		// entry after its state.
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = AppStart.visibleTexts(list.getChildAt(i));
			states.addAll(texts.subList(1, texts.size()));
		}
		return states;
	}

	/** Picks the menu item, confirms its question and returns what the screen then says. */
	private static String confirmMenu(Activity activity, int item) {
		// toastAfter counts toasts before OK, so only the toast that follows the confirmation is
		// returned.
		shadowOf(activity).clickMenuItem(item);
		return toastAfter(ScreensTest::ok);
	}

	private static View withText(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the whole window for views with this string and returns the first; if none is
		// found, get(0) throws.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** The text of the latest question dialog. */
	static String question() {
		AppStart.idle(0);
		// Reads the question view of the latest dialog, so it must run after that dialog has
		// shown.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.DialogQuestionText)).getText().toString();
	}

	/** Taps OK on the latest dialog (its handler is attached when it shows). */
	static void ok() {
		AppStart.idle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Runs the action and returns the toast it leads to. */
	static String toastAfter(Runnable action) {
		// Counts toasts before the action so an earlier toast with the same text is not taken for
		// the new one.
		int shown = ShadowToast.shownToastCount();
		action.run();
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	static Activity start(Intent intent) {
		try {
			// Needs an explicit component: the class is loaded by name and built with the intent
			// as its start intent, and a missing class surfaces as IllegalStateException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
