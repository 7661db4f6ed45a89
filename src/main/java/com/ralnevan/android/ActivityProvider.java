/*
 * A single process-wide holder for one Activity. Ralnevan.initialize stores it through the
 * package-private setter, and callers such as DialogManager read it back. Both getters return that
 * same reference, which is null until initialize has run.
 */
package com.ralnevan.android;

import android.app.Activity;

/**
 * Holds the activity that Ralnevan.initialize received.
 */
public final class ActivityProvider {
	private static final ActivityProvider instance = new ActivityProvider();
	private Activity activity = null;

	public static ActivityProvider getInstance() {
		return instance;
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getCurrentActivity() {
		return this.activity;
	}

	public Activity getActivity() {
		return getCurrentActivity();
	}
}
