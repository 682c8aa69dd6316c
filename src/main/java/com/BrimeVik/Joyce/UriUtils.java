/*
 * Classifies WebView links by scheme and rewrites them for display or dialling; every method is a
 * stateless operation on one string or Uri.
 */
package com.BrimeVik.Joyce;

import android.net.Uri;

/**
 * Tests and display forms of the links the WebView meets.
 */
public final class UriUtils {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	private UriUtils() {
	}

	/** Links of the andromo scheme open a screen of this app. */
	public static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A local URL is shown without the asset folder it lives in. */
	public static String formatForDisplay(String url) {
		if (url.startsWith(ASSET_PREFIX)) {
			return url.substring(ASSET_PREFIX.length());
		}
		return url;
	}

	/** The tel link as the dialer takes it: tel:number. */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		return Uri.fromParts("tel", number, null);
	}

	/** Files of the app itself (its assets and files) are local. */
	public static boolean isLocalUri(Uri uri) {
		// Only the scheme is checked, so every file: Uri counts as local, whatever its path.
		return "file".equals(uri.getScheme());
	}
}
