/*
 * Tests the Facebook66445 WebView screen under Robolectric: which page it loads, how its
 * WebViewClient routes tapped links out to other apps, refresh progress, back navigation,
 * downloads and geolocation prompts. start() builds and shows the activity and idles the main
 * looper so the first load has happened. route() feeds a URL to the client's
 * shouldOverrideUrlLoading, asserts whether it was handled, and returns the activity the screen
 * launched, if any. Tests read the screen's webView and refreshItem fields directly and set a
 * private geolocation flag by reflection.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FacebookScreenTest {

	private static Facebook66445 start(Intent intent) {
		// setup() runs create, start and resume; visible() attaches the window so view and menu
		// state behave as on screen.
		Facebook66445 activity = Robolectric.buildActivity(Facebook66445.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Facebook66445 start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), Facebook66445.class));
	}

	/**
	 * The assertion message is the URL, so a failure names the link. getNextStartedActivity
	 * consumes the recorded start and returns null when nothing was launched.
	 */
	private static Intent route(Facebook66445 activity, String url, boolean expectHandled) {
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		assertEquals(url, expectHandled, client.shouldOverrideUrlLoading(activity.webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pageOpensFromStringOrNavigationPage() {
		Facebook66445 activity = start();
		// With no extra the screen loads the content string resource exactly as written.
		assertEquals(activity.getString(R.string.Facebook66445_webview_content),
				shadowOf(activity.webView).getLastLoadedUrl());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook66445.class);
		intent.putExtra("com.BrimeVik.Joyce.NAVIGATION_PAGE", "/about.html");
		// The NAVIGATION_PAGE path is appended to the asset folder named after the screen.
		assertEquals("file:///android_asset/Facebook66445/about.html",
				shadowOf(start(intent).webView).getLastLoadedUrl());
	}

	@Test
	public void linksLeaveTheWebViewAsRouted() {
		Facebook66445 activity = start();

		Intent dial = route(activity, "tel:5551234", true);
		// tel links open the dialer with ACTION_DIAL, smsto links use ACTION_SENDTO, and the rest
		// use ACTION_VIEW; each keeps the URL unchanged as its data.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());

		Intent sms = route(activity, "smsto:5551234", true);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:5551234"), sms.getData());

		for (String url : new String[] { "mailto:a@example.com", "geo:1.5,2.5", "market://details?id=x", "vnd.youtube:abc" }) {
			Intent view = route(activity, url, true);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(url), view.getData());
		}

		// about:blank hands the last launched link out again.
		Intent replay = route(activity, "about:blank", true);
		// The replay matches the last link launched in the loop.
		assertEquals(Uri.parse("vnd.youtube:abc"), replay.getData());

		Intent app = route(activity, "andromo://Facebook66445/about.html", true);
		// The app's own scheme maps its host to a screen class and its path to the NAVIGATION_PAGE
		// extra.
		assertEquals(Facebook66445.class.getName(), app.getComponent().getClassName());
		assertEquals("/about.html", app.getStringExtra("com.BrimeVik.Joyce.NAVIGATION_PAGE"));

		// An ordinary web link is not handled (false) and launches nothing.
		assertNull(route(activity, "https://example.com/page", false));
		// Replaying an ordinary page loads it in the WebView.
		assertNull(route(activity, "about:blank", true));
		// The replayed ordinary page is loaded in the WebView itself.
		assertEquals("https://example.com/page", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void failedLinksShowTheirToast() {
		Facebook66445 activity = start();
		// With checkActivities on, starting an unresolvable intent throws
		// ActivityNotFoundException, so the screen's failure toasts run: no mail client is
		// registered, and no screen is named NoSuchScreen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		route(activity, "mailto:a@example.com", true);
		assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());

		route(activity, "andromo://NoSuchScreen", true);
		assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsAndShowsProgressWhileLoading() {
		Facebook66445 activity = start();
		ShadowWebView webView = shadowOf(activity.webView);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The refresh menu item reloads the WebView exactly once.
		assertEquals(1, webView.getReloadInvocations());

		webView.getWebViewClient().onPageStarted(activity.webView, "https://example.com/", null);
		// The refresh item's action view is expanded while a page loads and collapsed when it
		// finishes.
		assertTrue(activity.refreshItem.isActionViewExpanded());
		webView.getWebViewClient().onPageFinished(activity.webView, "https://example.com/");
		assertFalse(activity.refreshItem.isActionViewExpanded());
	}

	@Test
	public void backWalksHistoryBeforeLeaving() {
		Facebook66445 activity = start();
		ShadowWebView webView = shadowOf(activity.webView);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		webView.setCanGoBack(true);
		// Back is consumed and walks history while the WebView can go back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, webView.getGoBackInvocations());

		webView.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// With no history left goBack is not called again, so the count stays at 1.
		assertEquals(1, webView.getGoBackInvocations());
	}

	@Test
	public void downloadFallsBackToBrowserWithoutAppForType() {
		Facebook66445 activity = start();
		Application app = RuntimeEnvironment.getApplication();
		String url = "https://example.com/file.pdf";
		// A browser takes the link but no app takes the PDF type.
		ComponentName browser = new ComponentName("browser", "browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		// Only the browser resolves, so a view intent typed as PDF fails to start.
		shadowOf(app).checkActivities(true);

		// Arguments: URL, user agent, empty content disposition, MIME type, length 10.
		shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse(url), started.getData());
		// Exactly one start is recorded, carrying the bare URL with no type: the fallback to the
		// browser.
		assertNull(started.getType());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void geolocationRefusedWhileOff() {
		Facebook66445 activity = start();
		final List<Object> answers = new ArrayList<>();
		shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				(origin, allow, retain) -> { answers.add(origin); answers.add(allow); });
		assertEquals("https://example.com", answers.get(0));
		// With geolocation off the page is answered at once with its origin and a refusal.
		assertEquals(false, answers.get(1));
	}

	@Test
	public void geolocationWhenOnAsksForPermissionAndAnswersThePage() throws Exception {
		Facebook66445 activity = start();
		Field enabled = Facebook66445.class.getDeclaredField("geolocationEnabled");
		enabled.setAccessible(true);
		// Nothing shown turns the flag on, so it is set by reflection.
		enabled.setBoolean(activity, true);
		final List<Object> answers = new ArrayList<>();
		shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				(origin, allow, retain) -> answers.add(allow));

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// The page gets no answer until the permission result arrives.
		assertTrue(answers.isEmpty());

		activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		// The answer comes from onRequestPermissionsResult for request code 1; with these results
		// the page gets false.
		assertEquals(false, answers.get(0));
	}
}
