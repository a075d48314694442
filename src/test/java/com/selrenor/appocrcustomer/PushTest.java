/*
 * Checks how the app handles push tokens and push data messages. The tests create
 * MyFirebaseMessagingService as the system would, then call onNewToken or onMessageReceived on it
 * directly. Profiles are stored through DataModel, the profile list is opened through the splash
 * screen, and the tests then check the database rows, the visible texts, the dialogs, the
 * notifications and the stub server's records. In the foreground a push is expected to show a
 * dialog with its message; with the app stopped it is expected to post a notification and set the
 * launcher badge. tearDown destroys every screen a test opened and deletes every profile.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.selrenor.appocrcustomer.database.DatabaseHandler;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.fcm.PushRegistrationThread;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.push.C2DMessaging;
import com.selrenor.appocrcustomer.screens.splash.SplashActivity;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.start.AppStart;
import com.selrenor.stubserver.StubServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.selrenor.appocrcustomer.Steps.await;
import static com.selrenor.appocrcustomer.Steps.back;
import static com.selrenor.appocrcustomer.Steps.open;
import static com.selrenor.appocrcustomer.Steps.processedProfileList;
import static com.selrenor.appocrcustomer.Steps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages (issue 5). The tests do FCM's part: they create the service as the system does and
 * hand it a token, or a data message on a thread of its own; the rest is the app and the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PushTest {

	/**
	 * Every controller a test opens is added here, so tearDown can destroy it even when an
	 * assertion fails midway.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private MyFirebaseMessagingService fcm;

	@Before
	public void setUp() throws Exception {
		AppStart.setUpDevice();
		StubServer.start();
		// Turned off so the guide dialog cannot sit on top of the list or be taken for a push
		// dialog.
		DataModel.getInstance().setShowUserGuideDialog(false);
		fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : opened)
			screen.destroy();
		// The loop walks a copy, so removing profiles cannot change the list being iterated.
		for (Profile profile : new ArrayList<>(DataModel.getInstance().getProfiles()))
			DataModel.getInstance().removeProfile(profile);
	}

	@Test
	public void aNewTokenIsKeptAndRegisteredWithTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// nanoTime makes the token new to the stub server in every run; the second token differs
		// only by a trailing "b".
		String first = "tok-" + System.nanoTime(), second = first + "b";
		fcm.onNewToken(first);
		assertEquals(first, C2DMessaging.getRegistrationId(app));
		awaitRegistration();
		// The result starts with the status code, so "404 " means the server has no device for
		// this token yet.
		assertTrue(server(new HttpGet(), "Device/" + first, null).startsWith("404 "));
		// A stored profile gives the registration a profile id to send along with the token.
		Profile profile = store("Casa", Profile.State.PROCESSED, Image.State.PROCESSED);
		C2DMessaging.register(app);
		awaitRegistration();
		// Nothing was stored when the first token came, so only register can have sent it.
		assertTrue(server(new HttpGet(), "Device/" + first, null).contains("[\"" + profile.getId() + "\"]"));
		// A new token replaces the stored one and is expected to be registered with the same
		// profile list.
		fcm.onNewToken(second);
		awaitRegistration();
		assertEquals(second, C2DMessaging.getRegistrationId(app));
		assertTrue(server(new HttpGet(), "Device/" + second, null).contains("[\"" + profile.getId() + "\"]"));
	}

	@Test
	public void eachMessageTypeUpdatesTheStoredDataAndTheProfileList() throws Exception {
		// Each profile is targeted by one push below, so the results can be checked one by one.
		Profile photoOk = store("Alta", Profile.State.PENDING_TO_VALIDATE, Image.State.PENDING_TO_VALIDATE);
		Profile photoKo = store("Baja", Profile.State.PENDING_TO_VALIDATE, Image.State.PENDING_TO_VALIDATE);
		Profile readOk = store("Cocina", Profile.State.PROCESSED, Image.State.PENDING_TO_VALIDATE);
		Profile readKo = store("Desvan", Profile.State.PROCESSED, Image.State.PENDING_TO_VALIDATE);
		Profile retake = store("Entrada", Profile.State.PROCESSED, Image.State.PENDING_TO_VALIDATE);
		MainActivity main = openProfileList().get();
		String processed = main.getString(R.string.images_state_processed);
		String discarded = main.getString(R.string.images_state_discarted);
		// The pending-to-send label is the text a row shows once the server asks for a new photo.
		String needed = main.getString(R.string.images_state_pending_to_send);

		// Key A is the message type, B the profile id and C the image id; the keys that follow
		// depend on the type. The stored string is "profile state, serial, model | image state,
		// server value, rejection".
		pushShown("Foto aceptada", "A", "0", "B", photoOk.getId(), "C", image(photoOk), "D", "01234", "E", "SN-77", "F", "12");
		// Type 0 is expected to mark both as PROCESSED, take the serial and model from E and F,
		// and keep D as the reading.
		assertEquals("PROCESSED SN-77 12 | PROCESSED 01234 null", stored(photoOk));
		assertTrue(texts(row(main, "Alta")).contains(processed));

		pushShown("Foto rechazada", "A", "1", "B", photoKo.getId(), "C", image(photoKo), "D", "Foto borrosa");
		// Type 1 is expected to send the profile back to NO_PHOTO and keep D as the image's
		// rejection text.
		assertEquals("NO_PHOTO null null | DISCARDED null Foto borrosa", stored(photoKo));
		assertTrue(texts(row(main, "Baja")).containsAll(List.of(discarded, "Foto borrosa")));

		pushShown("Lectura aceptada", "A", "2", "B", readOk.getId(), "C", image(readOk), "D", "00456");
		// Type 2 changes only the image, which is expected to become PROCESSED with D as its
		// value; the profile keeps S1 and 3 from store().
		assertEquals("PROCESSED S1 3 | PROCESSED 00456 null", stored(readOk));
		assertTrue(texts(row(main, "Cocina")).contains(processed));

		pushShown("Lectura rechazada", "A", "3", "B", readKo.getId(), "C", image(readKo), "D", "false", "E", "Contador tapado");
		// Type 3 with D set to "false" discards the image with E as the reason and leaves the
		// profile as it was.
		assertEquals("PROCESSED S1 3 | DISCARDED null Contador tapado", stored(readKo));
		assertTrue(texts(row(main, "Desvan")).containsAll(List.of(discarded, "Contador tapado")));

		pushShown("Repite la foto", "A", "3", "B", retake.getId(), "C", image(retake), "D", "true", "E", "Sin lectura");
		// The same type with D set to "true" also puts the profile into PENDING_TO_TAKE_IMAGE.
		assertEquals("PENDING_TO_TAKE_IMAGE S1 3 | DISCARDED null Sin lectura", stored(retake));
		assertTrue(texts(row(main, "Entrada")).contains(needed));

		pushShown("Nueva foto", "A", "4", "B", photoOk.getId());
		// Type 4 carries no image id and is expected to change only the profile's state; the image
		// keeps its earlier values.
		assertEquals("PENDING_TO_TAKE_IMAGE SN-77 12 | PROCESSED 01234 null", stored(photoOk));
		assertTrue(texts(row(main, "Alta")).contains(needed));
		row(main, "Alta").findViewById(R.id.ProfileBaseLayout).performClick();
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(HowToActivity.class.getName(), next.getComponent().getClassName());
		// A profile waiting for a new picture is expected to open the how-to screen of type 1
		// instead of its images.
		assertEquals(1, next.getIntExtra("how_to_type", -1));
	}

	@Test
	public void aReadingTakenThroughTheHowToIsUpdatedByItsPush() throws Exception {
		ActivityController<MainActivity> main = processedProfileList();
		opened.add(main);
		ListView list = main.get().findViewById(R.id.ProfilesListView);
		list.getChildAt(0).findViewById(R.id.ProfileTakePhoto).performClick();
		HowToActivity howTo = open(HowToActivity.class);
		main.pause();
		howTo.findViewById(R.id.HeaderNextLayout).performClick();
		// Holds the current list reference, so the wait below can see the list being replaced by a
		// reload.
		List<Profile> before = DataModel.getInstance().getProfiles();
		back(main.get(), howTo);
		main.resume();
		// back from the how-to, the list refreshes and reloads the profiles before the reading is taken
		await(() -> DataModel.getInstance().getProfiles() != before);
		ReadCounterActivity camera = open(ReadCounterActivity.class);
		camera.findViewById(R.id.TakeProfilePictureCaptureButton).performClick();
		ReadCounterDataActivity data = open(ReadCounterDataActivity.class);
		data.findViewById(R.id.ReadCounterDataSendButton).performClick();
		await(data::isFinishing);
		back(camera, data);
		back(main.get(), camera);
		// The reading is read back from the database, so the push below uses the image id the app
		// stored after uploading.
		Profile profile = DatabaseHandler.getInstance().getProfiles().get(0);
		Image sent = profile.getImages().get(0);
		assertEquals(Image.State.PENDING_TO_VALIDATE, sent.getState());

		pushShown("Lectura aceptada", "A", "2", "B", profile.getId(), "C", sent.getId(), "D", "03519");
		Image stored = DatabaseHandler.getInstance().getProfiles().get(0).getImages().get(0);
		// Type 2 is expected to find the uploaded reading by that id and mark it PROCESSED with
		// value 03519.
		assertEquals(Image.State.PROCESSED + " 03519", stored.getState() + " " + stored.getServerValue());
	}

	@Test
	public void aPhotoDiscardedByPushWhileItsImagesScreenIsOpenIsShownAndDeletedThere() throws Exception {
		Profile casa = store("Casa", Profile.State.PROCESSED, Image.State.PENDING_TO_VALIDATE);
		Profile garaje = store("Garaje", Profile.State.PROCESSED, Image.State.PENDING_TO_VALIDATE);
		MainActivity main = openProfileList().get();
		row(main, "Casa").findViewById(R.id.ProfileBaseLayout).performClick();
		// The images screen is built from the intent the row click started, with the main list
		// still alive underneath.
		ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, started(ImagesActivity.class)).setup().get();
		ListView list = images.findViewById(R.id.ImagesListView);
		// another profile's push reloads the data, then this photo's push discards it
		pushShown("Lectura aceptada", "A", "2", "B", garaje.getId(), "C", image(garaje), "D", "00456");
		pushShown("Lectura rechazada", "A", "3", "B", casa.getId(), "C", image(casa), "D", "false", "E", "Contador tapado");
		await(() -> AppStart.visibleTexts(list.getChildAt(0)).containsAll(List.of(images.getString(R.string.images_state_discarted), "Contador tapado")));

		// Deleting discarded readings asks for confirmation; toastAfter confirms and returns the
		// toast shown.
		images.onOptionsItemSelected(new RoboMenuItem(R.id.images_action_delete_discarded));
		assertEquals(images.getString(R.string.images_action_delete_exists), ScreensTest.toastAfter(ScreensTest::ok));
		await(() -> list.getChildCount() == 0);
		// The database row for Casa must have lost its image, not just the screen's list.
		assertEquals(0, DatabaseHandler.getInstance().getProfiles().stream().filter(p -> p.getId().equals(casa.getId())).findFirst().get().getImages().size());
	}

	@Test
	public void anAnsweredQuestionRefreshesRemoteHelp() throws Exception {
		// No image is needed; the profile only gives openProfileList a row to wait for.
		store("Casa", Profile.State.NO_PHOTO, null);
		ActivityController<MainActivity> main = openProfileList();
		shadowOf(main.get()).clickMenuItem(R.id.main_action_remote_help);
		ActivityController<RemoteHelpActivity> help = Robolectric.buildActivity(RemoteHelpActivity.class, AppStart.nextStarted(1000));
		// Stopping the list leaves the help screen as the only one in the foreground when the push
		// arrives.
		main.pause().stop();
		opened.add(help.setup());
		help.get().findViewById(R.id.HeaderNextLayout).performClick();
		// Running the main looper lets the question dialog open before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.DialogEntryEditText)).setText("Donde esta el contador?");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The help id is set once the question has reached the server, and the dialog closes after
		// that.
		await(() -> DataModel.getInstance().getRemoteHelpId() != null && !ask.isShowing());
		// The operator answers on the server.
		String asked = server(new HttpGet(), "Question/?hlp_id=" + DataModel.getInstance().getRemoteHelpId(), null);
		// server() puts the three-digit status and a space first, so substring(4) removes "200 "
		// and leaves the JSON array.
		String queId = new JSONArray(asked.substring(4)).getJSONObject(0).getString("que_id");
		assertTrue(server(new HttpPut(), "Question/" + queId, new JSONObject().put("que_answer", "Junto a la puerta")).startsWith("200 "));

		// Type 5 is expected to show its message as a toast and make the open help screen reload
		// its questions.
		push("message", "Tu consulta tiene respuesta", "A", "5");
		assertEquals("Tu consulta tiene respuesta", ShadowToast.getTextOfLatestToast());
		ListView questions = help.get().findViewById(R.id.QuestionsListView);
		await(() -> texts(questions).contains("Junto a la puerta"));
	}

	@Test
	public void inTheBackgroundAMessageIsANotificationAndSetsTheBadge() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		store("Casa", Profile.State.PROCESSED, Image.State.PROCESSED);
		store("Garaje", Profile.State.PENDING_TO_TAKE_IMAGE, Image.State.PROCESSED);
		ActivityController<MainActivity> main = openProfileList();
		// One of the two profiles waits for a picture, so the list is expected to set the badge to
		// 1.
		await(() -> badge() == 1);
		main.pause().stop();

		// With no screen in front, the message is expected to become a notification, and the Badge
		// key to set the count.
		push("message", "Lectura aceptada", "Badge", "3", "A", "2");
		List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("YLG", posted.get(0).getChannelId());
		assertEquals("Lectura aceptada", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, badge());
		// Sending the notification's content intent should open the profile list.
		posted.get(0).contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A Badge value of 0 is expected to clear the count.
		push("message", "Consulta respondida", "Badge", "0", "A", "5");
		assertEquals(0, badge());
	}

	/** A profile as the app keeps it once the server knows it, with one image when imageState is given. */
	private static Profile store(String name, Profile.State state, Image.State imageState) {
		Profile profile = new Profile();
		// nanoTime keeps ids unique across tests, because profiles and server records are matched
		// by id.
		profile.setId("push-" + System.nanoTime());
		profile.setName(name);
		profile.setCups("");
		// Fixed serial and model, which is why untouched profiles read "S1 3" in stored().
		profile.setSerial("S1");
		profile.setModel("3");
		profile.setState(state);
		profile.setDate(Calendar.getInstance());
		profile.setNotificationHour(Calendar.getInstance());
		profile.setPath(RuntimeEnvironment.getApplication().getFilesDir() + "/" + profile.getId());
		DataModel.getInstance().addProfile(profile);
		if (imageState != null) {
			Image image = new Image();
			image.setId(profile.getId() + "-i");
			image.setProfileId(profile.getId());
			image.setState(imageState);
			// The image shares the profile's path; no file is written there.
			image.setPath(profile.getPath());
			image.setDate(Calendar.getInstance());
			DataModel.getInstance().addImage(image);
			// DataModel stores the image, but this profile object only lists it after this add,
			// which image() and stored() rely on.
			profile.getImages().add(image);
		}
		return profile;
	}

	private static String image(Profile profile) {
		// Fails with an index error for a profile stored without an image.
		return profile.getImages().get(0).getId();
	}

	/** The profile and its image as the database holds them now. */
	private static String stored(Profile profile) {
		// Reads fresh objects from the database, so the result shows what the push handling wrote
		// and not the test's own objects.
		for (Profile p : DatabaseHandler.getInstance().getProfiles())
			if (p.getId().equals(profile.getId())) {
				Image i = p.getImages().get(0);
				// A field that was never set prints as "null", as in "PROCESSED 01234 null".
				return p.getState() + " " + p.getSerial() + " " + p.getModel() + " | " + i.getState() + " " + i.getServerValue() + " " + i.getRejection();
			}
		// Null when no stored profile has this id.
		return null;
	}

	/** Launches the app as the launcher does, up to the profile list with its rows drawn. */
	private ActivityController<MainActivity> openProfileList() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		// The splash screen decides where to go and starts the profile list; the list's controller
		// is built from the intent it started.
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppStart.nextStarted(5000)).setup();
		opened.add(main);
		// The wait ends only when the list exists and shows the first stored profile's name, so
		// its rows have been drawn.
		await(() -> main.get().findViewById(R.id.ProfilesListView) != null
				&& texts(main.get().findViewById(R.id.ProfilesListView)).contains(DataModel.getInstance().getProfiles().get(0).getName()));
		return main;
	}

	private static View row(Activity main, String name) {
		ListView list = main.findViewById(R.id.ProfilesListView);
		// Only the rows drawn as children are searched, which is why the test class asks for a
		// tall screen.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	private static List<String> texts(View view) {
		// Robolectric lays out no list rows until asked, so they are filled in before their texts
		// are read.
		if (view instanceof ListView)
			shadowOf((ListView) view).populateItems();
		return AppStart.visibleTexts(view);
	}

	/** FCM's part: a data message handed to the service on a thread of its own. */
	private void push(String... keysAndValues) throws InterruptedException {
		Bundle data = new Bundle();
		// Keys and values alternate, so an odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			data.putString(keysAndValues[i], keysAndValues[i + 1]);
		Thread delivery = new Thread(() -> fcm.onMessageReceived(new RemoteMessage(data)));
		delivery.start();
		// Joining waits until onMessageReceived has returned; the idle afterwards lets the work it
		// posted to the main thread run before any check.
		delivery.join();
		AppStart.idle(200);
	}

	private void pushShown(String message, String... keysAndValues) throws InterruptedException {
		// Adds the message key in front of the other pairs, so every foreground push carries the
		// text its dialog must show.
		String[] all = new String[keysAndValues.length + 2];
		all[0] = "message";
		all[1] = message;
		System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
		push(all);
		// A foreground push is expected to show its message in the app's dialog text view.
		assertEquals(message, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.DialogQuestionText)).getText().toString());
	}

	private static void awaitRegistration() throws InterruptedException {
		// getAllStackTraces lists only live threads, so a registration that has already finished
		// needs no wait; each live one gets up to 10 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof PushRegistrationThread)
				thread.join(10000);
	}

	/** The server's answer, "code body", to a request sent from the test (a JSON body when json is given). */
	private static String server(HttpRequestBase request, String path, JSONObject json) throws Exception {
		request.setURI(URI.create(DataModel.getInstance().getUrlEndpoint() + path));
		// The cast works only for requests with a body, such as HttpPut; a GET with JSON would
		// fail here.
		if (json != null)
			((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(json.toString().getBytes("UTF-8")));
		// The request goes through the app's own client factory, so it follows the same HTTPS path
		// and timeouts as the app.
		HttpResponse answer = SSLHttpClientFactory.getInstance().getNewSSLHttpClient().execute(request);
		return answer.getStatusLine().getStatusCode() + " " + EntityUtils.toString(answer.getEntity(), "UTF-8");
	}

	/** The count of the latest launcher badge broadcast, -1 when none was sent. */
	private static int badge() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Walks backwards so the newest badge broadcast wins.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
				return sent.get(i).getIntExtra("badge_count", -1);
		return -1;
	}
}
