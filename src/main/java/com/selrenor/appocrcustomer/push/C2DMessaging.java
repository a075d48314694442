/*
 * Keeps the push token in a private preferences file named after the package plus ".push".
 * getRegistrationId returns null until a token is stored. setRegistrationId writes with apply, so
 * later reads in the process see the token at once while the disk write finishes in the
 * background.
 */
package com.selrenor.appocrcustomer.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrenor.appocrcustomer.fcm.PushRegistrationThread;

/**
 * Keeps the push token in the app's preferences and sends it to the backend again on request.
 */
public class C2DMessaging {
	private static final String PREFERENCES = "push";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	public static void register(Context context) {
		// Returns at once; the thread does the sending, and PushTest waits for it by joining every
		// live PushRegistrationThread.
		new PushRegistrationThread(context).start();
	}

	public static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "." + PREFERENCES, Context.MODE_PRIVATE);
	}
}
