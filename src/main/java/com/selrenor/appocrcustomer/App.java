/*
 * Sets up process-wide services once, when the application process starts. It turns on crash
 * reporting, then builds one analytics tracker that is kept in a static field, then initializes
 * the app's singletons one after another. The static helpers send screen and event hits through
 * that tracker, so they work only after onCreate has run; before that the field is null and the
 * call throws a NullPointerException.
 */
package com.selrenor.appocrcustomer;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.selrenor.appocrcustomer.asynctasks.HermesRefreshStatesInBackground;
import com.selrenor.appocrcustomer.asynctasks.RefreshRemoteHelpInBackground;
import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.database.DatabaseHandler;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.sender.ConnectivityService;
import com.selrenor.appocrcustomer.sender.HermesBackgroundSender;
import com.selrenor.appocrcustomer.ssl.SSLHttpClientFactory;
import com.selrenor.appocrcustomer.utils.ImageLoaderHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class App extends Application {
	private static Tracker tracker;
	
	public void onCreate() {
		super.onCreate();
		initSingletons();
	}

	protected void initSingletons() {
		Fabric.with(this, new Crashlytics());
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// Local hits are batched and dispatched every 1800 seconds, which is every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker("UA-XXXXXXXX-X");
		// Uncaught exceptions are left to Crashlytics. Automatic activity tracking is off, so a
		// screen is recorded only when an activity calls googleAnalyticsScreen.
		tracker.enableExceptionReporting(false);
		tracker.enableAdvertisingIdCollection(false);
		tracker.enableAutoActivityTracking(false);
		
		// The first five initializers receive the Application context; the last four take no
		// arguments.
		DatabaseHandler.initialize(this);
		DataModel.initialize(this);
		ImageLoaderHelper.initialize(this);
		ConnectivityService.initialize(this);
		SSLHttpClientFactory.initialize(this);
		RefreshStatesInBackground.initialize();
		RefreshRemoteHelpInBackground.initialize();
		HermesBackgroundSender.initialize();
		HermesRefreshStatesInBackground.initialize();
	}
	
	public static void googleAnalyticsScreen(String name) {
		tracker.setScreenName(name);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public static void googleAnalyticsEvent(String category, String action, String label, long value) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}
	
}
