/*
 * Forwards every received broadcast to ConnectivityService, which re-reads the network state on
 * its worker thread.
 */
package com.selrenor.appocrcustomer.sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Context.startService
		ConnectivityService.runIntentInService(context, intent);
	}
}
