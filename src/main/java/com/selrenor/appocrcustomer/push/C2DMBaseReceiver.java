package com.selrenor.appocrcustomer.push;

/**
 * Holds the listener type for screens that take push events.
 */
public abstract class C2DMBaseReceiver {

	public interface OnNewPushListener {
		void OnNewPushEvent(PushMessage push);
	}
}
