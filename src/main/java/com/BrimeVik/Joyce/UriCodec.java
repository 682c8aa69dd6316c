/*
 * Both methods return the Uri they are given, unchanged, so a link reaches the intent or the
 * browser exactly as it arrived.
 */
package com.BrimeVik.Joyce;

import android.net.Uri;

/**
 * Gives the Uri that the intent for a link is started with.
 */
public final class UriCodec {

	private UriCodec() {
	}

	/** The link's Uri as the target app takes it; the link is handed on as it is. */
	public static Uri transform(Uri uri, int mode) {
		return uri;
	}

	/** The Uri a browser opens for the link. */
	public static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
