/*
 * Shows a WebView screen that loads one of three things: a bundled asset page named in the
 * launching intent, a restored session, or a default URL from resources. It also routes link
 * clicks that use non-web schemes to other apps. onCreate sets up the WebView and installs two
 * inner clients: the chrome client grants database quota and handles geolocation prompts through
 * Android runtime permissions, and the view client's handleUrl decides which navigations stay in
 * the WebView. The pending geolocation callback and origin are shared by the chrome client, the
 * rationale dialog and onRequestPermissionsResult, which settles them for request code 1. Page
 * start and finish toggle pageLoading and the toolbar refresh spinner, and lifecycle methods
 * pause, resume and save the WebView alongside cookie syncing.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook67626 extends MivorioActivity {
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" target.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means the theme has not been resolved yet, so onCreate looks it up only on the first
     * pass.
     */
    int themeIndex = -1;
	/**
	 * Order matters: the prompt handler checks index 0 and index 1 separately, and the whole array
	 * is requested under request code 1.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private int pendingCode = -1;
    /**
     * While false, sms and smsto links go through openExternalUri. When true, they fall through to
     * the external-handler branch of handleUrl, which sends every non-internal URL outside the
     * app.
     */
    private boolean useExternalHandler = false;
    /**
     * Set and cleared by the view client, so a menu built in the middle of a load can still start
     * the spinner.
     */
    private boolean pageLoading = false;
	/**
	 * While false, the WebView geolocation setting stays off and every geolocation prompt is
	 * denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
	 * together.
	 */
	private boolean zoomSupported = true;
	/**
	 * Holds a value only while a permission request or rationale dialog is open;
	 * onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name; failures are ignored.
	private void invokeWebViewMethod(String methodName) {
		// The method is looked up by name at run time, so on a platform where it is missing the
		// lookup throws and the call is skipped.
		if(this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}
	}

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item; that method catches up
     * by checking pageLoading.
     */
    protected final void startRefreshSpinner() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.startRefreshSpinner(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Facebook67626_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an already resolved theme index instead of looking it up again.
        if(this.themeIndex == -1) {
            this.themeIndex = AppHelper.getThemeId(this);
        }

        this.setToolbarTitle(R.string.Facebook67626_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which fail if no instance was created.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Facebook67626.AppWebChromeClient());
		// Only an enabled flag turns geolocation on; the chrome client checks the same flag before
		// granting anything.
		if(this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

        this.webView.setWebViewClient(new Facebook67626.AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The path comes from the package name: a package named p stores its databases under
		// /data/data/p/databases/.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// These calls exist only from API 21. Compatibility mode lets https pages
		// load some http content.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(this.webView, true);
		}

        // Plugin state is set only on versions newer than ECLAIR_MR1.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		this.webView.getSettings().setBuiltInZoomControls(this.zoomSupported);
		// Pinch zoom follows zoomSupported, but the on-screen zoom buttons are always hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomSupported);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomSupported);
		this.webView.getSettings().setUseWideViewPort(this.zoomSupported);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Passes the download URL and its MIME type to any app that can view them; if none
                // exists, the URL opens in a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Facebook67626.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Facebook67626.this.webView.getContext(), url);
                }

            }
        });
        // The extra is appended to the asset prefix with no separator added, so it has to carry
        // its own leading slash.
        String page = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            page = intent.getStringExtra("com.mivorio.dev183678.app175554.NAVIGATION_PAGE");
        }

        // Priority is a non-empty extra first, then saved state, then the default URL, so a launch
        // that carries an extra drops any restored history.
        if(page != null && !page.equals("")) {
            page = "file:///android_asset/Facebook67626" + page;
            this.webView.loadUrl(page);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Facebook67626_webview_content));
        }

        this.findViewById(R.id.contentAdLayout);
        // Loads the content ad during creation; onDelayedAdLoad repeats the same steps later.
        int adMode = AdManager.adMode;
        AdManager.loadContentAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so the view client can start and stop the spinner on this item.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            this.startRefreshSpinner();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        int adMode = AdManager.adMode;
        AdManager.loadContentAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK walks WebView history first and leaves the activity only when there is
        // none.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; everything else goes to the superclass.
        if(item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if(this.webView != null) {
                this.webView.reload();
            }

            return true;
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		this.invokeWebViewMethod("onPause");
		// Stops cookie syncing while paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1 when a geolocation prompt is still pending; every other
		// result goes to the superclass.
		if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
			boolean granted = true;
			// An empty result array counts as denial, and one denied entry denies the whole
			// request. For example, [GRANTED, DENIED] gives false.
			if(grantResults.length > 0) {
				int count = grantResults.length;

				for(int index = 0; index < count; ++index) {
					if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}

			// The last argument false tells WebView not to remember the decision. Clearing both
			// fields afterwards sends later code 1 results to the superclass.
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this saved history only when the intent
		// carries no page extra.
		this.webView.saveState(outState);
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
	protected void setContentView() {
		// The layout set here must provide the webView1 and contentAdLayout views that onCreate
		// looks up.
		this.setContentView(R.layout.webview_main);
	}

    private final class AppWebChromeClient extends WebChromeClient {
        private AppWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation disabled, control goes to the else branch, which denies the origin
			// without remembering the choice.
			if(Facebook67626.this.geolocationEnabled) {
				// Both fine and coarse location must already be granted
				// before the origin is allowed without asking.
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67626.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67626.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking, so the dialog listeners or onRequestPermissionsResult
					// can answer the WebView later.
					Facebook67626.this.pendingGeoCallback = callback;
					Facebook67626.this.pendingGeoOrigin = origin;
					// When neither permission needs a rationale, the system request goes out
					// directly; otherwise a dialog explains first.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Facebook67626.this, locationPermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook67626.this, locationPermissions[1])) {
						ActivityCompat.requestPermissions(Facebook67626.this, locationPermissions, 1);
					} else {
						String message = Facebook67626.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
									// The negative button denies the origin. The
									// positive button repeats the system request.
									case DialogInterface.BUTTON_NEGATIVE:
										Facebook67626.this.pendingGeoCallback.invoke(Facebook67626.this.pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook67626.this, Facebook67626.locationPermissions, 1);
								}

							}
						};
						// Dismissing the dialog by back or outside tap denies the origin, just as
						// the negative button does.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Facebook67626.this.pendingGeoCallback.invoke(Facebook67626.this.pendingGeoOrigin, false, false);
							}
						};
						(new android.support.v7.app.AlertDialog.Builder(Facebook67626.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}

		}
    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * The URL handled most recently; the about:blank branch of handleUrl replays it.
         */
        String lastUrl;

        private AppWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Failure shows a short toast and returns false; the caller still
         * treats the link as consumed.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            // Recorded before the attempt, so a failed launch still updates lastUrl.
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createMessagingIntent(uri, scheme);
                Facebook67626.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Facebook67626.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handled
         * elsewhere or replaced, and false to let it load. The order of checks matters: app links
         * first, then the specific schemes, then external-handler mode, then the asset and
         * about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            String displayUrl;
            // A failed app link shows a toast but is still consumed, so the WebView never tries to
            // load it.
            if(UrlChecks.isAppLink(uri)) {
				if(!IntentUtils.openAppLink(Facebook67626.this, uri)) {
                    displayUrl = UrlChecks.getDisplayUrl(uri);
                    Toast.makeText(Facebook67626.this.getApplicationContext(), Facebook67626.this.getString(R.string.failed_to_open_url, new Object[]{displayUrl}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // Converts the tel link to a dial URI and opens the dialer with ACTION_DIAL, which
                // shows the number without placing a call.
                uri = UriConverter.convert(UrlChecks.toDialUri(uri), 5432);
                this.tryStartActivity(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if(!Facebook67626.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriConverter.convert(uri, 5432);
                this.openExternalUri(uri, scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                uri = UriConverter.convert(uri, 5418);
                this.tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                uri = UriConverter.convert(uri, 5418);
                this.tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                uri = UriConverter.convert(uri, 5432);
                this.tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                uri = UriConverter.convert(uri, 5383);
                this.tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if(Facebook67626.this.useExternalHandler) {
                String externalUrl = null;
                Uri externalUri = null;

                // Open the link outside the app; on failure fall through to the error message below.
                opened: {
                    try {
                        // Internal URLs return false so the WebView loads them normally.
                        if(UrlChecks.isInternalUrl(uri)) {
                            this.lastUrl = url;
                            return false;
                        }

                        externalUri = UriConverter.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                    } catch (Exception e) {
                        // A conversion failure leaves externalUri null, so the error toast below
                        // shows the original URI.
                        break opened;
                    }

                    // A missing browser only shows a toast and still counts as handled; any other
                    // exception leaves the block and reaches the error toasts.
                    try {
                        try {
                            IntentUtils.openInBrowser(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Facebook67626.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        ;
                    }
                }

                Facebook67626 activity = Facebook67626.this;
                // Picks which URI the toast shows: a formatted internal URI, the converted
                // external one (also recorded in lastUrl), or the original.
                if(UrlChecks.isInternalUrl(uri)) {
                    displayUrl = UrlChecks.getDisplayUrl(uri);
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_open_url, new Object[]{UrlChecks.formatForDisplay(displayUrl)}), Toast.LENGTH_SHORT).show();
                } else if(externalUri != null) {
                    displayUrl = UrlChecks.getDisplayUrl(externalUri);
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_open_url, new Object[]{displayUrl}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                } else {
                    displayUrl = UrlChecks.getDisplayUrl(uri);
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_open_url, new Object[]{displayUrl}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = url;
                return true;
            } else if("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(url)) {
                // Handle the last link again if it had a special scheme, else reload it.
                uri = Uri.parse(this.lastUrl);
                // For example, a lastUrl of tel:123 is passed to handleUrl again and reopens the
                // dialer, while an http lastUrl is reloaded in place of the blank page.
                boolean reroute = false;
                if(uri != null) {
                    scheme = uri.getScheme();
                    if("mivorio".equals(scheme)) {
                        reroute = true;
                    } else if("tel".equals(scheme)) {
                        reroute = true;
                    } else if("mailto".equals(scheme)) {
                        reroute = true;
                    } else if("geo".equals(scheme)) {
                        reroute = true;
                    } else if("market".equals(scheme)) {
                        reroute = true;
                    } else if("vnd.youtube".equals(scheme)) {
                        reroute = true;
                    } else if("sms".equals(scheme)) {
                        reroute = true;
                    } else {
						reroute = "smsto".equals(scheme);
                    }
                }

                if(reroute) {
                    this.handleUrl(view, uri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            } else {
                // Any other URL is recorded and loaded by the WebView.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * Records lastUrl first. An errorMessageId of 0 suppresses the toast when no activity can
         * handle the intent.
         */
        private boolean tryStartActivity(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
				Facebook67626.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(errorMessageId != 0) {
					Toast.makeText(Facebook67626.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and stops the spinner; sync writes cookies from this page to
            // storage.
            Facebook67626.this.pageLoading = false;
            if(Facebook67626.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.stopRefreshSpinner(Facebook67626.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Starting the spinner here is a no-op until the options menu exists;
            // onCreateOptionsMenu then reads pageLoading.
            Facebook67626.this.pageLoading = true;
            Facebook67626.this.startRefreshSpinner();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and later to pass the request URL to handleUrl; older platforms use the
         * string overload below.
         */
        @Override
		@TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl is set to it.
            if(url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrl(view, uri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }

}
