/*
 * Hosts one WebView screen: onCreate sets up the view, a NavigationClient and a ChromeClient, then
 * loads a bundled asset page named by an intent extra, the saved WebView state, or a URL from a
 * string resource, in that order of preference. NavigationClient intercepts navigations and hands
 * app links and the tel, sms, mailto, geo, market and vnd.youtube schemes to other apps through
 * intents. It remembers the last URL so that a later about:blank can replay that hand-off or
 * reload the page. ChromeClient answers geolocation prompts; when runtime permission is missing it
 * stores the WebView callback and origin in fields, and onRequestPermissionsResult answers them
 * under request code 1. Lifecycle methods forward pause and resume to the WebView and stop or
 * start cookie syncing, while the loading flag and refreshItem keep the toolbar refresh spinner in
 * step with page loads.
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
import android.support.v4.content.ContextCompat;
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
import java.lang.reflect.Method;

public class Website697527 extends MivorioActivity {

  /**
   * Both location permissions are requested together under request code 1, and the geolocation
   * prompt answers yes straight away only when each one is already granted.
   */
  private static String[] locationPermissions = new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };
  /**
   * Static, so it is shared by every instance; only isParentReachable uses it.
   */
  private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
  int themeIndex = -1;
  private int pendingState = -1;
  /**
   * When true, sms and smsto links are not sent to a messaging app; they fall through to the
   * branch that opens non-internal URLs in an external browser.
   */
  private boolean openExternally = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
   * menu can be built after a load has already begun.
   */
  private boolean loading = false;
  /**
   * When false, geolocation is never switched on in the WebView settings and every page prompt is
   * denied at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives five zoom and viewport settings together in onCreate, so pinch zoom and wide viewport
   * are on or off as a group.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the WebView's geolocation answer between the permission request and its result;
   * onRequestPermissionsResult answers it only when this and pendingGeoOrigin are both non-null.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  WebView webView;
  MenuItem refreshItem;

  // Calls a no-argument WebView method by name, ignoring it if unavailable
  private void invokeWebViewMethod(String methodName) {
    // Does nothing while webView is null. getMethod finds only a public method with no parameters,
    // and the three caught failures are swallowed so the pause or resume path goes on.
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * Has an effect only once the options menu exists; before that, onCreateOptionsMenu starts the
   * spinner from the loading flag.
   */
  protected final void showRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.startRefreshSpinner(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website697527_activity_title);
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
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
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
    // -1 means the theme has not been read yet.
    if (themeIndex == -1) {
      themeIndex = AppHelper.getThemeId(this);
    }

    setToolbarTitle(R.string.Website697527_activity_title);

    // The CookieSyncManager instance is created here because onPause, onResume and onPageFinished
    // all call getInstance on it.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    // The geolocation setting is changed only when the flag is on; otherwise the WebView keeps its
    // default.
    if (this.geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new NavigationClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name, giving the app's own databases directory
    // under /data/data.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);

    // Mixed content mode and third-party cookies are set only on Lollipop (API 21) and later,
    // where these calls exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden, so zooming is
    // by gesture only.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(this.zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    webView.getSettings().setUseWideViewPort(this.zoomEnabled);

    // A download is handed to any app that can view the URL with its MIME type; if none exists,
    // the URL opens in a browser instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
          final Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(url), mimetype);

          try
          {
              startActivity(intent);
          }
          catch (final ActivityNotFoundException e)
          {
              IntentUtils.openInBrowser(webView.getContext(), url);
          }
      }
  });

    String location = "";

    Intent intent = this.getIntent();
    if (intent != null) {
      // getStringExtra gives null when the extra is absent, and the check below treats that the
      // same as an empty string.
      location = intent.getStringExtra("com.mivorio.dev183678.app175554.NAVIGATION_PAGE");
    }

    if (location != null && !location.equals("")) {
      String url = "file:///android_asset/Website697527" + location;
      webView.loadUrl(url);
    }
    else {
      // Saved state is restored only when no page extra was given; a fresh start loads the URL
      // held in the string resource.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      }
      else {
        webView.loadUrl(getString(R.string.Website697527_webview_content));
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so that onPageStarted and onPageFinished can start and stop the spinner on this item
    // later.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      showRefreshProgress();
    }
    return super.onCreateOptionsMenu(menu);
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
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    // If it wasn't the Back key or there's no web page history, bubble up to the default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.refresh) {
      // Returns true even when webView is null, so the refresh item is always consumed here.
      if (webView != null)
        webView.reload();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Cookie syncing is paused while the activity is in the background and restarted in onResume.
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    // Only request code 1 with a stored callback and origin is handled here; any other result goes
    // to the superclass.
    if (requestCode != 1
        || pendingGeoCallback == null
        || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // An empty result array, as with an interrupted request, counts as denied. For example,
    // [GRANTED, DENIED] gives false, and [GRANTED, GRANTED] gives true.
    boolean allGranted = false;
    if (grantResults.length > 0) {
      allGranted = true;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }
    }

    // The third argument, false, tells the WebView not to retain the decision, so the origin is
    // asked again on its next request.
    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
    // Cleared so a later code-1 result that no prompt is waiting for goes to the superclass.
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved after super so that onCreate can restore the page history when it is not given a page
    // extra.
    webView.saveState(outState);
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
    this.setContentView(R.layout.webview_main);
  }

  private final class NavigationClient extends WebViewClient {
    /**
     * Holds the URL last loaded or handed to another app; the about:blank branch of handleUrl
     * reads it to replay or reload.
     */
    String lastUrl = "";

    /**
     * lastUrl is recorded before the attempt, so a following about:blank can replay it. Any
     * exception from building or starting the intent shows a toast and returns false.
     */
    private boolean openIntentUri(Uri uri, String scheme) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createMessagingIntent(uri, scheme);
        Website697527.this.startActivity(intent);
        return true;
      }
      catch (Exception e) {
        // Failed to open link; show a toast
        Toast.makeText(Website697527.this.getApplicationContext(),
            R.string.no_app_found_to_open_url,
            Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * An error resource of 0 suppresses the toast when no activity can take the intent.
     */
    private boolean openActivity(String action, Uri uri, int error) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Website697527.this.startActivity(intent);
        return true;
      }
      catch (Exception e) {
        // Failed to open link; show a toast
        if (error != 0) {
          Toast.makeText(Website697527.this.getApplicationContext(), error, Toast.LENGTH_SHORT)
              .show();
        }

        return false;
      }
    }

    /**
     * Returns true when the WebView must not load the URL itself, and false to let it load. App
     * links are checked first, then fixed schemes, then the openExternally branch, then the
     * special asset and about:blank URLs.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      final String scheme = uri.getScheme();
      final String url = uri.toString();

      if (UrlChecks.isAppLink(uri)) {
        if (!IntentUtils.openAppLink(Website697527.this, uri)) {
          Toast.makeText(
              Website697527.this.getApplicationContext(),
              Website697527.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
              Toast.LENGTH_SHORT)
              .show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer without placing the call. openActivity's result is ignored,
        // so the WebView never loads a tel: URL itself.
        openActivity(
            Intent.ACTION_DIAL,
            UriConverter.convert(UrlChecks.toDialUri(uri), 5432),
            R.string.dialer_not_available);
        return true;
      }
      else if (!Website697527.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        uri = UriConverter.convert(uri, 5432);
        this.openIntentUri(uri, scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        openActivity(
            Intent.ACTION_VIEW,
            UriConverter.convert(uri, 5418),
            R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        openActivity(
            Intent.ACTION_VIEW,
            UriConverter.convert(uri, 5418),
            R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        openActivity(
            Intent.ACTION_VIEW,
            UriConverter.convert(uri, 5432),
            R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        openActivity(
            Intent.ACTION_VIEW,
            UriConverter.convert(uri, 5383),
            R.string.no_app_found_to_open_url);
        return true;
      }
      else if (Website697527.this.openExternally) {
        Uri externalUri = null;
        String externalUrl = null;
        try {
          if (UrlChecks.isInternalUrl(uri)) {
            this.lastUrl = url;
            return false;
          }

          externalUri = UriConverter.toExternalUri(uri);
          externalUrl = externalUri.toString();

          try {
            IntentUtils.openInBrowser(view.getContext(), externalUrl);
          }
          catch (final ActivityNotFoundException e) {
            Toast.makeText(Website697527.this.getApplicationContext(), R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT).show();
          }

          this.lastUrl = externalUrl;
          return true;
        }
        catch (Exception e) {
        }

        // After a failure, the toast names the original URL when it counts as internal or when no
        // external form was produced; otherwise it names the converted URL.
        if (UrlChecks.isInternalUrl(uri)) {
          Toast.makeText(
              Website697527.this.getApplicationContext(),
              Website697527.this.getString(R.string.failed_to_open_url,
                  UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))),
              Toast.LENGTH_SHORT).show();
        }
        else if (externalUri != null) {
          Toast.makeText(Website697527.this.getApplicationContext(),
              Website697527.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(externalUri)),
              Toast.LENGTH_SHORT).show();
          this.lastUrl = externalUrl;
          return true;
        }
        else {
          Toast.makeText(Website697527.this.getApplicationContext(),
              Website697527.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
              Toast.LENGTH_SHORT).show();
        }

        this.lastUrl = url;
        return true;
      }
      else if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(url)) {
        String previous = this.lastUrl;
        Uri previousUri = Uri.parse(previous);
        boolean urlHandled = false;
        if (previousUri != null) {
          String prevScheme = previousUri.getScheme();
          if ("mivorio".equals(prevScheme)
              || "tel".equals(prevScheme)
              || "mailto".equals(prevScheme)
              || "geo".equals(prevScheme)
              || "market".equals(prevScheme)
              || "vnd.youtube".equals(prevScheme)
              || "sms".equals(prevScheme)
              || "smsto".equals(prevScheme)) {
            urlHandled = true;
          }
        }

        if (urlHandled) {
          this.handleUrl(view, previousUri);
          return true;
        }

        view.loadUrl(previous);
        return true;
      }
      else {
        // Every other URL is recorded and loaded by the WebView itself.
        this.lastUrl = url;
        return false;
      }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.stopRefreshSpinner(refreshItem);
      }
      // Flushes cookies from this page load to storage once the page has finished.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The flag is set before the spinner call so that a menu built later still shows loading.
      loading = true;
      showRefreshProgress();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * The request-based overload is used from API 24 (N); both overloads send URLs through
     * handleUrl.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return this.handleUrl(view, uri);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri;
      // A null or empty URL is blocked by returning true, and it is still recorded as lastUrl.
      if (url != null && !url.equals("")) {
        uri = Uri.parse(url);
        return this.handleUrl(view, uri);
      }
      else {
        this.lastUrl = url;
        return true;
      }
    }
  }

  private final class ChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants double the estimated size; for an estimate of 5 MB the new quota becomes 10 MB.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin,
        GeolocationPermissions.Callback callback)
    {
      // Denies the origin at once, without retaining the answer, when geolocation is off for this
      // screen.
      if (!Website697527.this.geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }

      // When both permissions are already held, the page gets location at once and nothing is
      // stored.
      if (ContextCompat.checkSelfPermission(Website697527.this, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED
          &&
          ContextCompat.checkSelfPermission(Website697527.this, Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        return;
      }

      // Stored before any request so that onRequestPermissionsResult or the dialog buttons can
      // answer the WebView later.
      pendingGeoCallback = callback;
      pendingGeoOrigin = origin;
      // When neither permission needs a rationale, the system request is made directly. Otherwise
      // a dialog explains first: OK makes the request, and Cancel or dismissing the dialog denies
      // the origin.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(
          Website697527.this,
          Manifest.permission.ACCESS_FINE_LOCATION)
          &&
          !ActivityCompat.shouldShowRequestPermissionRationale(
              Website697527.this,
              Manifest.permission.ACCESS_COARSE_LOCATION))
      {
        ActivityCompat.requestPermissions(Website697527.this, locationPermissions, 1);
      }
      else {
        String message
            = Website697527.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                // Only the positive and negative buttons act; any other value of which is ignored.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Website697527.this, locationPermissions, 1);
                    break;
                }
              }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
          }
        };

        new android.support.v7.app.AlertDialog.Builder(Website697527.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
      }
    }
  }
}
