/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, or else a saved
 * state, or else a start URL from resources. A WebViewClient subclass routes each navigation:
 * special schemes go to other apps through intents, links can go to the external browser, and
 * other URLs load in place, while lastUrl remembers the latest one so a later about:blank can be
 * recovered. A WebChromeClient subclass answers geolocation prompts and parks the callback and
 * origin in fields until the runtime permission result reaches onRequestPermissionsResult. Page
 * start and finish toggle pageLoading and the refresh spinner, and lifecycle hooks pause and
 * resume the WebView and cookie syncing.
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
import java.lang.reflect.Method;

public class Website697529 extends MivorioActivity {

	WebView webView;
	MenuItem refreshItem;
	int themeIndex = -1;
	private int pendingIndex = -1;

    /**
     * When true, handleUrl lets sms and smsto links fall through to the branch that sends
     * non-internal URLs to the browser. It starts false and no method in this class assigns it.
     */
    private boolean externalUrlHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it, so a menu
     * built while a page is still loading starts its spinner at once.
     */
    private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler. While it is
	 * false, every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all five zoom and viewport settings in onCreate, so they switch on or off
	 * together.
	 */
	private boolean zoomEnabled = true;
    /**
     * The callback and origin are held across the asynchronous permission request. Only a result
     * with request code 1 invokes and clears them.
     */
    private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection. A
	 * missing or inaccessible method, or one that throws, is ignored. Nothing happens while
	 * webView is still null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Silently do nothing.
			} catch (IllegalAccessException e) {
				// Silently do nothing.
			} catch (InvocationTargetException e) {
				// Silently do nothing.
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// -1 marks a theme not yet resolved, so the theme lookup happens only once.
		if (themeIndex == -1) {
			themeIndex = AppHelper.getThemeId(this);
		}
		setToolbarTitle(R.string.Website697529_activity_title);

		// The sync manager must exist before onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client is installed before geolocation is enabled, so prompts from pages
		// reach ChromeClientImpl.
		webView.setWebChromeClient(new ChromeClientImpl());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, giving "/data/data/" + package + "/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
		// older devices skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type. If no app
        // matches, the URL opens in the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

		// The load source has a fixed priority: a non-empty navigation extra, then the saved
		// WebView state, then the default content URL. getStringExtra can return null, which is
		// why null is checked before the emptiness test.
		String navigationPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev183678.app175554.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String uri = "file:///android_asset/Website697529" + navigationPage;
			webView.loadUrl(uri);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website697529_webview_content));
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem. The pageLoading check there
	 * covers loads that start before the menu exists.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.startRefreshSpinner(refreshItem);
		}
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		this.refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The item is always consumed, even when there is no WebView to reload.
		case R.id.refresh:
			if (this.webView != null)
				webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private final class ChromeClientImpl extends WebChromeClient {

		/**
		 * An estimated size of 5,000,000 bytes yields a new quota of 10,000,000.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        /**
         * Grants at once if both location permissions are already held. Otherwise it stores the
         * callback and either shows a rationale dialog or requests the permissions directly, and
         * the answer is delivered later.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website697529.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Website697529.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Allows this origin without asking WebView to retain the decision, so the
                    // next prompt comes through here again.
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The rationale dialog appears when the system says a rationale is due for
                    // either of the two permissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website697529.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website697529.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String explain = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User confirmed, ask for the permissions
                                        ActivityCompat.requestPermissions(Website697529.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button press denies the origin, the same
                        // as the negative button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website697529.this).setMessage(explain)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // Request code 1 must match the case handled in
                        // onRequestPermissionsResult, or the pending callback is never answered.
                        ActivityCompat.requestPermissions(Website697529.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation off, the request is refused and the refusal is not retained.
                callback.invoke(origin, false, false);
            }
        }
	}

	private final class UrlWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL handled or loaded. The about:blank branch of handleUrl uses it to
		 * replay an intercepted link or reload the page.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.stopRefreshSpinner(refreshItem);
			}
			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/**
		 * Records the URI before launching it, so an about:blank that follows can replay it. Any
		 * launch failure shows a toast and returns false, though handleUrl ignores the result.
		 */
		private boolean openUriWithIntent(Uri uri, String scheme) {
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
		 * An errorId of 0 suppresses the failure toast. Otherwise it behaves like
		 * openUriWithIntent with a plain action intent.
		 */
		private boolean openIntent(String action, Uri uri, int errorId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorId != 0)
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				return false;
			}

		}

		/**
		 * Devices from API level N on call this request-based overload, older ones call the String
		 * overload below, and both funnel into handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	        Uri uri = request.getUrl();
	        return handleUrl(view, uri);
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		/**
		 * Returning true stops the WebView from loading the URI, and false lets it load in place.
		 * Branch order matters: app links are checked first, then fixed schemes, then external
		 * handling, then ordinary in-WebView URLs.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriStr = uri.toString();

			if (UrlChecks.isAppLink(uri)) {
				boolean result = IntentUtils.openAppLink(Website697529.this, uri);
				if (!result) {
					Toast
							.makeText(
									getApplicationContext(),
									Website697529.this.getString(R.string.failed_to_open_url,
											UrlChecks.getDisplayUrl(uri)),
									Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Tel links open the dialer with the number prefilled and are always consumed,
				// whether or not a dialer exists.
				openIntent(Intent.ACTION_DIAL, UriConverter.convert(UrlChecks.toDialUri(uri), 0x1538),
						R.string.dialer_not_available);
				return true;
			} else if (externalUrlHandling == false && (("sms".equals(scheme) || "smsto".equals(scheme)))) {
				openUriWithIntent(UriConverter.convert(uri, 0x1538), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 0x152a),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 0x152a),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 0x1538),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 0x1507),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (externalUrlHandling) {
				// external URLs open in the browser unless they belong in the WebView
				Uri newUri = null;
				String newUrl = null;
				try {
					// Internal URLs still load inside the WebView even in external mode.
					if (UrlChecks.isInternalUrl(uri)) {
						lastUrl = uriStr;
						return false;
					}

					newUri = UriConverter.toExternalUri(uri);
					newUrl = newUri.toString();
                    try {
                        // A missing browser only shows a toast. The link still counts as handled.
                        IntentUtils.openInBrowser(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        R.string.no_app_found_to_open_url,
                                        Toast.LENGTH_SHORT).show();
                    }
					lastUrl = newUrl;
					return true;
				} catch (Exception e) {
					// Reached if the internal check, the conversion or toString throws. The toast
					// shows the formatted original when the URI is internal, the converted URI if
					// conversion already succeeded, and otherwise the original. Every path
					// consumes the link.
					if (UrlChecks.isInternalUrl(uri)) {
						Toast
								.makeText(
										getApplicationContext(),
										Website697529.this.getString(R.string.failed_to_open_url,
												UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))),
										Toast.LENGTH_SHORT).show();
					} else if (newUri != null) {
						Toast
								.makeText(
										getApplicationContext(),
										Website697529.this.getString(R.string.failed_to_open_url,
												UrlChecks.getDisplayUrl(newUri)),
										Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					} else {
						Toast
								.makeText(
										getApplicationContext(),
										Website697529.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
										Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriStr;
					return true;
				}
			} else {
				// This exact asset URL always loads in the WebView and does not update lastUrl.
				if ("file:///android_asset/webkit/".equals(uriStr)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(uriStr)) {
					Uri previousUri = Uri.parse(lastUrl);
					boolean hasPreviouslyInterceptedScheme = false;
					if (previousUri != null) {
						hasPreviouslyInterceptedScheme = true;
						String previousScheme = previousUri.getScheme();
						if (!"mivorio".equals(previousScheme) && !"tel".equals(previousScheme) && !"mailto".equals(previousScheme) &&
								!"geo".equals(previousScheme) && !"market".equals(previousScheme) && !"vnd.youtube".equals(previousScheme)
								&& !"sms".equals(previousScheme)&& !"smsto".equals(previousScheme)) {
							hasPreviouslyInterceptedScheme = false;
						}
					}
					if (hasPreviouslyInterceptedScheme) {
						handleUrl(view, previousUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Ordinary URLs are recorded in lastUrl and left for the WebView to load.
					lastUrl = uriStr;
					return false;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * A single static checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource rather than code.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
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
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The back key first walks the WebView's history. Only when there is nothing to go back to
		// does the default key handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { 
			webView.goBack(); 
			return true; 
		} 
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is saved next to the activity state, so onCreate can restore history
		// when no navigation extra is given.
		webView.saveState(outState);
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
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, then stops cookie syncing, the reverse of
		// onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView through reflection and restarts the cookie syncing that onPause
		// stopped.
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
    protected String getActivityTypeForAnalytics() { return "Website"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Website697529_activity_title); }

    /**
     * Fine and coarse location are always requested together, from both request sites in the
     * prompt handler.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * For request code 1 with a pending prompt, the origin is allowed only if the results are
     * non-empty and every entry is granted. For example, {GRANTED, DENIED} or an empty array both
     * deny. The pending fields are then cleared, and every other case goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean hasLocationPermissions = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                hasLocationPermissions = false;
                                break;
                            }
                        }
                    } else
                        hasLocationPermissions = false;
                    pendingGeoCallback.invoke(pendingGeoOrigin, hasLocationPermissions, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
