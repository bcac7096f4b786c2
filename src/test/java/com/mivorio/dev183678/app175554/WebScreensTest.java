/*
 * Runs each scenario over all five web screens in turn, opening each through build(), which may
 * pass a page path in the navigation extra. Assertions read the WebView shadow: the last loaded
 * URL, reload and go-back counts and history, as well as the WebViewClient, WebChromeClient and
 * download listener each screen installs. Special links are fed straight to
 * shouldOverrideUrlLoading and judged by the intent or toast they produce. Switching Robolectric's
 * activity checks on or off decides whether an intent with no handler is recorded as started or
 * fails.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The five web screens, each case run on every screen. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * These are the five screens every test iterates over, so a screen added here runs through all
     * cases.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Facebook67626.class,
            Website697526.class, Website697527.class, Website697528.class, Website697529.class);
    /**
     * Key of the intent extra that carries a page path; the app-link test also expects a started
     * screen to receive its page under this key.
     */
    private static final String PAGE = "com.mivorio.dev183678.app175554.NAVIGATION_PAGE";

    /**
     * setup() moves the activity through create, start and resume, so the initial page load has
     * been requested by the time this returns; a null page leaves the extra off, which is how the
     * default page is reached.
     */
    private static ActivityController<? extends Activity> build(Class<? extends Activity> screen, String page) {
        Intent intent = new Intent();
        if (page != null)
            intent.putExtra(PAGE, page);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static String content(Activity activity) {
        // Reads the string resource named after the screen, for example
        // Website697527_webview_content, which the first test shows to be the address of that
        // screen's index.html asset.
        String name = activity.getClass().getSimpleName() + "_webview_content";
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void screenOpensItsPageTheNavigationPageOrTheSavedState() {
        for (Class<? extends Activity> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity plain = build(screen, null).get();
            // Without an extra, the screen loads index.html from its own asset folder, which is
            // the same address as its content string.
            assertEquals("file:///android_asset/" + name + "/index.html", shadowOf(webView(plain)).getLastLoadedUrl());
            assertEquals(content(plain), shadowOf(webView(plain)).getLastLoadedUrl());

            // A page path is appended to the screen's asset folder.
            Activity paged = build(screen, "/more/page.html").get();
            assertEquals("file:///android_asset/" + name + "/more/page.html", shadowOf(webView(paged)).getLastLoadedUrl());

            // A path out of the asset folder: the screens that check it fall back to their content.
            Activity escaping = build(screen, "/../secret.html").get();
            // Only Website697526 and Website697528 reject a path containing "..", and the other
            // three load it as given.
            boolean checks = screen == Website697526.class || screen == Website697528.class;
            assertEquals(checks ? content(escaping) : "file:///android_asset/" + name + "/../secret.html",
                    shadowOf(webView(escaping)).getLastLoadedUrl());

            ActivityController<? extends Activity> rotated = build(screen, null);
            // A page pushed into history survives recreate(), so the screen restores its WebView
            // from saved state rather than reloading its start page.
            shadowOf(webView(rotated.get())).pushEntryToHistory("file:///android_asset/" + name + "/visited.html");
            rotated.recreate();
            assertEquals("file:///android_asset/" + name + "/visited.html",
                    shadowOf(webView(rotated.get())).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsAndSpinsWhileLoadingBackWalksHistoryFirst() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = build(screen, null).get();
            WebView view = webView(activity);
            // The menu is built while a page loads: the item spins at once, and stops when it ends.
            client(activity).onPageStarted(view, content(activity), null);
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            MenuItem refresh = menu.findItem(R.id.refresh);
            // The spinner is the refresh item's action view, which is set while a page loads,
            // cleared when it finishes and set again on the next start.
            assertNotNull(screen.getSimpleName(), refresh.getActionView());
            client(activity).onPageFinished(view, content(activity));
            assertNull(refresh.getActionView());
            client(activity).onPageStarted(view, content(activity), null);
            assertNotNull(refresh.getActionView());

            // Selecting refresh is consumed and reloads the WebView exactly once.
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(1, shadowOf(view).getReloadInvocations());

            // While the WebView has history, back goes back in it without finishing; once there is
            // none, the go-back count stays at 1 and the activity finishes.
            shadowOf(view).setCanGoBack(true);
            pressBack(activity);
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            shadowOf(view).setCanGoBack(false);
            pressBack(activity);
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertTrue(activity.isFinishing());
        }
    }

    private static void pressBack(Activity activity) {
        // Both halves of the key press are sent, as a real press would deliver them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void specialLinksOpenAppsWithTheRewrittenUriOthersLoadInTheWebView() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = build(screen, null).get();
            WebView view = webView(activity);
            WebViewClient client = client(activity);
            // Each row holds the link, the expected action and the expected data of the started
            // intent. tel: keeps only '+' and digits, a '+' in the mailto and geo queries becomes
            // %20, market keeps its trailing '#' and encodes its '+' as %2B, vnd.youtube turns %20
            // into '+', and sms and smsto lose their query.
            String[][] links = {
                    {"tel:+1 (555) 123-4567", Intent.ACTION_DIAL, "tel:+15551234567"},
                    {"mailto:a@b.c?subject=Hi+there", Intent.ACTION_VIEW, "mailto:a@b.c?subject=Hi%20there"},
                    {"geo:0,0?q=1600+Main+St", Intent.ACTION_VIEW, "geo:0,0?q=1600%20Main%20St"},
                    {"market://details?id=com.x&ref=a+b#", Intent.ACTION_VIEW, "market://details?id=com.x&ref=a%2Bb#"},
                    {"vnd.youtube:abc?list=a%20b", Intent.ACTION_VIEW, "vnd.youtube:abc?list=a+b"},
                    {"sms:5551234?body=1%2B1", Intent.ACTION_VIEW, "sms:5551234"},
                    {"smsto:5551234?body=Hi+there", Intent.ACTION_SENDTO, "smsto:5551234"}};
            for (String[] link : links) {
                // Each special link is handled by the screen, which returns true so the WebView
                // does not load it.
                assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[0], link[1], started.getAction());
                assertEquals(link[0], link[2], started.getDataString());
            }
            // The last sms: link's body is the message text; '+' is no space in these flags.
            client.shouldOverrideUrlLoading(view, "sms:5551234?body=1%2B1+1");
            // %2B decodes to '+' and the bare '+' stays '+', so the body 1%2B1+1 arrives as 1+1+1
            // in the sms_body extra.
            assertEquals("1+1+1", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));

            // about:blank replays the last special link, or reloads the last page.
            assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
            // After the sms link, about:blank starts sms:5551234 again.
            assertEquals("sms:5551234", shadowOf(activity).getNextStartedActivity().getDataString());
            // An ordinary https link is left to the WebView: the method returns false and no
            // activity is started.
            assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/a"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
            // With a web page loaded last, about:blank reloads that page instead.
            assertEquals("https://example.com/a", shadowOf(view).getLastLoadedUrl());

            // An app link opens the screen it names with its page; an unknown one tells so.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://website697527/more.html"));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // The host names the screen regardless of case, and the path becomes the page extra.
            assertEquals(Website697527.class.getName(), opened.getComponent().getClassName());
            assertEquals("/more.html", opened.getStringExtra(PAGE));
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Nowhere%20Screen"));
            // An app link naming no screen starts nothing and shows a toast with the decoded link.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Failed to open mivorio://Nowhere Screen", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void linkWithoutAnAppShowsTheScreensToast() {
        // Starting an intent that no activity resolves now fails, so every link falls through to
        // its screen's toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each row pairs a link with its expected toast; vnd.youtube and smsto share the generic
        // message.
        String[][] links = {
                {"tel:555", "No dialer is available."},
                {"mailto:a@b.c", "No email app is set up."},
                {"geo:0,0", "No app found to open the map location."},
                {"market://details?id=x", "No app found to open the store link."},
                {"vnd.youtube:abc", "No app found to open the link."},
                {"smsto:555", "No app found to open the link."}};
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = build(screen, null).get();
            for (String[] link : links) {
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                // The message names the screen and the link, so a failure shows which pair broke.
                assertEquals(screen.getSimpleName() + " " + link[0], link[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseToTheBrowser() {
        // Any screen gives access to the application's package manager, so the browser registered
        // here serves every screen in the loop.
        Activity any = build(Facebook67626.class, null).get();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(any.getPackageManager()).addActivityIfNotPresent(browser);
        // A browser views https pages (Robolectric resolves the intent itself, not its selector).
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(any.getPackageManager()).addIntentFilterForActivity(browser, filter);
        String url = "https://example.com/file.pdf";
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = build(screen, null).get();
            // With checks off, any intent is recorded as started, so the first attempt, a view
            // intent typed with the download's MIME type, is what comes out.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/pdf", started.getType());
            assertEquals(url, started.getDataString());

            // With checks on, nothing handles application/pdf, so the screen falls back to an
            // untyped view of the URL whose selector asks for the browser category; it resolves
            // through the https filter above.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
            started = shadowOf(activity).getNextStartedActivity();
            assertNull(started.getType());
            assertEquals(url, started.getDataString());
            assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        }
    }

    @Test
    public void geolocationIsDeniedWhileOffAndAPendingPromptIsAnsweredOnce() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = build(screen, null).get();
            WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
            List<Boolean> answers = new ArrayList<>();
            // Records each allow value the screen passes back, so a list with one entry proves the
            // prompt was answered exactly once.
            GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);

            chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
            // While geolocation is off, the prompt is denied at once.
            assertEquals(List.of(false), answers);

            // Switched on, without the permissions: the system is asked, its result answers once.
            ReflectionHelpers.setField(activity, "geolocationEnabled", true);
            answers.clear();
            chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
            // The screen asks the system for the permissions with request code 1.
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            // The result arrives twice with both permissions granted (0 is PERMISSION_GRANTED),
            // yet the callback receives a single true.
            activity.onRequestPermissionsResult(1, new String[0], new int[] {0, 0});
            activity.onRequestPermissionsResult(1, new String[0], new int[] {0, 0});
            assertEquals(List.of(true), answers);

            // When a rationale is due, the dialog asks first; its negative button denies once.
            shadowOf(activity.getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
            answers.clear();
            chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
            // The rationale dialog is shown before any system request is made.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Runs the tasks the button click posted to the main looper, so the denial reaches the
            // callback before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(false), answers);
            // The rationale flag is set back so the next screen in the loop starts without it.
            shadowOf(activity.getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
    }
}
