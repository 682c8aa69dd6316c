package com.BrimeVik.Joyce;

import android.content.Context;

/**
 * Stand-in: the ad library's slot lookup. There are no ad slots; every screen gets slot 0.
 */
public final class AdSlots {

	private AdSlots() {
	}

	public static int getSlot(Context context) {
		return 0;
	}
}
