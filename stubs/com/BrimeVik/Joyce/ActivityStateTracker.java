package com.BrimeVik.Joyce;

import android.app.Activity;

/**
 * Stand-in: the analytics session tracker. It records nothing and sends nothing.
 */
public final class ActivityStateTracker {

	private ActivityStateTracker() {
	}

	public static void onActivityStopped(Activity activity) {
	}
}
