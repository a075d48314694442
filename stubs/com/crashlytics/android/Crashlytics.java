// Stand-in for the Crashlytics crash-reporting kit (not served by Maven Central): writes the
// reported exceptions to the Android log instead of a crash-reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "Non-fatal exception", throwable);
	}
}
