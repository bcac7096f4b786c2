/*
 * Shows one web page in a WebView under a toolbar, with JavaScript, DOM storage, zoom and cookies
 * turned on. onCreate picks the first page: an asset page named by an intent extra, then saved
 * WebView state, then a URL from string resources. NavigationWebViewClient routes every link
 * through handleUrl, which sends app links and tel, sms, mailto, geo, market and vnd.youtube URIs
 * to other apps and lets the rest load in place. It records each handled URL in lastUrl so that a
 * later about:blank can replay it. Page start and finish flip the loading flag and the refresh
 * spinner, and ChromeWebViewClient shares pendingGeoCallback and pendingGeoOrigin with
 * onRequestPermissionsResult to answer a page's location prompt after the request with code 1.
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

public class Website697526 extends MivorioActivity {

   /**
    * Set in onCreate. onSaveInstanceState and onKeyDown use it without a null check, so they
    * depend on onCreate having run; invokeWebViewMethod and the refresh item do check.
    */
   WebView webView;
   /**
    * -1 means not yet chosen; onCreate asks AppHelper only in that case, so a value set earlier is
    * kept.
    */
   int themeIndex = -1;
   private int pendingIndex = -1;
   /**
    * When true, handleUrl skips its own sms handling and sends every non-internal URL to an
    * outside browser instead of the WebView.
    */
   private boolean openExternally = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
    * spinner when the menu is built after a load has already begun.
    */
   private boolean loading = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
    * each page request for location is denied at once.
    */
   private boolean geolocationEnabled = false;
   /**
    * One switch for built-in zoom, pinch zoom, overview mode and wide viewport together.
    */
   private boolean zoomEnabled = true;
   /**
    * Holds the page's pending location answer while the rationale dialog or the system request is
    * open; onRequestPermissionsResult invokes it and then clears both fields.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   /**
    * Fine and coarse location are always requested together with code 1, the only code
    * onRequestPermissionsResult handles itself.
    */
   private static String[] locationPermissions =
           { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
   private static ParentChecker parentChecker = new ParentChecker();
   /**
    * Null until the options menu is inflated, which may happen after a page has started loading,
    * so every use checks for null.
    */
   MenuItem refreshItem;

   @Override
   public String[] getParentClassNamesArray()
   {
      // The class names come from the activity_000_classes string array, so the list changes in
      // resources, not in code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   // Calls a no-argument WebView method by name, ignoring failures
   private void invokeWebViewMethod(String method) {
      // getMethod finds only public methods. Any lookup failure or exception thrown by the call is
      // swallowed so the lifecycle goes on, and a null webView makes this a no-op.
      if (webView != null) {
         try {
            WebView.class.getMethod(method).invoke(webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
         }
      }
   }

   @Override
   protected String getActivityTypeForAnalytics(){
      return "Website";
   }

   @Override
   protected String getActivityTitleForAnalytics(){
      return getString(R.string.Website697526_activity_title);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (themeIndex == -1) {
         themeIndex = AppHelper.getThemeId(this);
      }

      setToolbarTitle(R.string.Website697526_activity_title);

      // Creates the cookie manager
      CookieSyncManager.createInstance(this);

      // The layout set by setContentView must contain webView1, or every following setup line
      // fails.
      this.webView = (WebView) this.findViewById(R.id.webView1);

      webView.setWebChromeClient( new ChromeWebViewClient() );
      if(this.geolocationEnabled){
         webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new NavigationWebViewClient());
      // Scripts may run and may open windows without a user gesture.
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Web SQL databases are stored under the app's own data folder, built from the package name.
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // These two calls exist only from Lollipop on. Compatibility mode lets secure pages load
      // some insecure content, and third-party cookies are accepted for this WebView.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // Built-in zoom follows zoomEnabled while its on-screen buttons stay hidden, so only pinch
      // gestures zoom.
      this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Hide the inbuilt zoom controls
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(zoomEnabled); // To enable pinch-to-zoom
      this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(zoomEnabled);

      // A download is handed to any app that can view the URL with its MIME type; if none exists,
      // the URL is opened in a browser instead.
      this.webView.setDownloadListener(new DownloadListener() {
         public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype,
                                     final long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
               Website697526.this.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
               IntentUtils.openInBrowser(webView.getContext(), url);
            }
         }
      });

      String startPage = "";

      Intent intent = this.getIntent();
      if (intent != null) {
         // getStringExtra gives null when the extra is missing, which the check below handles.
         startPage = intent.getStringExtra("com.mivorio.dev183678.app175554.NAVIGATION_PAGE");
      }

      // The extra is appended to the asset folder path and rejected if any segment is "..". For
      // example, "/../x.html" gives the path /android_asset/Website697526/../x.html, which fails
      // the check and falls through to the else branch.
      if (startPage != null && !startPage.equals("")
              && isWithinAssetFolder("file:///android_asset/Website697526" + startPage)) {
         String url =   "file:///android_asset/Website697526" + startPage;
         this.webView.loadUrl(url);
      } else {
         // With no valid start page, a recreated activity restores its back and forward history; a
         // fresh start loads the configured URL.
         if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
         } else {
            this.webView.loadUrl(getString(R.string.Website697526_webview_content));
         }
      }
   }

   // Returns false when the path of the given URL steps out of its folder
   private static boolean isWithinAssetFolder(String url) {
      // Uri.getPath returns the decoded path, so an encoded "%2E%2E" is compared as ".." as well.
      String path = Uri.parse(url).getPath();
      if (path == null) {
         return false;
      }
      // Backslashes become slashes first, so "a/..\b" still yields a ".." segment and returns
      // false.
      for (String segment : path.replace('\\', '/').split("/")) {
         if ("..".equals(segment)) {
            return false;
         }
      }
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected void setContentView() {
      // The webview_main layout is the one that supplies webView1 for onCreate.
      setContentView(R.layout.webview_main);
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      refreshItem = menu.findItem(R.id.refresh);
      // A load that began before the menu existed would otherwise show no spinner.
      if(loading){
         startRefreshing();
      }
      return super.onCreateOptionsMenu(menu);
   }

   protected final void startRefreshing(){
      if(refreshItem != null) {
         android.support.v4.view.MenuItemCompat.startRefreshSpinner(refreshItem);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
         case R.id.refresh:
            // reload fires onPageStarted again, which restarts the spinner.
            if(webView != null){
               webView.reload();
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onResume() {
      super.onResume();

      // WebView.onResume and onPause are called by name, so a platform lacking them skips the call
      // instead of failing.
      invokeWebViewMethod("onResume");
      // Cookie syncing runs only while the activity is in the foreground, matching stopSync in
      // onPause.
      CookieSyncManager.getInstance().startSync();
   }

   @Override
   protected void onPause() {
      super.onPause();
      invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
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
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
   }

   @Override
   public void onSaveInstanceState(final Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Stores the WebView history in the bundle that onCreate later passes to restoreState when
      // no start page extra is given.
      this.webView.saveState(savedInstanceState);
   }

   // "Set WebView's canGoBack"
   @Override
   public boolean onKeyDown(final int keyCode, final KeyEvent event) {
      // If the key that pressed is the back button and there is history
      if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
         // Go back one page in the history
         this.webView.goBack();
         // Consuming the key keeps the activity open; with no history left the key goes to the
         // superclass.
         return true;
      }

      // Call the parent KeyDown event
      return super.onKeyDown(keyCode, event);
   }

   private final class ChromeWebViewClient extends WebChromeClient {
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                          long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimate, for example 10 MB for an estimated 5 MB, so a growing
         // database asks less often.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // Denial is passed with retain false, so the page may prompt again later.
         if(!geolocationEnabled){
            // Geolocation is disabled for this page... deny it
            callback.invoke(origin, false, false);
            return;
         }

         // Both permissions must already be granted before the page is allowed, again without
         // retaining the choice.
         if (ContextCompat.checkSelfPermission(
                 Website697526.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(
                         Website697526.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // We already have the required permission
            callback.invoke(origin, true, false);
         } else {
            // Need location permission
            pendingGeoCallback = callback;
            // Stored so the dialog handlers and onRequestPermissionsResult can answer the page
            // later.
            pendingGeoOrigin = origin;
            boolean showRequest = false;

            // A rationale is shown if either permission was denied before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website697526.this,
               Manifest.permission.ACCESS_FINE_LOCATION) ||
               ActivityCompat.shouldShowRequestPermissionRationale(Website697526.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
               showRequest = true;
            }

            if(showRequest) {
               String message = getString(R.string.location_permission_request);
               // Explain why the permission is needed; the positive button requests it
               final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                           // The result arrives in onRequestPermissionsResult under code 1.
                           ActivityCompat.requestPermissions(
                                   Website697526.this,
                                   locationPermissions,
                                   1);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                           // Cancel denies the page; the neutral button and any other value change
                           // nothing.
                           pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                           break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                           break;
                     }
                  }
               };
               // escaping the dialog also rejects the request
               final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // Dismissing the dialog without a button denies the page too.
                     pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  }
               };
               new android.support.v7.app.AlertDialog.Builder(Website697526.this)
                       .setMessage(message)
                       .setPositiveButton(android.R.string.ok, clickHandler)
                       .setNegativeButton(android.R.string.cancel, clickHandler)
                       .setOnCancelListener(cancelHandler)
                       .create().show();
            } else {
               // request the permissions
               ActivityCompat.requestPermissions(
                       Website697526.this,
                       locationPermissions,
                       1);
            }
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Stays false unless a pending location prompt is answered, in which case the superclass
      // never sees the result.
      boolean handled = false;
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (pendingGeoCallback != null && pendingGeoOrigin != null) {
               handled = true;
               boolean allGranted = true;
               if(grantResults.length > 0){
                  for (int i = 0; i < grantResults.length; i++){
                     if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        allGranted = false;
                        break;
                     }
                  }
               } else {
                  allGranted = false;
               }

               pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
               // Clearing both fields means a later code-1 result with no pending prompt goes to
               // the superclass.
               pendingGeoCallback = null;
               pendingGeoOrigin = null;
            }
            break;
         }
      }
      if(!handled){
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   private final class NavigationWebViewClient extends WebViewClient {

      @Override
      public void onPageFinished(final WebView view, final String url) {
         // Stops the spinner and writes cookies to storage after each finished page.
         loading = false;
         if(refreshItem != null){
            android.support.v4.view.MenuItemCompat.stopRefreshSpinner(refreshItem);
         }
         CookieSyncManager.getInstance().sync();
      }

      @Override
      public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
         loading = true;
         startRefreshing();
      }

      /**
       * Starts empty. handleUrl and the launch helpers update it, and an about:blank navigation
       * replays it.
       */
      String lastUrl = "";

      @Override
      public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
      }

      @Override
      public void onLoadResource(final WebView view, final String url) {
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
         return super.shouldInterceptRequest(view, url);
      }

      /**
       * Used on API 24 and up, where the WebView passes a request object; both variants end in
       * handleUrl.
       */
      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
         Uri uri = request.getUrl();
         return handleUrl(view, uri);
      }

      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String stringUrl) {
         // A null or empty URL is consumed and not loaded, but still recorded in lastUrl.
         if (stringUrl == null || stringUrl.equals("")) {
            lastUrl = stringUrl;
            return true;
         }

         Uri uri = Uri.parse(stringUrl);

         return handleUrl(view, uri);
      }

      private boolean handleUrl(final WebView view, Uri uri) {
         // The scheme is null for relative URLs, so each test puts the constant first to avoid a
         // null dereference.
         String scheme = uri.getScheme();
         String stringUrl = uri.toString();

         // App links are checked before any scheme. The link is consumed whether or not it opens,
         // and a failure shows a toast with the display URL.
         if(UrlChecks.isAppLink(uri)){
            if (!IntentUtils.openAppLink(Website697526.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
                       Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         } else if ("tel".equals(scheme)) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UrlChecks.toDialUri(uri), 5432),
                    R.string.dialer_not_available);
            return true;
         } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.launchIntentForUri(UriConverter.convert(uri, 5432), scheme);
            return true;
         } else if ("mailto".equals(scheme)) {
            // mailto, geo, market and vnd.youtube each open with ACTION_VIEW after conversion and
            // show their own toast when no app can handle them.
            Uri mailTo = UriConverter.convert(uri, 5418);
            launchIntentWithFallback(Intent.ACTION_VIEW, mailTo, R.string.no_email_clients_configured);
            return true;
         } else if ("geo".equals(scheme)) {
            Uri mapUri = UriConverter.convert(uri, 5418);
            launchIntentWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
            return true;
         } else if ("market".equals(scheme)) {
            Uri marketUri = UriConverter.convert(uri, 5432);
            launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            return true;
         } else if ("vnd.youtube".equals(scheme)) {
            Uri youTubeUri = UriConverter.convert(uri, 5383);
            launchIntentWithFallback(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
            return true;
         } else {
            // Internal URLs still load in the WebView; any other URL is converted and opened in a
            // browser, and the WebView does not load it.
            if (openExternally) {
               if (UrlChecks.isInternalUrl(uri)) {
                  lastUrl = stringUrl;
                  return false;
               }

               Uri httpUri = null;
               String httpUrl = null;
               try {
                  httpUri = UriConverter.toExternalUri(uri);
                  httpUrl = httpUri.toString();

                  try {
                     IntentUtils.openInBrowser(view.getContext(), httpUrl);
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }
                  lastUrl = httpUrl;
                  return true;
               } catch (Exception e) {
                  if (UrlChecks.isInternalUrl(uri)) {
                     Toast.makeText(getApplicationContext(),
                             getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))),
                             Toast.LENGTH_SHORT).show();
                     lastUrl = stringUrl;
                     return true;
                  } else {
                     if (httpUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = httpUrl;
                        return true;
                     } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = stringUrl;
                        return true;
                     }
                  }
               }
            } else if ("file:///android_asset/webkit/".equals(stringUrl)) {
               return false;
            } else if ("about:blank".equalsIgnoreCase(stringUrl)) {

               Uri lastParsedUri = Uri.parse(lastUrl);

               if (lastParsedUri != null) {
                  String lastUrlScheme = lastParsedUri.getScheme();
                  boolean bSupportedScheme = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) ||
                          "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) ||
                          "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)
                          || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);

                  if (bSupportedScheme) {
                     // A listed scheme goes through handleUrl again, which relaunches its intent.
                     this.handleUrl(view, lastParsedUri);
                     return true;
                  } else {
                     view.loadUrl(lastUrl);
                     return true;
                  }
               } else {
                  view.loadUrl(lastUrl);
                  return true;
               }
            }
         }
         // Anything unmatched is recorded and left for the WebView to load.
         lastUrl = stringUrl;
         return false;
      }

      private boolean launchIntentForUri(final Uri uri, final String scheme) {

         // Recorded before trying, so lastUrl holds the URI even when no app can take it.
         lastUrl = uri.toString();

         try {
            // Any exception while building or starting the intent shows a toast and returns false;
            // handleUrl ignores the result and still consumes the link.
            Intent intent = IntentUtils.createMessagingIntent(uri, scheme);

            startActivity(intent);

            return true;
         } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }
         return false;
      }

      /**
       * Starts an intent for the action and URI, recording the URI in lastUrl first. On any
       * failure it shows the toast only when a string id other than 0 is given; each caller here
       * passes one.
       */
      private boolean launchIntentWithFallback(final String action, final Uri uri, final int noAppErrorStringId) {

         lastUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            return true;
         } catch (Exception e) {
            if (noAppErrorStringId != 0) {
               Toast.makeText(getApplicationContext(), noAppErrorStringId, Toast.LENGTH_SHORT).show();
            }
         }
         return false;
      }
   }
}
