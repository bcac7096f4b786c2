/*
 * Drives the Twitter screen through Robolectric against a Twitter API whose behaviour each test
 * steers with the standin.twitter.* system properties, which are set before the screen asks and
 * cleared after each test. Each test opens the screen with open(), which builds and resumes the
 * activity and then polls screen.loading until the first load ends, and every refresh or scroll is
 * followed by the same wait. Rows are read by index straight out of the laid-out views, so
 * assertions see what is drawn, including text spans and avatar bitmaps. Package manager, toast
 * and activity shadows record what taps, long presses and failures start or show.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The Twitter screen against the stand-in Twitter API (stubs/server TwitterRoutes). */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * Every system property the tests here set for the Twitter API; tearDown clears each one so a
     * value from one test cannot leak into the next.
     */
    private static final String[] SETTINGS = {"standin.twitter.clients", "standin.twitter.posted",
            "standin.twitter.calls", "standin.twitter.window"};

    /**
     * The activity under test is set by open() and read by the helpers below, so none of them
     * works before open() has run.
     */
    private Twitter20861 screen;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /**
     * Builds the activity through create, start and resume, then waits for its first load, so a
     * test sees rows only once the timeline has arrived.
     */
    private Twitter20861 open() {
        screen = Robolectric.buildActivity(Twitter20861.class).setup().get();
        waitLoaded();
        return screen;
    }

    private void waitLoaded() {
        // Polls for up to 10000 ms until the loading flag drops; it returns at once if no load is
        // running, which is why tests assert loading is true first when they need proof that a
        // request started.
        Host.waitUntil("the timeline", 10000, () -> !screen.loading);
    }

    private View row(int index) {
        // Rows are the children of the container's first child, so an index counts laid-out rows
        // from the top, and only rows that were laid out can be found.
        return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(index);
    }

    private String text(int index, int viewId) {
        return ((TextView) row(index).findViewById(viewId)).getText().toString();
    }

    private Bitmap avatar(int index) {
        Drawable drawable = ((ImageView) row(index).findViewById(R.id.thumbnail)).getDrawable();
        // Returns null while no bitmap has been set, which lets the avatar wait below poll this
        // until the images arrive.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void openingShowsTheFirstPage() {
        open();
        // The first page holds 20 tweets.
        assertEquals(20, screen.adapter.getItemCount());
        assertEquals("Mivorio Radio", text(1, R.id.twitter_name));
        assertEquals("@mivorio", text(1, R.id.twitter_screenname));
        String tweet = "Thanks for listening today @citysounds and @nightowl_fm #thanks";
        assertEquals(tweet, text(1, R.id.twitter_description));
        Spanned spanned = (Spanned) ((TextView) row(1).findViewById(R.id.twitter_description)).getText();
        // Collects the colour spans over the whole text; exactly three are expected, one per
        // mention or hashtag.
        ForegroundColorSpan[] spans = spanned.getSpans(0, tweet.length(), ForegroundColorSpan.class);
        assertEquals(3, spans.length);
        for (ForegroundColorSpan span : spans) {
            // Each highlight must carry this exact colour and cover one of the two mentions or the
            // hashtag, never plain words.
            assertEquals(0xFFFF6F00, span.getForegroundColor());
            String coloured = tweet.substring(spanned.getSpanStart(span), spanned.getSpanEnd(span));
            assertTrue(coloured, coloured.matches("@citysounds|@nightowl_fm|#thanks"));
        }
        // Row 19 is a retweet: the original and its author are shown; the dates are relative.
        assertEquals("City Sounds", text(19, R.id.twitter_name));
        assertEquals("@citysounds", text(19, R.id.twitter_screenname));
        assertTrue(text(19, R.id.twitter_date), text(19, R.id.twitter_date).matches("\\d+ days ago"));
        // The newest row allows a singular or plural minute or hour unit, since its age depends on
        // when the test runs.
        assertTrue(text(0, R.id.twitter_date), text(0, R.id.twitter_date).matches("\\d+ (minutes?|hours?) ago"));

        // Avatars load after the rows, so the test waits up to 10000 ms for all three before
        // comparing them.
        Host.waitUntil("the avatars", 10000, () -> avatar(0) != null && avatar(1) != null && avatar(19) != null);
        // Avatars are scaled to 48 pixels wide.
        assertEquals(48, avatar(0).getWidth());
        // Rows 0 and 1 have the same author and must share one bitmap object, while the retweet's
        // author in row 19 gets a bitmap of its own.
        assertSame(avatar(0), avatar(1));
        assertNotSame(avatar(0), avatar(19));
    }

    @Test
    public void refreshPutsNewerTweetsOnTopAndScrollingLoadsOlderOnes() {
        // With 37 tweets posted, the first page shows the newest 20.
        System.setProperty("standin.twitter.posted", "37");
        open();
        String top = text(0, R.id.twitter_description);

        // Raising the count to 38 adds one newer tweet, so the refresh grows the list from 20 to
        // 21 and pushes the old top row to row 1.
        System.setProperty("standin.twitter.posted", "38");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitLoaded();
        assertEquals(21, screen.adapter.getItemCount());
        assertEquals("Playlist of the day: https://t.co/mvr0013 #playlist", text(0, R.id.twitter_description));
        assertEquals(top, text(1, R.id.twitter_description));

        // Two more tweets, this time fetched by a pull-down gesture rather than the menu, grow the
        // list from 21 to 23.
        System.setProperty("standin.twitter.posted", "40");
        View swipe = screen.findViewById(R.id.swipe_container);
        long now = SystemClock.uptimeMillis();
        // A drag from y 10 to y 400 over 150 ms, going from down through two moves to up, is long
        // enough to trigger the swipe refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        // The request has to start during the gesture; waitLoaded alone would also pass if nothing
        // had started.
        assertTrue(screen.loading);
        waitLoaded();
        assertEquals(23, screen.adapter.getItemCount());
        assertEquals("Good night from the Mivorio team #goodnight https://t.co/mvr0014", text(0, R.id.twitter_description));
        assertEquals("Playlist of the day: https://t.co/mvr0013 #playlist", text(2, R.id.twitter_description));

        // Scrolling to the bottom asks for older tweets, after which all 40 posted are shown with
        // the oldest in row 39.
        screen.recyclerView.fullScroll(View.FOCUS_DOWN);
        assertTrue(screen.loading);
        waitLoaded();
        assertEquals(40, screen.adapter.getItemCount());
        assertEquals("Hello Twitter! Mivorio Radio is on air. Listen at https://t.co/mvr0001 #radio",
                text(39, R.id.twitter_description));
    }

    /**
     * Registers an activity named packageName + ".Main" with the given filter, so implicit intents
     * matching that filter resolve to it.
     */
    private void install(String packageName, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    private static IntentFilter filter(String scheme) {
        // Builds a browsable, default view filter for one scheme, the shape an app that handles
        // links declares.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    private Intent tap(int index) {
        // Clicks the row and returns the intent it started, or null if nothing was started.
        row(index).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void tappingATweetOpensItInTheTwitterAppElseAnyHandlerElseAToast() {
        open();
        // With activity checks on, starting an intent that nothing resolves fails, which makes the
        // screen's fallback toast visible.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        long id = screen.adapter.getTweet(0).getStatusId();
        String web = "https://mobile.twitter.com/mivorio/status/" + id;

        ShadowToast.reset();
        // With no app installed, nothing is started and the error toast appears.
        assertNull(tap(0));
        assertEquals(screen.getString(R.string.error_loading_twitter_url), ShadowToast.getTextOfLatestToast());

        // (The browser step between these two can't be told apart here: Robolectric's package
        // manager leaves an intent's selector out when it resolves an implicit intent.)
        install("org.example.reader", filter("https"));
        // An https handler on its own receives the status's mobile web address, with no package
        // set.
        Intent intent = tap(0);
        assertEquals(web, intent.getDataString());
        assertNull(intent.getSelector());
        assertNull(intent.getPackage());

        // Once the Twitter app is installed it is preferred: the intent uses the twitter scheme
        // with the status id and names that app's package.
        install("com.twitter.android", filter("twitter"));
        intent = tap(0);
        assertEquals("twitter://tweet?status_id=" + id, intent.getDataString());
        assertEquals("com.twitter.android", intent.getPackage());
    }

    @Test
    public void longPressSharesTheTweetWithItsAuthorAndFollowsTheUser() {
        open();
        row(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        // Sharing goes through a chooser whose wrapped ACTION_SEND carries the tweet text followed
        // by " -- ", the author's name and the screen name in brackets.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Thanks for listening today @citysounds and @nightowl_fm #thanks -- Mivorio Radio (@mivorio)",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // For the retweet in row 19, item 1 follows the original author rather than the retweeting
        // account, and opens that user through the twitter scheme.
        row(19).performLongClick();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Follow @citysounds",
                ((MenuItem) menu.getListView().getAdapter().getItem(1)).getTitle().toString());
        shadowOf(menu).clickOnItem(1);
        Intent follow = shadowOf(screen).getNextStartedActivity();
        assertEquals("twitter://user?screen_name=citysounds", follow.getDataString());
    }

    @Test
    public void aRefusedTokenAndNoConnectionShowTheirMessages() {
        // With a key and secret the API does not accept, the token request is refused, so the
        // screen shows the credentials toast and no rows.
        System.setProperty("standin.twitter.clients", "another_key:another_secret");
        ShadowToast.reset();
        open();
        assertEquals(screen.getString(R.string.twitter_missing_oath_credentials), ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.adapter.getItemCount());

        // Clearing the clients setting restores accepted credentials, so the next failure comes
        // from the network alone.
        System.clearProperty("standin.twitter.clients");
        // The screen may read the network state only with this permission; the active network is
        // then set to none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Without a connection nothing answers: a port that no one listens on stands for that.
        System.setProperty("twitter4j.oauth2.tokenURL", "http://127.0.0.1:9/oauth2/token");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitLoaded();
        assertEquals(screen.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRateLimitAnswerMakesRefreshShowTheWaitWithoutAskingUntilItHasPassed() throws Exception {
        // Allows two calls: the open and the first refresh succeed, and the second refresh is
        // answered with a rate limit.
        System.setProperty("standin.twitter.calls", "2");
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitLoaded();
        // A successful refresh leaves no retry time saved.
        assertEquals("", screen.loadRetryTime());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitLoaded();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        // The saved retry time is a formatted date with seconds and zone; its distance from now
        // must fall within the 10 seconds just under 900,000 ms, which is fifteen minutes.
        long wait = format.parse(screen.loadRetryTime()).getTime() - System.currentTimeMillis();
        assertTrue(String.valueOf(wait), wait > 890_000 && wait <= 900_000);

        // The next refresh asks nothing: the wait shows at once.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh answers from the saved time without sending a request, so loading never goes
        // up.
        assertFalse(screen.loading);
        // With just under fifteen minutes left, the toast reports 14 whole minutes.
        assertEquals(screen.getString(R.string.twitter_rate_limit_exceeded_minutes, 14L),
                ShadowToast.getTextOfLatestToast());

        // Once the time has passed (and the stand-in's window is over), refresh asks again.
        screen.saveRetryTime(format.format(new Date(System.currentTimeMillis() - 1000)));
        // Clearing the call limit lets the next request succeed.
        System.clearProperty("standin.twitter.calls");
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // A retry time one second in the past no longer blocks, so a request starts.
        assertTrue(screen.loading);
        waitLoaded();
        // Success clears the saved time, shows no toast and loads the first page of 20 again.
        assertEquals("", screen.loadRetryTime());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(20, screen.adapter.getItemCount());
    }
}
