/*
 * Builds and starts intents for links: SENDTO for sms links, VIEW for other links and for browser
 * URLs, and explicit intents for in-app screen links.
 */
package com.BrimeVik.Joyce;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that links leave the WebView for.
 */
public final class LinkLauncher {

	private LinkLauncher() {
	}

	/**
	 * The intent for a link of the given scheme: sms and smsto links compose a message, others
	 * are viewed.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		// Exact match: an 'SMS' scheme falls through to VIEW.
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens the screen of this app that an app link names: andromo://ClassName[/page], where the
	 * page, if any, is handed on as the NAVIGATION_PAGE extra. Returns false when no such screen
	 * exists.
	 */
	public static boolean openAppLink(Context context, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || screen.length() == 0) {
			return false;
		}
		Intent intent = new Intent();
		// The host names a class in the app's package: a host MainScreen with path /news targets
		// <package>.MainScreen and passes page /news.
		intent.setClassName(context, context.getPackageName() + "." + screen);
		String page = uri.getPath();
		// A bare '/' path counts as no page.
		if (page != null && page.length() > 0 && !page.equals("/")) {
			intent.putExtra("com.BrimeVik.Joyce.NAVIGATION_PAGE", page);
		}
		// Checked first, so an unknown screen returns false rather than startActivity throwing.
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/** Throws ActivityNotFoundException when no browser takes the URL. */
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
