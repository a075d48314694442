/*
 * Runs operator mode end to end under Robolectric against the stub server. Each test starts
 * HermesActivity with the intent the operator's app would send, steps through the reader and data
 * screens by hand, and passes each screen's result back to the one below it. setUp resets the
 * static state DataModel keeps and points the shadow camera at a generated scene with known
 * digits. tearDown puts the camera's previous scene back. readMeter leaves its controllers and
 * intents in fields, so a test can feed results back up the chain after sending.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.selrenor.appocrcustomer.database.DatabaseHandler;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.sender.ConnectivityService;
import com.selrenor.appocrcustomer.sender.HermesBackgroundSender;
import com.selrenor.appocrcustomer.start.AppStart;
import com.selrenor.appocrcustomer.stubs.ShadowSceneCamera;
import com.selrenor.appocrcustomer.utils.Utils;
import com.selrenor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import static com.selrenor.appocrcustomer.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Operator (Hermes) mode, started as the operator's app starts HermesActivity. */
@RunWith(RobolectricTestRunner.class)
public class HermesTest {

	private Application app;
	/**
	 * The list screen's controller, kept so tests can pause, resume and read its window after the
	 * reading screens close.
	 */
	private ActivityController<HermesActivity> hermes;
	private HermesReadCounterActivity reader;
	/**
	 * readIntent and dataIntent are the intents the screens were started with; receiveResult needs
	 * the same intent to match a result to its request.
	 */
	private Intent readIntent;
	private Intent dataIntent;
	/**
	 * The camera scene that was set before the test, restored in tearDown so later test classes
	 * see their usual scene.
	 */
	private String defaultScene;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		AppStart.setUpDevice();
		app = RuntimeEnvironment.getApplication();
		// A new process: DataModel keeps its database connection and Hermes list in static fields across tests.
		DataModel.getInstance().closeDB();
		// Clearing the static list by reflection drops the readings an earlier test left in
		// memory, so this test starts from the database alone.
		Field cache = DataModel.class.getDeclaredField("hermesImages");
		cache.setAccessible(true);
		cache.set(null, null);
		defaultScene = System.getProperty(ShadowSceneCamera.SCENE);
		// A temporary PNG that the shadow camera serves as the view through the lens; the tests
		// expect its reading to come out as 04817.
		File scene = File.createTempFile("hermes-scene", ".png");
		scene.deleteOnExit();
		AppStart.makeScene(scene, "04817", "362", null);
		System.setProperty(ShadowSceneCamera.SCENE, scene.getPath());
	}

	@After
	public void tearDown() {
		System.setProperty(ShadowSceneCamera.SCENE, defaultScene);
	}

	@Test
	public void readingIsCorrectedSentAndFollowedUntilProcessed() {
		String cups = newCups("0021");
		HermesReadCounterDataActivity data = readMeter(cups, true);
		assertTrue(DataModel.getInstance().getHermesModeActive());
		assertEquals("04817", digits(data));

		// Tapping the value opens the digit wheel picker, which is built by hand because
		// Robolectric only records started activities.
		data.findViewById(R.id.editOCRValue).performClick();
		Intent wheel = next(Wheelpicker.class);
		Wheelpicker picker = Robolectric.buildActivity(Wheelpicker.class, wheel).setup().get();
		((WheelPicker) picker.findViewById(R.id.wheel_0)).setSelectedItemPosition(5);
		picker.findViewById(R.id.HeaderNextLayout).performClick();
		// Moving the first wheel to 5 turns 04817 into 54817. The picker's result is handed back
		// the way the system would return it.
		shadowOf(data).receiveResult(wheel, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("54817", digits(data));

		// After sending, the data screen closes with RESULT_OK. That result is passed to the
		// reader, which closes in turn, and the reader's result is passed to the list, which is
		// then resumed.
		data.findViewById(R.id.HermesReadCounterDataSendButton).performClick();
		await(data::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
		shadowOf(reader).receiveResult(dataIntent, Activity.RESULT_OK, null);
		assertTrue(reader.isFinishing());
		shadowOf(hermes.get()).receiveResult(readIntent, Activity.RESULT_OK, null);
		hermes.resume();

		HermesImage reading = DataModel.getInstance().getHermesImages().get(0);
		assertEquals(cups, reading.getCups());
		// The intent sent "X" followed by these eight characters, so the test expects the stored
		// meter id without that leading X.
		assertEquals(cups.substring(6, 14), reading.getMeterId());
		assertTrue(new File(reading.getPath()).isFile());
		// The reading first has to upload and reach the server's validation state before the list
		// can show it as pending.
		await(() -> reading.getState() == Image.State.PENDING_TO_VALIDATE);
		assertTrue(texts().contains(app.getString(R.string.images_state_pending_to_validate)));
		// the operator leaves the list and comes back: the states are refreshed
		hermes.pause().resume();
		await(() -> texts().contains(app.getString(R.string.images_state_processed)));
		assertEquals("54817", reading.getServerValue());
	}

	@Test
	public void missingCupsOrMeterIdShowsTheIntentError() {
		// Each pass removes one required extra from an otherwise valid intent, so each missing
		// field is tested on its own.
		for (String missing : new String[]{"cups", "meter_id"}) {
			Intent intent = operator(newCups("0021"));
			intent.removeExtra(missing);
			Robolectric.buildActivity(HermesActivity.class, intent).setup();
			await(() -> app.getString(R.string.hermes_intent_error).equals(ShadowToast.getTextOfLatestToast()));
			// A null here means the screen started no other activity after showing the error.
			assertNull(AppStart.nextStarted(0));
			// Clears the toast so that the next pass cannot match on the toast left by this one.
			ShadowToast.reset();
		}
	}

	@Test
	public void failedUploadStaysPendingAndIsSentWhenConnectivityReturns() {
		HermesReadCounterDataActivity data = readMeter(newCups("0021"), false);
		connectivity(false);
		// Counts the sender's change notifications; the state is checked only after at least two
		// have arrived.
		AtomicInteger changes = new AtomicInteger();
		HermesBackgroundSender.OnHermesDataChangeListener listener = changes::incrementAndGet;
		HermesBackgroundSender.getInstance().addListener(listener);
		// The real verifier is kept so it can be restored in the finally block even when an
		// assertion fails.
		HostnameVerifier online = HttpsURLConnection.getDefaultHostnameVerifier();
		// offline: the connection to the server fails (here its TLS check refuses it)
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> false);
		HermesImage reading;
		try {
			data.findViewById(R.id.HermesReadCounterDataSendButton).performClick();
			await(data::isFinishing);
			reading = DataModel.getInstance().getHermesImages().get(0);
			await(() -> changes.get() >= 2);
			assertEquals(Image.State.PENDING_TO_SEND, reading.getState());
		} finally {
			HttpsURLConnection.setDefaultHostnameVerifier(online);
			HermesBackgroundSender.getInstance().removeListener(listener);
		}
		connectivity(true);
		// Once ConnectivityService reports the network up again, the pending reading is expected
		// to upload and get an id from the server.
		await(() -> reading.getState() == Image.State.PENDING_TO_VALIDATE);
		assertNotNull(reading.getId());
	}

	@Test
	public void okOnTheSaveErrorClosesTheDataScreenAsFailed() throws IOException {
		// A seven-digit scene replaces the default one, so the value on the data screen shows
		// which scene was read.
		AppStart.makeScene(new File(System.getProperty(ShadowSceneCamera.SCENE)), "1048172", "362", null);
		HermesReadCounterDataActivity data = readMeter(newCups("0021"), false);
		assertEquals("1048172", digits(data));
		// the storage takes no picture: a file stands where the send folder goes
		File send = sendFolder();
		// delete succeeds only when the folder exists and is empty, so this also checks that no
		// picture has been written yet; an empty file then takes the folder's path.
		assertTrue(send.delete() && send.createNewFile());
		data.findViewById(R.id.HermesReadCounterDataSendButton).performClick();
		// The error dialog shows its text in the app's own layout, so the wait matches that text
		// view instead of the alert's message.
		String error = app.getString(R.string.dialog_processing_saving_error);
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.DialogQuestionText) != null
				&& error.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.DialogQuestionText)).getText().toString()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the error closes the data screen with RESULT_CANCELED and stores no reading.
		assertTrue(data.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(data).getResultCode());
		assertTrue(DataModel.getInstance().getHermesImages().isEmpty());
	}

	@Test
	public void listedReadingOpensItsPictureAndOldDecidedOnesAreRemoved() throws IOException {
		// a phone in Spain: the app dates readings in Madrid time
		TimeZone zone = TimeZone.getDefault();
		// Restored in the finally block, so the changed default zone cannot leak into later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			// setUp closed the database, so it is opened again before rows are written to it
			// directly.
			DataModel.getInstance().openDB();
			// Each reading's picture is a different colour, so the detail screen later shows which
			// file it opened.
			HermesImage oldProcessed = stored(3, Image.State.PROCESSED, Color.RED);
			HermesImage processedToday = stored(0, Image.State.PROCESSED, Color.YELLOW);
			HermesImage oldDiscarded = stored(3, Image.State.DISCARDED, Color.GREEN);
			HermesImage discardedToday = stored(0, Image.State.DISCARDED, Color.BLUE);
			HermesImage oldPending = stored(3, Image.State.PENDING_TO_VALIDATE, Color.CYAN);
			// Opening the list is what runs the cleanup; next() takes the reader screen the list
			// starts, so it does not show up in later checks.
			hermes = Robolectric.buildActivity(HermesActivity.class, operator(newCups("0021"))).setup();
			next(HermesReadCounterActivity.class);

			List<String> kept = new ArrayList<>();
			for (HermesImage image : DatabaseHandler.getInstance().getHermesImages())
				kept.add(image.getPath());
			// The expectation is that every processed reading is removed, a discarded one only
			// when it is old, and a pending one stays even when old. The rows left are today's
			// discarded reading and then the old pending one, in that order.
			assertEquals(List.of(discardedToday.getPath(), oldPending.getPath()), kept);
			for (HermesImage removed : new HermesImage[]{oldProcessed, processedToday, oldDiscarded})
				assertFalse(new File(removed.getPath()).exists());
			assertTrue(texts().contains(app.getString(R.string.images_state_discarted)));

			ListView list = hermes.get().findViewById(R.id.HermesImagesListView);
			// The first row is today's discarded reading, so its detail screen should show a blue
			// picture.
			list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			Activity detail = Robolectric.buildActivity(ImageDetailActivity.class, next(ImageDetailActivity.class)).setup().get();
			ImageView photo = detail.findViewById(R.id.ImageDetailPhoto);
			await(() -> photo.getDrawable() instanceof BitmapDrawable);
			// Pixel (1, 1) lies inside the single-colour 16 by 16 image, so its colour is the
			// colour the picture was stored with.
			assertEquals(Color.BLUE, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(1, 1));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The operator's app starts HermesActivity for a meter; the reader shoots it (by itself or on capture): the data screen. */
	private HermesReadCounterDataActivity readMeter(String cups, boolean auto) {
		// Builds and sets up the list screen, which starts the reader at once; next() returns the
		// intent it started.
		hermes = Robolectric.buildActivity(HermesActivity.class, operator(cups)).setup();
		readIntent = next(HermesReadCounterActivity.class);
		// Pausing the list matches what happens when the reader comes to the front.
		hermes.pause();
		reader = Robolectric.buildActivity(HermesReadCounterActivity.class, readIntent).setup().get();
		// Manual mode, so auto is false, shoots only when the capture button is pressed.
		if (!auto)
			reader.findViewById(R.id.TakeProfilePictureCaptureButton).performClick();
		// auto mode (the default) shoots on good preview frames; the camera stops its preview to shoot
		for (int frame = 0; auto && frame < 5 && ShadowSceneCamera.feedPreviewFrame(); frame++)
			AppStart.idle(100);
		// Whichever way the shot was taken, the reader is expected to have started the data
		// screen.
		dataIntent = next(HermesReadCounterDataActivity.class);
		return Robolectric.buildActivity(HermesReadCounterDataActivity.class, dataIntent).setup().get();
	}

	private Intent operator(String cups) {
		// For cups "ES0021..." the meter id extra is "X" followed by the eight characters at
		// positions 6 to 13. Brand and model travel under the extra names marca and modelo.
		return new Intent(app, HermesActivity.class).putExtra("cups", cups).putExtra("meter_id", "X" + cups.substring(6, 14))
				.putExtra("oper_id", "7").putExtra("oper_name", "Operario").putExtra("marca", "Elster").putExtra("modelo", "3");
	}

	private List<String> texts() {
		// Reads the texts shown in the list screen's whole window, so a state label anywhere on
		// screen counts.
		return AppStart.visibleTexts(hermes.get().getWindow().getDecorView());
	}

	/** The phone's network goes up or down: the system tells ConnectivityReceiver, which starts ConnectivityService. */
	private void connectivity(boolean connected) {
		// Wi-Fi info that is both in a detailed state and a plain state matching the wanted
		// connection.
		NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppStart.idle(0);
		// The receiver's only visible effect is starting ConnectivityService; the test checks it
		// was started and then runs it by hand, because Robolectric does not run started services.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ConnectivityService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(ConnectivityService.class, service).create().startCommand(0, 1);
		// The service's static flag has to match before the test goes on, so later steps see the
		// new network state.
		await(() -> ConnectivityService.isConnected() == connected);
	}

	private File sendFolder() {
		// The folder the test expects reading pictures to be stored in; okOnTheSaveError and
		// stored() both use it.
		return new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + app.getPackageName()
				+ DataModel.getInstance().getSendPath());
	}

	/** A Hermes reading kept by an earlier run: its picture (one colour) in the send folder and its row. */
	private HermesImage stored(int daysAgo, Image.State state, int color) throws IOException {
		HermesImage image = new HermesImage();
		image.setState(state);
		// Ids and file names differ by colour, and by state plus age, so the five readings never
		// collide.
		image.setId("I-kept-" + color);
		Calendar date = Utils.calendar();
		// Moving the date back by whole days makes a reading "old" for the cleanup check; 0 keeps
		// today's date.
		date.add(Calendar.DAY_OF_YEAR, -daysAgo);
		image.setDate(date);
		File picture = new File(sendFolder(), "stored" + state + daysAgo);
		// The send folder may not exist yet in a fresh run, so it is created before the file is
		// written.
		picture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(picture)) {
			// A lossless PNG, so the pixel colour read back in the detail screen equals the colour
			// written.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		image.setPath(picture.getPath());
		DatabaseHandler.getInstance().addHermesImage(image);
		return image;
	}
}
