/*
 * Lazily created singleton that relays "remote question changed" events. Listeners live in a
 * static list shared by every instance, so initialize(), which only replaces the instance, keeps
 * them registered. notifyListeners calls each listener in the order it was added.
 */
package com.selrenor.appocrcustomer.asynctasks;

import java.util.ArrayList;

public class RefreshRemoteHelpInBackground {

	private static RefreshRemoteHelpInBackground instance = null;
	/**
	 * Duplicates are allowed, so a listener added twice is called twice. A listener that adds or
	 * removes during notifyListeners changes the list mid-iteration, and the ArrayList iterator
	 * throws ConcurrentModificationException.
	 */
	private static ArrayList<OnRemoteQuestionChangeListener> eventListeners = new ArrayList<OnRemoteQuestionChangeListener>();	

	protected RefreshRemoteHelpInBackground() {
	}

	public static void initialize() {
		instance = null;
		getInstance();
	}

	public static RefreshRemoteHelpInBackground getInstance() {
		if (instance == null)
			instance = new RefreshRemoteHelpInBackground();
		return instance;
	}

	public interface OnRemoteQuestionChangeListener {
		public abstract void onRemoteQuestionChangeEvent();
	}

	public void addListener(OnRemoteQuestionChangeListener listener) {
		eventListeners.add(listener);
	}

	public void removeListener(OnRemoteQuestionChangeListener listener) {
		// Removes only the first equal entry.
		eventListeners.remove(listener);
	}
	
	public static void notifyListeners(){
		for(OnRemoteQuestionChangeListener eventListener: eventListeners){
		  eventListener.onRemoteQuestionChangeEvent();
		}
	}
}
