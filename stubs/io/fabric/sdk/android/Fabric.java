// Stand-in for the Fabric SDK entry point (not served by Maven Central): starting the kits is a
// no-op, since the Crashlytics stand-in needs no set-up.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

	public static void with(Context context, Crashlytics... kits) {
	}
}
