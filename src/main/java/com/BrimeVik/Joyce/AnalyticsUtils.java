/*
 * Maps between the class names in the activity_000_classes string array and their positions, in
 * both directions. The array is read from the resources on every call.
 */
package com.BrimeVik.Joyce;

import android.content.Context;

/**
 * Looks screens up in R.array.activity_000_classes.
 */
public final class AnalyticsUtils {

	private AnalyticsUtils() {
	}

	/** The index of the class name in the screen list, or -1 when it is not there. */
	public static int getActivityIndex(Context context, String className) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			// With duplicate names the first index wins. A null className never matches, since
			// equals(null) is false.
			if (classes[i].equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/** The class name at that index of the screen list, or null when there is none. */
	public static String getActivityName(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return null;
		}
		return classes[index];
	}
}
