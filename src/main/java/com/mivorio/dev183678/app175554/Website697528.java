/*
 * Runs a WebView screen that loads either a packaged asset page named by an intent extra or a
 * start URL from resources, and decides for each navigation whether the WebView loads it or
 * another app receives it. onCreate configures the WebView and attaches ChromeClient, which
 * handles storage quota and geolocation prompts, and PageClient, which routes URLs. PageClient
 * keeps the last handled address in lastUrl so that a later about:blank navigation can replay it.
 * The loading flag, set by page callbacks, and refreshItem, set when the menu is built, drive the
 * refresh spinner whichever of the two comes first. A geolocation prompt waiting for permission is
 * parked in geoCallback and geoOrigin until onRequestPermissionsResult answers it under request
 * code 1.
 */
package com.mivorio.dev183678.app175554;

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
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website697528 extends MivorioActivity
{
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the theme as not yet resolved; onCreate looks the theme up only while the value is
	 * still -1.
	 */
	int themeIndex = -1;
	private int pendingState = -1;
	/**
	 * When true, handleUrl sends any URL not caught by an earlier scheme branch to an outside
	 * browser unless UrlChecks reports it as internal. This includes sms and smsto, which skip the
	 * messaging-intent branch in this mode.
	 */
	private boolean useExternalHandler = false;
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every page
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag feeds four settings in onCreate: built-in zoom, zoom support, overview mode and
	 * wide viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold a pending prompt between ChromeClient and
	 * onRequestPermissionsResult, which answers only when both are non-null and then clears them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String locationPermissions[] = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A null
	 * webView, a missing or inaccessible method, or an exception thrown inside it all end silently
	 * with nothing done.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			 try {
				 java.lang.reflect.Method method = WebView.class.getMethod(name);
				 method.invoke(webView);
			 } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				 }
			}
		}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is captured for the spinner calls; a page may already be loading before the
		// menu exists, so the loading flag restarts the spinner here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.startRefreshSpinner(refreshItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the refresh item is handled here; any other item goes to the base class.
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		if (webView != null)
			webView.reload();
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's history, and the base class receives the key only when
		// there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume; onPageFinished also forces a
		// sync after each page.
		android.webkit.CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView writes its history into the same bundle that onCreate later passes to
		// restoreState, which happens only when no asset page is requested.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Other request codes, and results arriving with no pending prompt, go to the base class.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean didGrant = true;
			// An empty result array, as from an interrupted request, counts as a denial; otherwise
			// every entry must be granted, so {GRANTED, DENIED} gives false.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						didGrant = false;
						break;
					}
				}
			}
			else {
				didGrant = false;
			}

			// The final false asks WebView not to retain the answer, so this origin is asked again
			// next time.
			geoCallback.invoke(geoOrigin, didGrant, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
											String databaseIdentifier,
											long quota,
											long estimatedDatabaseSize,
											long totalQuota,
											WebStorage.QuotaUpdater quotaUpdater)
		{
			// The new quota is twice the estimated size, so an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize*2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// Checks run in order: feature off means deny, both permissions held means allow,
			// otherwise the user is asked.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website697528.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Website697528.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			Website697528.this.geoCallback = callback;
			Website697528.this.geoOrigin = origin;

			// With no rationale needed for either permission, the system request opens directly.
			// Otherwise an explanatory dialog comes first: OK makes the request, while Cancel or
			// dismissing the dialog denies the prompt.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website697528.this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(Website697528.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Website697528.this, locationPermissions, 1);
			}
			else {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website697528.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website697528.this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
				android.support.v7.app.AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	private final class PageClient extends WebViewClient
	{
		/**
		 * Most branches of handleUrl update this value so that an about:blank navigation can
		 * replay the last address.
		 */
		String lastUrl = "";

		/**
		 * Records the URI and starts the messaging intent built by IntentUtils; any exception
		 * shows a toast and returns false, though handleUrl consumes the URL either way.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createMessagingIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL is consumed and the WebView must not load it, and false to let
		 * the WebView load it. App links are checked first, then fixed schemes in order, then
		 * external-handler mode, then the in-WebView rules.
		 */
		private boolean handleUrl(WebView wv, Uri uri)
		{
			String scheme = uri.getScheme();
			final String uriString = uri.toString();

			if (UrlChecks.isAppLink(uri)) {
				boolean success = IntentUtils.openAppLink(Website697528.this, uri);
				if (!success) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

				}

				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UrlChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useExternalHandler) {
				String browserUrl = null;
				Uri browserUri = null;
				try {
					// Internal URLs stay in the WebView even in external-handler mode.
					if (UrlChecks.isInternalUrl(uri)) {
						lastUrl = uriString;
						return false;
					}

					browserUri = UriConverter.toExternalUri(uri);
					browserUrl = browserUri.toString();
					try {
						IntentUtils.openInBrowser(wv.getContext(), browserUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = browserUrl;
					return true;
				}
				catch (Exception e)
				{
					// The failure toast shows the original address for an internal URL, the
					// converted browser address if conversion succeeded, and the original address
					// otherwise; in all three cases the URL is consumed.
					if (UrlChecks.isInternalUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					}
					if (browserUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
						lastUrl = browserUrl;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				}
			}
			else {
				// The WebView loads this asset address itself, and lastUrl is left unchanged.
				if ("file:///android_asset/webkit/".equals(uriString)) {
					return false;
				}
				// about:blank is never shown. If lastUrl's scheme is one that handleUrl sends to
				// other apps, it is dispatched again; otherwise the WebView reloads lastUrl, so
				// after an http page about:blank brings that page back.
				if ("about:blank".equalsIgnoreCase(uriString)) {
					Uri validUri = Uri.parse(lastUrl);
					boolean isSupportedScheme = false;
					if (validUri != null) {
						String validScheme = validUri.getScheme();
						// This list mirrors the schemes handleUrl sends to other apps, plus
						// "mivorio".
						isSupportedScheme = "mivorio".equals(validScheme)
								|| "tel".equals(validScheme)
								|| "mailto".equals(validScheme)
								|| "geo".equals(validScheme)
								|| "market".equals(validScheme)
								|| "vnd.youtube".equals(validScheme)
								|| "sms".equals(validScheme)
								|| "smsto".equals(validScheme);
					}
					if (isSupportedScheme) {
						handleUrl(wv, validUri);
					}
					else {
						wv.loadUrl(lastUrl);
					}
					return true;
				}
				else {
					lastUrl = uriString;
					return false;
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request)
		{
			// This overload is used from API 24 and hands the request's URL to the same routing.
			return handleUrl(wv, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, String url)
		{
			// A null or empty URL is consumed and stored in lastUrl without loading anything.
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				return handleUrl(wv, uri);
			}
			else
			{
				lastUrl = url;
				return true;
			}

		}

		@Override
		public void onPageFinished(WebView wv, String url)
		{
			// Clearing the flag keeps a menu built later from restarting the spinner.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.stopRefreshSpinner(refreshItem);
			android.webkit.CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView wv, String url, Bitmap favicon)
		{
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource(WebView wv, String url)
		{
		}

		@Override
		public void onReceivedError(WebView wv, int code, String desc, String loc)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Sets lastUrl to the intent data before launching, so an about:blank replay targets it.
		 * An errorStringId of 0 suppresses the failure toast, and any exception returns false.
		 */
		private boolean launchIntent(String action, Uri data, int errorStringId)
		{
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0)
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
 		// The layout must contain webView1, which onCreate looks up and uses without a null check.
 		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website697528_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static boolean staysInAssetFolder(String page)
	{
		// Backslashes become slashes before parsing, so both separators are split into segments.
		// Any segment equal to ".." after trimming rejects the page: "/a/../b.html" has a ".."
		// segment and returns false.
		Uri uri = Uri.parse("file:///android_asset/Website697528" + page.replace('\\', '/'));
		for (String segment : uri.getPathSegments()) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call the base class.
		super.onCreate(savedInstanceState);

		// Initialize.
		if (themeIndex == -1)
			themeIndex = AppHelper.getThemeId(this);

		setToolbarTitle(R.string.Website697528_activity_title);

		// Initialize the cookie manager.
		android.webkit.CookieSyncManager.createInstance(this);

		// Initialize the webView.
		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Geolocation is switched on in settings only with the flag; ChromeClient still denies
		// prompts while it is false.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets secure pages load some insecure subresources, and
			// third-party cookies are accepted. Both calls exist only from Lollipop on.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Each download is offered to another app as a view of the URL with its MIME type; with no
		// such app, the URL opens in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse(url);
				intent.setDataAndType(data, mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// Use a browser if the download could not be served.
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// Get data.
		String navigationPage = "";
		// A valid page extra takes precedence over saved state, so state is restored only when the
		// extra is missing, empty or leaves the asset folder.
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev183678.app175554.NAVIGATION_PAGE");
		}

		// Load the local page if one is set.
		if (navigationPage != null && !navigationPage.equals("") && staysInAssetFolder(navigationPage)) {
			String pageUrl = "file:///android_asset/Website697528" + navigationPage;
			this.webView.loadUrl(pageUrl);
		}
		else {
			// Restore page state if provided.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				// Without an asset page or saved state, the start URL comes from a string
				// resource.
				String url = getString(R.string.Website697528_webview_content);
				this.webView.loadUrl(url);
			}
		}
	}

}
