package com.BrimeVik.Joyce;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the app's ad library is not part of this build. showAds shows no ad and sends
 * nothing; the ad layout stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void showAds(Activity activity, LinearLayout adLayout, AdConfig.Placement placement, boolean delayed) {
	}
}
