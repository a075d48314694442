/*
 * Drives jobs that reach the stub server through the app's screens and background tasks, then
 * checks results on both sides: the local database through DatabaseHandler, and the server through
 * the server helper. setUp starts the stub server before the device is prepared and clears the
 * model's cached questions. Most checks wait on toasts, stored state or server replies, because
 * the work finishes after the click. The backup tests point the backup URL system property at a
 * failing server or a closed port and restore it in finally.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.SendImageInBackground;
import com.selrenor.appocrcustomer.data.RepositoryParams;
import com.selrenor.appocrcustomer.database.DatabaseHandler;
import com.selrenor.appocrcustomer.executor.ReviewManager;
import com.selrenor.appocrcustomer.executor.ReviewStateManager;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.push.C2DMessaging;
import com.selrenor.appocrcustomer.screens.splash.SplashActivity;
import com.selrenor.appocrcustomer.start.AppStart;
import com.selrenor.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import static com.selrenor.appocrcustomer.Steps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the server replacement, driven through the app's screens and tasks. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Varies the push token from run to run, so the device record read back is tied to this run's
	 * token.
	 */
	private static final Random RANDOM = new Random();
	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		AppStart.setUpDevice();
		app = RuntimeEnvironment.getApplication();
		// Cleared so the remote help list starts empty and is filled from the server.
		DataModel.getInstance().getQuestions().clear();
	}

	@Test
	public void splashStoresTheServersDigitThresholdsAndReviewFlag() {
		RepositoryParams params = RepositoryParams.getInstance(app);
		// Zeroed thresholds and a false review flag mean a non-zero first threshold can only come
		// from the splash storing the server's values.
		params.setConfidenceArray(new float[8]);
		new ReviewManager(app).save(false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		await(() -> params.getConfidenceArray()[0] > 0);
		// Eight values, compared with a zero delta.
		assertArrayEquals(new float[]{0.8f, 0.75f, 0.7f, 0.7f, 0.65f, 0.6f, 0.6f, 0.6f}, params.getConfidenceArray(), 0);
		assertTrue(new ReviewManager(app).get());
	}

	@Test
	public void typingACupsShowsWhetherTheServerKnowsIt() {
		Activity form = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
		EditText cups = form.findViewById(R.id.CreateProfileCupsEditText);
		ImageView mark = form.findViewById(R.id.CreateProfileCupsResultImageView);
		// A code with an unknown distributor gives the distributor error and the error mark; a
		// known one turns the text the success colour and shows the success mark.
		cups.setText(newCups("9999"));
		awaitToast(R.string.create_profile_cups_distributor_error);
		assertEquals(R.drawable.ic_create_profile_cups_error, shadowOf(mark.getDrawable()).getCreatedFromResId());
		String code = newCups("0021");
		cups.setText(code);
		await(() -> cups.getCurrentTextColor() == form.getColor(R.color.profile_cups_success_color));
		assertEquals(R.drawable.ic_create_profile_cups_success, shadowOf(mark.getDrawable()).getCreatedFromResId());

		// an edit after the passed check makes the code unchecked again: Save refuses it
		((EditText) form.findViewById(R.id.CreateProfileNameEditText)).setText("Casa");
		// Keeps the first 19 characters and changes the last letter, so the code no longer equals
		// the checked one, and the mark returns to error without waiting.
		cups.setText(code.substring(0, 19) + (code.endsWith("T") ? "R" : "T"));
		assertEquals(R.drawable.ic_create_profile_cups_error, shadowOf(mark.getDrawable()).getCreatedFromResId());
		form.findViewById(R.id.HeaderNextLayout).performClick();
		awaitToast(R.string.create_profile_cups_error);
		// Save was refused, so nothing reaches the database.
		assertEquals(0, DatabaseHandler.getInstance().getProfiles().size());
	}

	@Test
	public void deepLinkValidatesThenSavesANewProfileOrOpensTheOneWithItsCode() {
		// A link with an unknown distributor is refused with the distributor error.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link(newCups("9999"))).setup();
		awaitToast(R.string.create_profile_cups_distributor_error);
		// The toast is reset so the wait below needs a new toast and cannot match the first one.
		ShadowToast.reset();
		// A link with only a name and no code gets the same error, and no profile is saved.
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meter.example/open?Nombre=Casa")));
		awaitToast(R.string.create_profile_cups_distributor_error);
		assertEquals(0, DatabaseHandler.getInstance().getProfiles().size());

		String code = newCups("0031");
		// A valid code sent in lower case is saved as the code itself, not the lower-case form,
		// under the name Casa, and opens HowTo type 0.
		main.newIntent(link(code.toLowerCase()));
		Intent howTo = started(HowToActivity.class);
		assertEquals(0, howTo.getIntExtra("how_to_type", -1));
		List<Profile> saved = DatabaseHandler.getInstance().getProfiles();
		assertEquals(1, saved.size());
		assertEquals(code, saved.get(0).getCups());
		assertEquals("Casa", saved.get(0).getName());

		// The same code again opens the existing profile: no second row is added, and it becomes
		// current.
		main.newIntent(link(code));
		howTo = started(HowToActivity.class);
		assertEquals(1, DatabaseHandler.getInstance().getProfiles().size());
		assertEquals(code, DataModel.getInstance().getCurrentProfile().getCups());
		// Finishing HowTo with OK starts the camera screen with the image id and hub the checks
		// below expect.
		shadowOf(main.get()).receiveResult(howTo, Activity.RESULT_OK, null);
		Intent camera = started(TakeProfilePictureActivity.class);
		assertEquals("C7", camera.getStringExtra("image_id"));
		assertEquals("H3", camera.getStringExtra("image_hub"));
	}

	@Test
	public void imagesMenuRenamesChangesTheHourAndRefreshes() {
		Profile profile = sentProfile(host(), "4321");
		DataModel.getInstance().setCurrentProfile(profile);
		ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class).setup().get();

		// The new name shows in the header and is stored once the success toast appears.
		images.onOptionsItemSelected(new RoboMenuItem(R.id.images_action_edit));
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.DialogEntryEditText)).setText("Piso nuevo");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast(R.string.images_profile_update_success);
		assertEquals("Piso nuevo", ((TextView) images.findViewById(R.id.ImagesName)).getText().toString());
		assertEquals("Piso nuevo", stored(profile).getName());

		ShadowToast.reset();
		images.onOptionsItemSelected(new RoboMenuItem(R.id.images_action_edit_hour));
		dialog = latestDialog();
		EditText hour = dialog.findViewById(R.id.DialogEntryEditText);
		// Tapping the hour field opens a time picker; 7:45 is written back as 07:45 and stored as
		// hour 7, minute 45 once the entry is confirmed.
		hour.performClick();
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		picker.updateTime(7, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:45", hour.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast(R.string.images_profile_update_success);
		Calendar stored = stored(profile).getNotificationHour();
		assertEquals(7, stored.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, stored.get(Calendar.MINUTE));

		// The refreshing toast shows at once, and the profile becomes PROCESSED later.
		images.onOptionsItemSelected(new RoboMenuItem(R.id.images_action_refresh));
		assertEquals(app.getString(R.string.images_action_refreshing), ShadowToast.getTextOfLatestToast());
		await(() -> stored(profile).getState() == Profile.State.PROCESSED);
	}

	@Test
	public void profileIsRemovedFromTheImagesMenuAndFromTheMainMenu() throws Exception {
		Profile first = sentProfile(host(), "1");
		DataModel.getInstance().setCurrentProfile(first);
		ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class).setup().get();
		// Removing from the readings screen finishes it with RESULT_OK and deletes the profile
		// both locally and on the server.
		images.onOptionsItemSelected(new RoboMenuItem(R.id.images_action_remove));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(images::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());
		assertEquals(0, DatabaseHandler.getInstance().getProfiles().size());
		assertEquals(0, new JSONObject(server("GET", "Profile/?profileId=" + first.getId(), null)).getJSONArray("profiles").length());

		Profile second = sentProfile(host(), "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// From the main menu a single profile is removed after one confirmation, again on both
		// sides.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_delete_profile));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> DatabaseHandler.getInstance().getProfiles().isEmpty());
		assertEquals(0, new JSONObject(server("GET", "Profile/?profileId=" + second.getId(), null)).getJSONArray("profiles").length());
	}

	@Test
	public void refreshShowsTheServersDecisionInTheListAndImages() {
		Activity host = host();
		Profile profile = sentProfile(host, "55501");
		// The second reading is lower than the first, so the server discards it with the reason
		// checked below.
		send(host, profile, "55499");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opening the list leads to the stored state change; the test waits for it and then for
		// the reason text.
		await(() -> stored(profile).getState() == Profile.State.PROCESSED);
		String reason = "The reading 55499 is lower than the last processed reading 55501";
		await(() -> AppStart.visibleTexts(main.getWindow().getDecorView()).contains(reason));
		assertTrue(AppStart.visibleTexts(main.getWindow().getDecorView()).contains(app.getString(R.string.images_state_discarted)));

		ListView list = main.findViewById(R.id.ProfilesListView);
		list.getChildAt(0).findViewById(R.id.ProfileBaseLayout).performClick();
		ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, started(ImagesActivity.class)).setup().get();
		List<String> texts = AppStart.visibleTexts(images.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(reason));
		assertTrue(texts.contains(app.getString(R.string.images_state_processed)));
		// The reading at index 1 holds the server value 55501, the first one sent.
		assertEquals("55501", stored(profile).getImages().get(1).getServerValue());

		// Deleting the discarded reading leaves one and removes the reason from the screen.
		images.onOptionsItemSelected(new RoboMenuItem(R.id.images_action_delete_discarded));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast(R.string.images_action_delete_exists);
		assertEquals(1, stored(profile).getImages().size());
		await(() -> !AppStart.visibleTexts(images.getWindow().getDecorView()).contains(reason));
	}

	@Test
	public void reviewPromptAfterTwoGoodReadingsSendsAndStoresEachChoice() {
		Activity host = host();
		// The second reading, 1201, is above the first, 1200.
		send(host, sentProfile(host, "1200"), "1201");
		// With the how-to dialog off, the new-reading menu starts the reading screen directly.
		DataModel.getInstance().setShowReadCounterHowToDialog(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> DatabaseHandler.getInstance().getProfiles().get(0).getState() == Profile.State.PROCESSED);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_new_reading));
		Intent reading = started(ReadCounterActivity.class);
		ReviewStateManager choice = new ReviewStateManager(app);

		// Each OK back from the reading screen can prompt: Later leaves the next prompt free to
		// show, Never stores 2, and no new dialog follows it.
		shadowOf(main).receiveResult(reading, Activity.RESULT_OK, null);
		latestDialog().findViewById(R.id.rate_later).performClick();
		shadowOf(main).receiveResult(reading, Activity.RESULT_OK, null);
		AlertDialog asked = latestDialog();
		asked.findViewById(R.id.rate_never).performClick();
		await(() -> choice.get() == 2);
		shadowOf(main).receiveResult(reading, Activity.RESULT_OK, null);
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());

		// Setting the choice back to 1 brings the prompt again; Rate now stores 0 and opens a
		// market: link.
		choice.save(1);
		shadowOf(main).receiveResult(reading, Activity.RESULT_OK, null);
		latestDialog().findViewById(R.id.rate_now).performClick();
		await(() -> choice.get() == 0);
		assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void pushRegistrationSendsTheTokenWithTheProfilesIds() throws Exception {
		String token = "token-" + RANDOM.nextInt(1000000);
		C2DMessaging.setRegistrationId(app, token);
		Activity host = host();
		Profile sent = sentProfile(host, "77");
		// One profile is sent and one only saved locally, and the device record lists just the
		// sent one's id.
		savedProfile(host);
		Robolectric.buildActivity(MainActivity.class).setup();
		String[] device = {null};
		// The device record can be missing at first; serverOrNull turns errors into null so the
		// wait keeps polling, and the array carries the body out of the lambda.
		await(() -> (device[0] = serverOrNull("Device/" + token)) != null);
		JSONObject json = new JSONObject(device[0]);
		assertEquals("[\"" + sent.getId() + "\"]", json.getJSONArray("profiles").toString());
		assertEquals("android-fcm", json.getString("platform"));
	}

	@Test
	public void remoteHelpAsksAQuestionAndListsItWithTheOperatorsAnswer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_remote_help));
		RemoteHelpActivity help = Robolectric.buildActivity(RemoteHelpActivity.class, started(RemoteHelpActivity.class)).setup().get();
		help.findViewById(R.id.HeaderNextLayout).performClick();
		AlertDialog ask = latestDialog();
		EditText subject = ask.findViewById(R.id.DialogEntryEditText);
		// An empty subject is refused at once with a toast; three spaces pass that check, the send
		// ends with the no-connection toast, and no help id is stored.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.remote_help_new_question_subject_error), ShadowToast.getTextOfLatestToast());
		subject.setText("   ");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast(R.string.no_connection);
		assertNull(DataModel.getInstance().getRemoteHelpId());

		help.findViewById(R.id.HeaderNextLayout).performClick();
		ask = latestDialog();
		((EditText) ask.findViewById(R.id.DialogEntryEditText)).setText("¿Dónde está mi contador?");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// a change event while the question is still being sent: its refresh shows its own progress
		Dialog sending = ShadowDialog.getLatestDialog();
		((RemoteHelpFragment) help.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRemoteQuestionChangeEvent();
		await(() -> DataModel.getInstance().getRemoteHelpId() != null && !sending.isShowing());
		// The question id is found through the help id the send stored, and the operator's answer
		// is written to it on the server.
		String asked = new JSONArray(server("GET", "Question/?hlp_id=" + DataModel.getInstance().getRemoteHelpId(), null))
				.getJSONObject(0).getString("que_id");
		server("PUT", "Question/" + asked, "{\"que_answer\":\"Under the stairs\"}");

		// Clearing the cache makes the screen fetch the question and its answer again.
		DataModel.getInstance().getQuestions().clear();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_action_remote_help));
		ActivityController<RemoteHelpActivity> shown = Robolectric.buildActivity(RemoteHelpActivity.class, started(RemoteHelpActivity.class)).setup();
		// recreated from its saved state, the screen holds one list
		help = shown.recreate().get();
		// After recreation only one fragment is attached, and it lists the question with the
		// operator's answer.
		assertEquals(1, help.getSupportFragmentManager().getFragments().size());
		List<String> texts = AppStart.visibleTexts(help.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("¿Dónde está mi contador?"));
		assertTrue(texts.contains("Under the stairs"));
	}

	@Test
	public void hermesMenuBacksTheDatabaseUp() {
		backUp();
		awaitToast(R.string.hermes_internal_info_sending_success);
	}

	@Test
	public void backupAnsweredWith500ShowsTheError() throws Exception {
		// Answers every request with 500 and no body, after reading the request.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		// The previous URL is kept and put back in finally, and the server is stopped, so later
		// tests use the usual backup target.
		String url = System.getProperty("appocr.backupUrl");
		try {
			System.setProperty("appocr.backupUrl", "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/backup");
			backUp();
			awaitToast(R.string.hermes_internal_info_sending_error);
		} finally {
			System.setProperty("appocr.backupUrl", url);
			failing.stop(0);
		}
	}

	@Test
	public void backupRefusedShowsTheError() throws Exception {
		int closedPort;
		// Binding to port 0 picks a free port; closing it leaves a port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String url = System.getProperty("appocr.backupUrl");
		try {
			System.setProperty("appocr.backupUrl", "http://127.0.0.1:" + closedPort + "/api/backup");
			backUp();
			awaitToast(R.string.hermes_internal_info_sending_error);
		} finally {
			System.setProperty("appocr.backupUrl", url);
		}
	}

	/** Opens Hermes mode and taps its header menu, which uploads the database. */
	private void backUp() {
		HermesActivity hermes = Robolectric.buildActivity(HermesActivity.class).setup().get();
		// Reset after setup so awaitToast can only match a toast from this upload.
		ShadowToast.reset();
		hermes.findViewById(R.id.HeaderMenuLayout).performClick();
	}

	/** Sends a reading of the profile with the app's upload task. */
	private void send(Activity host, Profile profile, String reading) {
		Image image = photo(reading);
		image.setProfileId(profile.getId());
		String[] code = {null};
		// The task reports its result code through the callback; the test waits for it and expects
		// "0".
		new SendImageInBackground(result -> code[0] = result, host, profile, image).execute();
		await(() -> code[0] != null);
		assertEquals("0", code[0]);
	}

	/** The profile as the database holds it now. */
	private static Profile stored(Profile profile) {
		// Matches on path, which the stored row keeps, and fails the test when no row matches.
		for (Profile row : DatabaseHandler.getInstance().getProfiles())
			if (row.getPath().equals(profile.getPath()))
				return row;
		throw new AssertionError("profile not stored: " + profile.getName());
	}

	private static AlertDialog latestDialog() {
		AppStart.idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void awaitToast(int message) {
		String text = app.getString(message);
		// Compares only the latest toast's text, so an earlier identical toast would already
		// satisfy it; tests reset toasts where that matters.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String serverOrNull(String path) {
		try {
			// Any failure becomes null so a polling wait can try again.
			return server("GET", path, null);
		} catch (Exception e) {
			return null;
		}
	}
}
