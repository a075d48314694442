/*
 * Broadcast receiver whose onReceive body is empty, so each delivered broadcast is ignored.
 */
package com.selrenor.appocrcustomer.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyC2dmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
