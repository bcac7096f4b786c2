/*
 * Drives both radio screens end to end under Robolectric. Each test opens a screen, waits for its
 * four rows, taps rows and buttons, and checks text, seek bar, indicators, shared text and the
 * notification against AudioService. State changes the service broadcasts are recorded in order
 * through a local receiver, so tests can assert exact sequences such as Preparing then Playing.
 * Time moves only through tick, which advances the main looper's clock and then has Host pass
 * started intents to services. Most tests loop over both screens and stop and close each one, so
 * the next pass begins with a stopped service.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback on both radio screens, through the real screens, AudioService and playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Index 0 or 1 picks a screen; 1 - screen picks the other one.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Radio254200.class, Radio254201.class);
    /**
     * Indexed like SCREENS: the address the screen's row 0 is expected to append when shared.
     */
    private static final String[] STATIONS = {"http://127.0.0.1:8761/", "http://127.0.0.1:8762/"};

    /**
     * Filled in arrival order by recorder; tests clear it just before the step whose states they
     * assert.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
    };
    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // The default category is added because an intent naming any category matches a filter
        // only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Removed so the receiver is not left registered with the broadcast manager once the test
        // ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static AudioService service() {
        // Host keeps one instance per class, so every call in a test sees the same service.
        return Host.service(AudioService.class);
    }

    /** Opens a screen and waits until its list (the stations plus the fetched list) shows. */
    private ActivityController<? extends Activity> open(int screen, String extra, Object value) {
        Intent intent = new Intent(app, SCREENS.get(screen));
        // A null value adds no extra at all, and the extra name is then ignored.
        if (value instanceof Integer)
            intent.putExtra(extra, (Integer) value);
        else if (value instanceof Boolean)
            intent.putExtra(extra, (Boolean) value);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(SCREENS.get(screen), intent).setup();
        // Waits for four rows with a 20-second limit; until then, rows and titles would read an
        // empty or partial list.
        Host.waitUntil("the list", 20000, () -> rows(controller.get()).getChildCount() == 4);
        return controller;
    }

    private static void close(ActivityController<? extends Activity> controller) {
        // The lifecycle order a device follows; the idle after it passes on any service start the
        // screen made while closing.
        controller.pause().stop().destroy();
        Host.idle();
    }

    private static ViewGroup rows(Activity screen) {
        // Rows are looked up as children of the recycler's first child, not of the recycler
        // itself.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click hands any intent it started to AudioService before the caller
        // asserts.
        Host.idle();
    }

    /** Lets the played track get ready (the host gives it 10 ms) until the index plays. */
    private static void waitPlaying(int index) {
        Host.waitUntil("track " + index + " playing", 10000, () -> {
            // Each poll moves the clock 10 ms so the track's 10 ms preparation can finish; both
            // playing and the index must hold, since playing alone could be the previous track.
            tick(10);
            return service().isPlaying() && (service().getPlaylist().getCurrentIndex() == index);
        });
    }

    private static void tick(long millis) {
        // idleFor runs every task due within the advanced time; Host.idle then delivers any
        // services those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle();
    }

    private static String shared(Activity screen) {
        // Pops the next started screen, so each share must be read once; any action other than
        // SEND fails.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The row marked as the list's current track, or -1. */
    private static int selected(Activity screen) {
        for (int row = 0; row < rows(screen).getChildCount(); row++) {
            // The first activated row is the one the list marks as current.
            if (rows(screen).getChildAt(row).isActivated())
                return row;
        }
        return -1;
    }

    private static String title(Activity screen, int row) {
        return ((TextView) rows(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithStationsAndPlaysFirstOrAutoPlayTrackThenTappedRow() {
        for (int screen = 0; screen < 2; screen++) {
            states.clear();
            // Screen 0 plays row 0 with no extra; screen 1 is told to autoplay row 3, showing that
            // the extra picks the first track.
            int first = (screen == 0) ? 0 : 3;
            ActivityController<? extends Activity> controller = (screen == 0)
                    ? open(screen, null, null) : open(screen, "AutoPlayTrack", first);
            Activity radio = controller.get();
            waitPlaying(first);
            assertEquals(title(radio, first), text(radio, R.id.track_title));
            // Exactly these two states, with nothing in between, such as a stop.
            assertEquals(Arrays.asList("Preparing", "Playing"), states);

            states.clear();
            rows(radio).getChildAt(2).performClick();
            waitPlaying(2);
            assertEquals(title(radio, 2), text(radio, R.id.track_title));
            assertEquals(Arrays.asList("Preparing", "Playing"), states);
            // The time reads m:ss, so each tick(1000) adds one second: 0:00, 0:01, 0:02.
            assertEquals("0:00", text(radio, R.id.time_current));
            tick(1000);
            assertEquals("0:01", text(radio, R.id.time_current));
            tick(1000);
            assertEquals("0:02", text(radio, R.id.time_current));

            // Stopping before closing leaves the service stopped, so the next pass starts from a
            // known state.
            click(radio, R.id.stop);
            close(controller);
        }
    }

    @Test
    public void seekBarShowsTheShareOfTheTrackThatTheTimeShows() {
        for (int screen = 0; screen < 2; screen++) {
            ActivityController<? extends Activity> controller = open(screen, null, null);
            Activity radio = controller.get();
            waitPlaying(0);
            click(radio, R.id.stop);
            // Tapping row 1 after a stop checks a freshly started track, not the autoplayed one.
            rows(radio).getChildAt(1).performClick();
            waitPlaying(1);
            tick(1000);
            tick(1000);
            SeekBar bar = radio.findViewById(R.id.seekbar);
            assertEquals("0:02", text(radio, R.id.time_current));
            // The maximum is the track length Host gives every data source, in milliseconds.
            assertEquals(Host.TRACK_MILLIS, bar.getMax());
            // Progress is in milliseconds: after two seconds about 2000, and integer division by
            // 1000 gives 2, matching 0:02.
            assertEquals(2, bar.getProgress() / 1000);
            click(radio, R.id.stop);
            close(controller);
        }
    }

    @Test
    public void pauseBlinksPlayResumesStopClearsAndFailureShowsError() {
        for (int screen = 0; screen < 2; screen++) {
            ActivityController<? extends Activity> controller = open(screen, null, null);
            Activity radio = controller.get();
            waitPlaying(0);
            View time = radio.findViewById(R.id.time_current);

            click(radio, R.id.pause);
            assertTrue(service().isPaused());
            // Pausing hides the time at once, and each 500 ms toggles it back, which is the blink.
            assertEquals(View.INVISIBLE, time.getVisibility());
            tick(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            tick(500);
            assertEquals(View.INVISIBLE, time.getVisibility());

            click(radio, R.id.play);
            assertTrue(service().isPlaying());
            assertEquals(View.VISIBLE, time.getVisibility());
            String before = text(radio, R.id.time_current);
            tick(1000);
            // After play resumes, one second moves the shown time, so the clock runs again.
            assertNotEquals(before, text(radio, R.id.time_current));

            click(radio, R.id.stop);
            assertTrue(service().isStopped());
            assertEquals("0:00", text(radio, R.id.time_current));
            assertEquals("", text(radio, R.id.track_title));

            // The error is registered before the tap, so preparing row 3's location fails instead
            // of playing.
            Host.failing(service().getPlaylist().getItem(3).location);
            rows(radio).getChildAt(3).performClick();
            Host.idle();
            // The track title line is replaced by the error text formatted with row 3's title.
            assertEquals(radio.getString(R.string.audio_error_playing, title(radio, 3)),
                    text(radio, R.id.track_title));
            assertTrue(service().isStopped());
            close(controller);
        }
    }

    @Test
    public void prevAndNextGoThroughServiceWhilePlayingThisListElseMoveSelection() {
        for (int screen = 0; screen < 2; screen++) {
            ActivityController<? extends Activity> controller = open(screen, null, null);
            Activity radio = controller.get();
            rows(radio).getChildAt(3).performClick();
            waitPlaying(3);
            // From row 3, prev goes to 2, next back to 3, and a further next wraps to 0 in the
            // four-row list.
            click(radio, R.id.prev);
            waitPlaying(2);
            click(radio, R.id.next);
            waitPlaying(3);
            click(radio, R.id.next);
            waitPlaying(0);
            click(radio, R.id.stop);
            close(controller);

            // the other screen, back from the notification: the service holds this screen's list
            Playlist playing = service().getPlaylist();
            // Opened as if from the notification, so it does not start playback, as the stopped
            // check below confirms.
            ActivityController<? extends Activity> other = open(1 - screen, "fromNotification", true);
            Activity otherRadio = other.get();
            int selected = selected(otherRadio);
            click(otherRadio, R.id.next);
            click(otherRadio, R.id.next);
            click(otherRadio, R.id.prev);
            // Next, next, prev moves the selection one row: from no selection (-1) to row 0, or
            // from row 1 to row 2.
            assertEquals(Math.max(selected + 1, 0), selected(otherRadio));
            assertSame(playing, service().getPlaylist());
            assertTrue(service().isStopped());
            close(other);
        }
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAreStoredKeptByARefreshAndDecideWhatPlaysAtTrackEnd() {
        for (int screen = 0; screen < 2; screen++) {
            ActivityController<? extends Activity> controller = open(screen, null, null);
            Activity radio = controller.get();
            // The file in which the screens store the repeat and shuffle modes read below.
            android.content.SharedPreferences prefs = radio.getSharedPreferences(
                    "com.mivorio.dev183678.app175554.AudioActivity", Context.MODE_PRIVATE);
            waitPlaying(0);

            // the repeat indicator goes from off to the current track, to all tracks, to off
            click(radio, R.id.indicator_repeat);
            assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
            states.clear();
            // Advancing a whole track length reaches its end; with one-track repeat the same index
            // plays again, so a fresh Preparing, Playing pair appears.
            tick(Host.TRACK_MILLIS);
            waitPlaying(0);
            assertEquals(Arrays.asList("Preparing", "Playing"), states);

            click(radio, R.id.indicator_repeat);
            assertEquals(radio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            // Repeat-all from the last row wraps to row 0 at track end.
            rows(radio).getChildAt(3).performClick();
            waitPlaying(3);
            tick(Host.TRACK_MILLIS);
            waitPlaying(0);

            click(radio, R.id.indicator_repeat);
            assertEquals(radio.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
            rows(radio).getChildAt(3).performClick();
            waitPlaying(3);
            tick(Host.TRACK_MILLIS);
            // The extra 10 ms lets the end of the track be handled before the stopped check.
            tick(10);
            assertTrue(service().isStopped());

            click(radio, R.id.indicator_shuffle);
            assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            rows(radio).getChildAt(3).performClick();
            waitPlaying(3);
            tick(Host.TRACK_MILLIS);
            int next = service().getPlaylist().getCurrentIndex();
            // With shuffle on, the track after row 3 must be row 1 or 2.
            assertTrue("played " + next, (next == 1) || (next == 2));

            // the refreshed list keeps the chosen modes
            shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
            // Kept by identity: the wait below ends only when the field holds a different list
            // object.
            Playlist before = ReflectionHelpers.getField(radio, "playlist");
            shadowOf(radio).clickMenuItem(R.id.refresh);
            Host.waitUntil("the refreshed list", 20000, () -> ReflectionHelpers.getField(radio, "playlist") != before);
            Playlist refreshed = ReflectionHelpers.getField(radio, "playlist");
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, refreshed.repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, refreshed.shuffleMode);

            // Shuffle and repeat are switched off again, so the stored modes do not carry into the
            // next screen's pass.
            click(radio, R.id.indicator_shuffle);
            assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
            click(radio, R.id.stop);
            close(controller);
        }
    }

    @Test
    public void shareSendsWhatPlaysElseSelectedElseAppNameAndRowShare() {
        // nothing plays, nothing is selected: the app's name
        ActivityController<? extends Activity> fresh = open(1, "fromNotification", true);
        shadowOf(fresh.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to " + fresh.get().getString(R.string.app_name), shared(fresh.get()));
        close(fresh);

        for (int screen = 0; screen < 2; screen++) {
            ActivityController<? extends Activity> controller = open(screen, null, null);
            Activity radio = controller.get();
            waitPlaying(0);
            shadowOf(radio).clickMenuItem(R.id.share);
            // A playing row 0 is shared with its station address appended.
            assertEquals("Listening to " + title(radio, 0) + " " + STATIONS[screen], shared(radio));

            // Share in row 1's long-press menu (Track info, Share)
            rows(radio).getChildAt(1).performLongClick();
            // The long press opens a dialog whose list row 1 is Share; performItemClick picks it
            // as a tap would.
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(radio.getString(R.string.audio_context_menu_share), menu.getAdapter().getItem(1).toString());
            menu.performItemClick(null, 1, menu.getAdapter().getItemId(1));
            // Row 1 is shared as its title alone, with no address appended.
            assertEquals("Listening to " + title(radio, 1), shared(radio));

            click(radio, R.id.stop);
            close(controller);

            ActivityController<? extends Activity> other = open(1 - screen, "fromNotification", true);
            Activity otherRadio = other.get();
            // Next only moves the selection here; the share then uses the selected item and
            // appends its location only for web links.
            click(otherRadio, R.id.next);
            AudioItem item = ((AudioListAdapter) ((android.support.v7.widget.RecyclerView)
                    otherRadio.findViewById(R.id.recycler)).getAdapter()).getItem(selected(otherRadio));
            shadowOf(otherRadio).clickMenuItem(R.id.share);
            assertEquals("Listening to " + item.title + (item.isWebLink() ? " " + item.location : ""),
                    shared(otherRadio));
            close(other);
        }
    }

    @Test
    public void notificationTapReturnsToScreenWithoutRestartingPlayback() {
        for (int screen = 0; screen < 2; screen++) {
            ActivityController<? extends Activity> controller = open(screen, null, null);
            Activity radio = controller.get();
            waitPlaying(0);
            Notification notification = shadowOf(service()).getLastForegroundNotification();
            // Ongoing, with exactly two actions, while a track plays.
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(2, notification.actions.length);
            // The tap's saved intent names the screen that started playback.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(SCREENS.get(screen).getName(), tap.getComponent().getClassName());
            close(controller);

            states.clear();
            ActivityController<? extends Activity> back =
                    Robolectric.buildActivity(SCREENS.get(screen), tap).setup();
            Activity again = back.get();
            Host.waitUntil("the list", 20000, () -> rows(again).getChildCount() == 4);
            tick(1000);
            assertTrue(service().isPlaying());
            // A second later the service still plays and no state was broadcast, so reopening did
            // not restart the track.
            assertTrue(states.isEmpty());
            assertEquals(title(again, 0), text(again, R.id.track_title));
            click(again, R.id.stop);
            close(back);
        }
    }

    @Test
    public void runningServiceTakesLoadedListOfItsIdKeepingItsTrack() {
        // Runs on the service alone, with no screen.
        AudioService audio = service();
        Playlist playing = list("Radio254200", "a", "b", "c");
        audio.setPlaylist(playing);
        // Calling onStartCommand directly skips Host's intent handling; index 1 is "b".
        audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        waitPlaying(1);

        // A list with another id is ignored: the playing list stays the same object.
        AudioService.onPlaylistLoaded(list("Radio254201", "b"));
        Host.idle();
        assertSame(playing, audio.getPlaylist());

        // Same id, reordered: "b", playing at index 1, is now at index 2, so the loaded list takes
        // over at index 2 still Playing.
        Playlist loaded = list("Radio254200", "c", "a", "b");
        AudioService.onPlaylistLoaded(loaded);
        Host.idle();
        assertSame(loaded, audio.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.state);
    }

    private static Playlist list(String id, String... titles) {
        // The id is passed as both arguments; the items are then appended as remote tracks under
        // the station 1 address.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        Playlist playlist = expander.build();
        for (String title : titles)
            playlist.items.add(new AudioItem("http://127.0.0.1:8761/" + title, title, null, AudioItem.Type.REMOTE));
        return playlist;
    }
}
