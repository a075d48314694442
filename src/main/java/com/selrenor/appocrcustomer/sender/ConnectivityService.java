/*
 * Tracks whether the device has an active, connected network and tells registered listeners when
 * that changes. The receiver redirects broadcasts here through runIntentInService, and each intent
 * is handled on the IntentService worker thread. That thread re-queries ConnectivityManager and
 * compares the result with the cached static flag, notifying listeners with the new value only on
 * a change. initialize seeds the flag; before it is called, isConnected returns false.
 */
package com.selrenor.appocrcustomer.sender;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectivityService extends IntentService {

	public interface OnConnectivityChangeListener {
		public void onConnectivityChangeEvent(boolean connected);
	}

	private static boolean connected = false;

	/**
	 * The copy-on-write list lets listeners be added or removed while notifyListeners is
	 * iterating.
	 */
	private static CopyOnWriteArrayList<OnConnectivityChangeListener> eventListeners = new CopyOnWriteArrayList<OnConnectivityChangeListener>();

	private static ConnectivityManager connectivity;

	public ConnectivityService() {
		super(ConnectivityService.class.getName());
	}

	public static void addListener(OnConnectivityChangeListener listener) {
		eventListeners.add(listener);
	}

	public static void removeListener(OnConnectivityChangeListener listener) {
		eventListeners.remove(listener);
	}

	public static void initialize(Context context) {
        connected = getConnectedStatus(context);
	}

	public static boolean isConnected() {
		return connected;
	}

	static void runIntentInService(Context context, Intent intent) {
		// Retargets the broadcast intent to this service while keeping its action and extras.
		intent.setClassName(context, ConnectivityService.class.getName());
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			this.handleConnectivity(this.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleConnectivity(Context context) {
		final boolean connected = getConnectedStatus(context);
        // this.connected is the static field; the local variable of the same name holds the fresh
        // reading.
        if (this.connected != connected) {
            this.connected = connected;
            // on connectivity change
            this.notifyListeners();
        }
	}

	private void notifyListeners() {
		for(OnConnectivityChangeListener listener : eventListeners){
			listener.onConnectivityChangeEvent(connected);
		}
	}

	private static boolean getConnectedStatus(Context context){
		// ConnectivityManager is looked up once and then cached in a static field for later calls.
		if(connectivity == null)
			connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		if (connectivity != null) {
			NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
			// No active network counts as disconnected.
			if (activeNetworkInfo != null) {
				isConnected = activeNetworkInfo.isConnected();
			}
		}
		return isConnected;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}
}
