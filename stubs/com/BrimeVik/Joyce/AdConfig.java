package com.BrimeVik.Joyce;

/**
 * Stand-in: the ad configuration of the app's ad library, reduced to the placement the screens
 * name. No ad is configured.
 */
public final class AdConfig {

	private AdConfig() {
	}

	public enum Placement {
		CONTENT
	}
}
