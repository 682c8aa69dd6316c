/*
 * Hosts a WebView screen that loads a bundled asset page, a restored state or a URL from a string
 * resource, and sends links whose scheme belongs to another app (dialer, SMS, mail, map, store,
 * video, app links) out through intents while ordinary pages stay in the view. WebClient decides
 * each navigation in handleUrlLoading and records the last URL it handled so an about:blank
 * navigation can replay it. ChromeClient answers location prompts, parking the WebView callback
 * and origin in activity fields until a dialog or onRequestPermissionsResult settles them. The
 * pageLoading flag links the page callbacks to onCreateOptionsMenu, so the refresh item shows
 * progress even when the menu is built mid-load.
 */
package com.BrimeVik.Joyce;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook66445 extends AndromoActivity {
	WebView webView;

	/**
	 * -1 means no slot assigned yet; onCreate asks AdSlots for one only while it is still -1.
	 */
	int adSlot = -1;
	private int navigationIndex = -1;
	/**
	 * When true, sms and smsto links skip their own branch and, like every other non-local URL not
	 * matched earlier, go to an outside browser instead of loading here.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be created after a load has already begun.
	 */
	private boolean pageLoading = false;
	/**
	 * Stays false in this class, so onCreate never turns geolocation on in the WebView and every
	 * location prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold the pending location prompt between the ChromeClient callback and the later answer;
	 * onRequestPermissionsResult resets both to null once it has replied.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	MenuItem refreshItem;

	// ********************************************************************************************

	private static AndromoActivity.FeatureChecker parentHelper = new AndromoActivity.FeatureChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static FeatureChecker, keyed by the "material" feature string.
		return parentHelper.isEnabled(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook66445_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	// ********************************************************************************************
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If onPageStarted ran before the menu existed, startRefreshAnimation had no item to
        // expand, so the loading state is shown here.
        if (pageLoading) {
        	startRefreshAnimation();
        }
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; it does nothing until
	 * onCreateOptionsMenu has set refreshItem.
	 */
	protected final void startRefreshAnimation() {
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// A refresh tap is consumed even when there is no WebView yet; other item ids fall
			// through to super.
			if (webView != null) webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private final class WebClient extends WebViewClient {
        /**
         * Last URL this client let load or handed to another app; the about:blank branch replays
         * it.
         */
        String lastUrl = "";
        private boolean launchIntentFromUri(final Uri uri, final String startingUrl) {
			// Recorded before trying, so a replay sees this URI even when no app could open it.
			this.lastUrl = uri.toString();
			try {
				// The call site passes the URI scheme as startingUrl. Any exception from building
				// or starting the intent ends in a toast and a false result.
				Intent intent = com.BrimeVik.Joyce.LinkLauncher.createIntent(uri, startingUrl);
				Facebook66445.this.startActivity(intent);
				return true;
			} catch (Exception e) {}
			
			// show error
			Toast.makeText(Facebook66445.this.getApplicationContext(),
					com.BrimeVik.Joyce.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
        }
        private boolean launchIntentWithAction(final String action, final Uri uri,
        		final int errorMessageId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Facebook66445.this.startActivity(intent);
				return true;
			} catch (Exception e) {}
			
			// show error
			if (errorMessageId != 0) {
				Toast.makeText(Facebook66445.this.getApplicationContext(),
						errorMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
        }
        /**
         * Returns true when the WebView must not load the URI itself, false to let it load. The
         * branches are tested in order, so app links and the fixed schemes are handled before the
         * externalHandling branch can send them to a browser.
         */
        private boolean handleUrlLoading(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			
			if (com.BrimeVik.Joyce.UriUtils.isAppLink(uri)) {
				if (!com.BrimeVik.Joyce.LinkLauncher.openAppLink(Facebook66445.this, uri)) {
					Toast.makeText(Facebook66445.this.getApplicationContext(),
						Facebook66445.this.getString(R.string.failed_to_open_url, com.BrimeVik.Joyce.UriUtils.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is first rewritten by UriUtils.toDialUri and opened with
				// ACTION_DIAL, which shows the number in the dialer rather than placing the call.
				launchIntentWithAction(Intent.ACTION_DIAL, UriCodec.transform(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!externalHandling &&
					("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentFromUri(UriCodec.transform(uri, 5432),
						scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, UriCodec.transform(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, UriCodec.transform(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, UriCodec.transform(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, UriCodec.transform(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandling) {
				// Declared outside the try so the failure path below can tell how far the hand-off
				// got.
				Uri targetUri = null;
				String targetUrl = null;
				try {
					// Local URIs keep loading in the view even in external mode.
					if (com.BrimeVik.Joyce.UriUtils.isLocalUri(uri)) {
						this.lastUrl = url;
						return false;
					}

					targetUri = UriCodec.toExternalUri(uri);
					targetUrl = targetUri.toString();
					try {
						com.BrimeVik.Joyce.LinkLauncher.openInBrowser(view.getContext(), targetUrl);
					} catch (ActivityNotFoundException anfe) {
						// no app found to open the URL
						Toast.makeText(Facebook66445.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = targetUrl;
					return true;
				} catch (Exception e) {
				}
				// Reached only when something in the try threw. A non-null targetUri means the
				// conversion succeeded, so that converted URL is named in the toast; otherwise the
				// original URI is named.
				if (com.BrimeVik.Joyce.UriUtils.isLocalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							com.BrimeVik.Joyce.UriUtils.formatForDisplay(com.BrimeVik.Joyce.UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					this.lastUrl = url;
				} else if (targetUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							com.BrimeVik.Joyce.UriUtils.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();
					this.lastUrl = targetUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							com.BrimeVik.Joyce.UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					this.lastUrl = url;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Repeat the previous URL: hand it to an external app again if its scheme is one we launch,
				// otherwise load it in the WebView.
				final Uri previousUri = Uri.parse(this.lastUrl);
				Uri targetUri = null;
				// If the last URL used a launched scheme it is routed again through
				// handleUrlLoading; the recursion cannot repeat because "about" is not one of
				// those schemes.
				if (previousUri != null) {
					String previousScheme = previousUri.getScheme();
					if ("andromo".equals(previousScheme)
							|| "tel".equals(previousScheme)
							|| "mailto".equals(previousScheme)
							|| "geo".equals(previousScheme)
							|| "market".equals(previousScheme)
							|| "vnd.youtube".equals(previousScheme)
							|| "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
						targetUri = previousUri;
					}
				}
				if (targetUri != null) {
					this.handleUrlLoading(view, targetUri);
					return true;
				}
				// Any other previous URL is loaded straight into the view instead of the blank
				// page.
				view.loadUrl(this.lastUrl);
				return true;
			}
			// Default case: remember the URL and let the WebView load it.
			this.lastUrl = url;
			return false;
        }

        /***************************** Load control **************************************/
        @TargetApi (Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ entry point; both overloads share handleUrlLoading.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed (returns true) so the view loads nothing, and
			// lastUrl takes that value.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			}
			return handleUrlLoading(view, Uri.parse(url));
        }
        
        /***************************** Network control **************************************/
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Facebook66445.this.pageLoading = true;
        	startRefreshAnimation();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	Facebook66445.this.pageLoading = false;
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	}
        	
            // Flushes cookies to storage after each page; relies on the instance created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
        }

        /***************** Load stage control (more detailed than onPageStarted and onPageFinished) ****************/
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
        		long estimatedSize, long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, e.g. an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	if (Facebook66445.this.geolocationEnabled) {
        		// The page is allowed only when both fine and coarse location are already granted;
        		// if either is missing, the answer is deferred.
        		if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook66445.this,
        				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        			|| android.support.v4.content.ContextCompat.checkSelfPermission(Facebook66445.this,
        				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        			// Stored because the reply comes later, from the dialog below or from
        			// onRequestPermissionsResult.
        			Facebook66445.this.geoCallback = callback;
        			Facebook66445.this.geoOrigin = origin;

        			if (android.support.v4.app.ActivityCompat.
        					shouldShowRequestPermissionRationale(Facebook66445.this, Manifest.permission.ACCESS_FINE_LOCATION)
        				|| android.support.v4.app.ActivityCompat.
        					shouldShowRequestPermissionRationale(Facebook66445.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        			    // Show our own UI to explain to the user why we need the location before actually requesting the permission
        				String message = getString(R.string.location_permission_request);
        				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
				        		case DialogInterface.BUTTON_NEGATIVE:
				        			// Choosing cancel denies the page without asking the system.
				        			Facebook66445.this.geoCallback.invoke(Facebook66445.this.geoOrigin, false, false);
									break;
				        		case DialogInterface.BUTTON_POSITIVE:
				        			android.support.v4.app.ActivityCompat.requestPermissions(
				        				Facebook66445.this, locationPermissions, 1);
									break;
				        		}								
							}
						};
						// Dismissing the dialog counts as a denial, so the page is not left
						// waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Facebook66445.this.geoCallback.invoke(Facebook66445.this.geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Facebook66445.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create().show();
        			} else {
        				// No explanation needed; request the permission
        				android.support.v4.app.ActivityCompat.requestPermissions(Facebook66445.this,
        					locationPermissions,
							1); // request code checked in onRequestPermissionsResult
        			}
        		} else {
        			// we've been granted the location permissions
        			callback.invoke(origin, true, false);
        		}
        	} else {
        		// With geolocation off, every origin is refused without a prompt.
        		callback.invoke(origin, false, false);
	        }
        }
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only code 1 with a pending prompt is answered here; anything else goes to super.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			// Granted only if the array is non-empty and every entry is granted; fine denied with
			// coarse granted gives false, and an empty array from an interrupted request also
			// gives false.
			boolean granted = (grantResults.length > 0);
			if (granted) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			this.geoCallback.invoke(this.geoOrigin, granted, false);
			// Cleared so a later result with code 1 cannot reach an already-answered callback.
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Both location permissions are requested together; onRequestPermissionsResult needs all
	 * results granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/********************************************************************************************
	 * Standard Activity callbacks and overrides
	 ********************************************************************************************/
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Keeps any slot already set so it is not fetched twice.
		if (adSlot == -1) adSlot = AdSlots.getSlot(this);
        
        setToolbarTitle(R.string.Facebook66445_activity_title);

        // The sync manager must exist before getInstance is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        
		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			// Skipped while geolocationEnabled is false, leaving the WebView default.
			webView.getSettings().setGeolocationEnabled(this.geolocationEnabled);
		}
        // WebClient is installed after ChromeClient; both must be set before the first loadUrl
        // below.
        webView.setWebViewClient(new WebClient());
        
        // JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        
		// Zoom without the on-screen zoom buttons
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
        
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        // Overview mode and wide viewport follow the same flag, so a page zoomable by hand also
        // opens fitted to the screen width.
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        
		webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from this app's package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        
        webView.getSettings().setDomStorageEnabled(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode and third-party cookies exist only from API 21, hence the version
			// check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        
        // Plugin support
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Plugin state is set only above API 7.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        
        // support "Content-disposition" attachments
        webView.setDownloadListener(new DownloadListener() {
			// Opens the download URL with a view intent typed by its MIME type; when no app
			// handles that type, the URL goes to the browser.
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(android.net.Uri.parse(url), mimeType);
				
				try {
					Facebook66445.this.startActivity(intent);
				} catch (final android.content.ActivityNotFoundException e) {
					// if there is no app installed to handle this type, open the link in a browser instead
					com.BrimeVik.Joyce.LinkLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		// Start page priority: the navigation extra, then saved state, then the URL from the
		// string resource.
		String startPage = "";
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
        	startPage = startIntent.getStringExtra("com.BrimeVik.Joyce.NAVIGATION_PAGE");
        }
		
        if (startPage != null && !startPage.equals("")) {
			final String initialUrl = "file:///android_asset/"
				+ "Facebook66445" + startPage;
			webView.loadUrl(initialUrl);
        } else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(this.getString(R.string.Facebook66445_webview_content));
		}

        // onDelayedAdLoad repeats this same call for the content placement.
        AdHelper.showAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
	}
    
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.showAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
	}
    
    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failing call is ignored, and nothing happens before webView is set.
     */
    private void invokeWebViewMethod(final String methodname) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodname);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
    
    @Override
    public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		// Pairs with restoreState in onCreate, which uses it only when no start page extra is
		// given.
		webView.saveState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
		invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    
	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
      super.onDestroy();
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }
    
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first walks the WebView's own history; only with no history left does the key reach
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
