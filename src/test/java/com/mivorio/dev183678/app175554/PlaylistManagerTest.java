/*
 * Runs the same scenarios on both radio screens, Radio254200 and Radio254201: each test loops over
 * the two Screen records from screens() and reopens the screen as needed. A Screen opens its
 * activity with Robolectric and fills an options menu by hand so the refresh item can be found. It
 * reads the manager's state two ways: the STATUS string in the manager's shared preferences, and
 * the manager's static isExpanding, isLoading and isSaving checks. Tests steer fetched lists
 * through the standin.playlists.delay and standin.playlists.status system properties and poll with
 * Host.waitUntil until a state appears.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The two radio screens' playlist managers, through the real screens and managers:
 * first open expands and saves, a later open reads the file, refresh expands again, leaving
 * saves, cancel, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared start of the manager's actions, broadcasts, preferences name and extra key; for
     * Radio254200, action("SAVE") gives
     * com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.action.SAVE.
     */
    private static final String PREFIX = "com.mivorio.dev183678.app175554.";
    /**
     * Limit in milliseconds, 30 seconds, for each poll; expansion, saving and broadcasts finish
     * off the test thread, so checks wait rather than assert at once.
     */
    private static final long WAIT = 30000;

    private Application app;

    /** One radio screen and its manager. */
    private static final class Screen {
        /**
         * Screen name as it appears in file names, actions and the preferences name, e.g.
         * Radio254201.
         */
        final String name;
        final Class<? extends Activity> activityClass;
        final Class<?> managerClass;
        /**
         * Set by open() and replaced on each call; leave() and the tests that drive the lifecycle
         * directly all act on this controller.
         */
        ActivityController<? extends Activity> controller;
        Activity activity;
        /**
         * Built outside the activity's window so tests can find the refresh item and inspect its
         * action view.
         */
        MenuBuilder menu;

        Screen(String name, Class<? extends Activity> activityClass, Class<?> managerClass) {
            this.name = name;
            this.activityClass = activityClass;
            this.managerClass = managerClass;
        }

        /**
         * e.g. Radio254201_playlist.json, resolved in the app's private files directory by the
         * outer file(Screen).
         */
        String file() {
            return name + "_playlist.json";
        }

        String action(String what) {
            return PREFIX + name + ".PlaylistManager.action." + what;
        }

        String broadcast(String what) {
            return PREFIX + name + ".PlaylistManager.broadcast." + what;
        }

        /**
         * Before the manager writes anything the default UNKNOWN is returned; valueOf throws
         * IllegalArgumentException for a stored string that names no PlaylistStatus constant.
         */
        PlaylistStatus status(Context context) {
            String s = context.getSharedPreferences(PREFIX + name + ".PlaylistManager", 0)
                    .getString("STATUS", "UNKNOWN");
            return PlaylistStatus.valueOf(s);
        }

        /**
         * The managers are separate classes with static checks, so each of these three methods
         * picks one by managerClass; any class other than Radio254200_PlaylistManager goes to
         * Radio254201's.
         */
        boolean isExpanding(ContextWrapper c) {
            return (managerClass == Radio254200_PlaylistManager.class)
                    ? Radio254200_PlaylistManager.isExpanding(c) : Radio254201_PlaylistManager.isExpanding(c);
        }

        boolean isLoading(ContextWrapper c) {
            return (managerClass == Radio254200_PlaylistManager.class)
                    ? Radio254200_PlaylistManager.isLoading(c) : Radio254201_PlaylistManager.isLoading(c);
        }

        boolean isSaving(ContextWrapper c) {
            return (managerClass == Radio254200_PlaylistManager.class)
                    ? Radio254200_PlaylistManager.isSaving(c) : Radio254201_PlaylistManager.isSaving(c);
        }

        /**
         * setup() runs create, start and resume, so the screen can begin reading or expanding its
         * list before this returns; the menu is filled afterwards.
         */
        Activity open() {
            controller = Robolectric.buildActivity(activityClass).setup();
            activity = controller.get();
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            return activity;
        }

        /**
         * Host.idle after destroy lets work posted while leaving, such as the save that pausing
         * starts, get going before the next check.
         */
        void leave() {
            controller.pause().stop().destroy();
            Host.idle();
        }

        RecyclerView.Adapter<?> adapter() {
            return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        }

        /**
         * Zero until an adapter is set, so waiting for shown() == 4 covers both the adapter
         * arriving and the list filling.
         */
        int shown() {
            RecyclerView.Adapter<?> adapter = adapter();
            return (adapter == null) ? 0 : adapter.getItemCount();
        }

        /**
         * getDeclaredField looks only at the screen class itself, so the playlist field must be
         * declared there and not inherited.
         */
        Playlist playlist() throws Exception {
            Field field = activityClass.getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist) field.get(activity);
        }

        /**
         * The refresh item shows a ProgressBar as its action view while work runs; the tests use
         * this as the spinner being on.
         */
        boolean spinning() {
            return menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar;
        }

        /**
         * Reads the screen's own layoutManager field; findFirstCompletelyVisibleItemPosition gives
         * -1 when no row is fully visible.
         */
        int firstVisible() throws Exception {
            Field field = activityClass.getDeclaredField("layoutManager");
            field.setAccessible(true);
            return ((android.support.v7.widget.LinearLayoutManager) field.get(activity))
                    .findFirstCompletelyVisibleItemPosition();
        }
    }

    /**
     * New Screen objects on each call, so no controller, activity or menu carries over from an
     * earlier loop or test.
     */
    private Screen[] screens() {
        return new Screen[]{
                new Screen("Radio254200", Radio254200.class, Radio254200_PlaylistManager.class),
                new Screen("Radio254201", Radio254201.class, Radio254201_PlaylistManager.class)};
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so a delay or forced status never reaches the
        // next test.
        System.clearProperty("standin.playlists.delay");
        System.clearProperty("standin.playlists.status");
    }

    private File file(Screen s) {
        return app.getFileStreamPath(s.file());
    }

    /** The timestamp in the screen's list file, or -1 while it can't be read (being written). */
    private long fileTimestamp(Screen s) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file(s).toPath()), StandardCharsets.UTF_8))
                    .getLong("timestamp");
        } catch (Exception e) {
            // Also -1 when the file is missing or has no timestamp, so a new save always compares
            // as later than these.
            return -1;
        }
    }

    /** Waits until the manager has saved and stays idle (later saves may still be queued). */
    private void settle(final Screen s) throws InterruptedException {
        // A SAVED status can be followed by a queued save that resets it, so after seeing SAVED
        // this sleeps 300 ms and loops until the status is still SAVED.
        do {
            waitStatus(s, PlaylistStatus.SAVED);
            Thread.sleep(300);
        } while (s.status(app) != PlaylistStatus.SAVED);
    }

    private void waitStatus(final Screen s, final PlaylistStatus status) {
        // The label, e.g. "Radio254200 SAVED", names the awaited state if the wait runs out.
        Host.waitUntil(s.name + " " + status, WAIT, () -> s.status(app) == status);
    }

    @Test
    public void firstOpenExpandsWhileSpinningThenShowsAndSavesTheList() throws Exception {
        // The 300 ms delay keeps the expansion running long enough for the expanding flag and the
        // spinner to be seen.
        System.setProperty("standin.playlists.delay", "300");
        for (final Screen s : screens()) {
            // Each screen starts with no list file, so this first open has nothing to read and
            // must expand.
            assertFalse(file(s).exists());
            s.open();
            Host.waitUntil(s.name + " expanding", WAIT, () -> s.isExpanding(app));
            assertTrue(s.name, s.spinning());
            Host.waitUntil(s.name + " list shown", WAIT, () -> s.shown() == 4);
            assertFalse(s.spinning());
            Playlist shown = s.playlist();
            assertTrue(shown.getItem(0).type.isLiveStream());
            assertTrue(shown.getItem(1).isAsset());
            // The folder ends with name.substring(5), the digits after "Radio": Radio254200 gives
            // Radio254200/radio_playlist_928533_820259_254200.
            assertEquals(s.name + "/radio_playlist_928533_820259_" + s.name.substring(5), shown.assetFolder);
            assertTrue(shown.getItem(2).type.isLiveStream());
            assertTrue(shown.getItem(3).isDownloadable());
            waitStatus(s, PlaylistStatus.SAVED);
            // A separate store reads the saved file back, opened on the file before it is read;
            // the result must match the shown list, and the downloadable item must survive the
            // round trip.
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.open(app, s.file());
            Playlist saved = store.read(app);
            assertEquals(4, saved.size());
            assertTrue(saved.matches(shown));
            assertTrue(AudioItem.areSame(shown.getItem(3), saved.getItem(3)));
            s.leave();
        }
    }

    @Test
    public void laterOpenReadsTheFileAndAStaleFileIsExpandedAgain() throws Exception {
        for (final Screen s : screens()) {
            // A two-item list, a stream then an asset, written as the screen's file just now, so
            // it is within the max age when opened.
            Playlist.PlaylistExpander earlier = new Playlist.PlaylistExpander(s.activityClass.getName(), "t");
            earlier.expand(new String[]{"http://127.0.0.1:8761/", "x.wav"}, new String[]{"Saved A", "Saved B"},
                    new String[]{"", ""}, new String[]{"stream", "asset"});
            new Playlist.PlaylistStore(earlier.toPlaylist()).write(app, s.file());
            // within the max age: read from the file; any expansion would fail here
            System.setProperty("standin.playlists.status", "500");
            s.open();
            Host.waitUntil(s.name + " file shown", WAIT, () -> s.shown() == 2);
            assertEquals("Saved A", s.playlist().getItem(0).title);
            assertFalse(s.spinning());
            s.leave();
            // Waits for the save that leaving starts, so it can't overwrite the file edited below.
            settle(s);

            // older than the max age: stale, so expanded again
            System.clearProperty("standin.playlists.status");
            // Pushes the file's timestamp back two days, 2 * 86400000 ms, past the max age.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file(s).toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(file(s).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            s.open();
            Host.waitUntil(s.name + " expanded", WAIT, () -> s.shown() == 4);
            waitStatus(s, PlaylistStatus.SAVED);
            // Expanding again is followed by a save that stamps the file with the current time, so
            // its timestamp is less than a minute old.
            assertTrue(System.currentTimeMillis() - fileTimestamp(s) < 60000);
            s.leave();
        }
    }

    @Test
    public void refreshKeepsThePlaceAndExpandsAgainAndLeavingSavesUnlessASaveRuns() throws Exception {
        for (final Screen s : screens()) {
            s.open();
            Host.waitUntil(s.name + " list shown", WAIT, () -> s.shown() == 4);
            waitStatus(s, PlaylistStatus.SAVED);
            Playlist before = s.playlist();
            // Remembered first fully visible row; after refresh it must be stored under listIndex
            // in the activity's preferences and still be the visible position.
            int place = s.firstVisible();

            System.setProperty("standin.playlists.delay", "300");
            MenuItem refresh = s.menu.findItem(R.id.refresh);
            // onOptionsItemSelected returns true when the screen handles refresh itself.
            assertTrue(s.activity.onOptionsItemSelected(refresh));
            Host.waitUntil(s.name + " expanding", WAIT, () -> s.isExpanding(app));
            assertTrue(s.spinning());
            Host.waitUntil(s.name + " expanded again", WAIT, () -> !s.spinning());
            System.clearProperty("standin.playlists.delay");
            // Refresh replaces the Playlist object rather than changing the old one in place.
            assertNotSame(before, s.playlist());
            assertEquals(4, s.shown());
            assertEquals(place, s.activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
            assertEquals(place, s.firstVisible());
            waitStatus(s, PlaylistStatus.SAVED);

            // leaving saves the list
            final long saved = fileTimestamp(s);
            Thread.sleep(5);
            // Pause and stop without destroy, which must start a save that ends SAVED with a newer
            // timestamp.
            s.controller.pause().stop();
            Host.waitUntil(s.name + " saved on leaving", WAIT,
                    () -> s.status(app) == PlaylistStatus.SAVED && fileTimestamp(s) > saved);

            // but not while a save is running
            s.controller.restart().resume();
            Host.idle();
            app.getSharedPreferences(PREFIX + s.name + ".PlaylistManager", 0).edit()
                    .putString("STATUS", PlaylistStatus.SAVING.name()).commit();
            // Cleared so only the services started by the next stop are inspected.
            shadowOf(app).clearStartedServices();
            s.controller.pause().stop();
            // No service intent started on this stop may carry the SAVE action.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                assertFalse(s.action("SAVE").equals(started.getAction()));
            s.controller.destroy();
        }
    }

    @Test
    public void anExpansionThatEndsAfterLeavingReachesTheServiceThatHoldsTheList() throws Exception {
        // The audio service whose playlist is compared with the managers' list.
        AudioService audio = Host.service(AudioService.class);
        for (final Screen s : screens()) {
            s.open();
            Host.waitUntil(s.name + " list shown", WAIT, () -> s.shown() == 4);
            settle(s);
            // a row played from this list: the service holds it
            ((ViewGroup) ((ViewGroup) s.activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
            Host.idle();
            assertSame(s.playlist(), audio.getPlaylist());

            System.setProperty("standin.playlists.delay", "300");
            s.activity.onOptionsItemSelected(s.menu.findItem(R.id.refresh));
            Host.waitUntil(s.name + " expanding", WAIT, () -> s.isExpanding(app));
            // Leaving while the refresh's expansion is still running; it finishes after the screen
            // is gone.
            s.leave();
            settle(s);
            System.clearProperty("standin.playlists.delay");
            // The expanded list comes from the matching manager's getCurrentPlaylist; the audio
            // service must hold that very object, not the older one it got from the click.
            Playlist expanded = (s.managerClass == Radio254200_PlaylistManager.class)
                    ? Radio254200_PlaylistManager.getCurrentPlaylist() : Radio254201_PlaylistManager.getCurrentPlaylist();
            assertEquals(4, expanded.size());
            assertSame(expanded, audio.getPlaylist());
        }
    }

    @Test
    public void cancelStopsAnExpandAndTheStatusAnswersInAnyContext() throws Exception {
        // the lists answer later than the wait below, so only the cancel can end the expansion
        System.setProperty("standin.playlists.delay", "60000");
        // A plain wrapper around the application, so the checks below must answer from a context
        // that is not the screen.
        ContextWrapper other = new ContextWrapper(app);
        for (final Screen s : screens()) {
            s.open();
            // a CANCEL reaches the expander that runs; one that comes before it exists is lost
            Host.waitUntil(s.name + " expanding", WAIT, () -> s.isExpanding(other)
                    && ReflectionHelpers.getField(Host.service(s.managerClass.asSubclass(Service.class)), "expander") != null);
            // While expanding, the loading and saving checks also report true.
            assertTrue(s.isLoading(other) && s.isSaving(other));
            // CANCEL goes as an explicit intent to the screen's manager class.
            app.startService(new Intent(s.action("CANCEL"), null, app, s.managerClass));
            waitStatus(s, PlaylistStatus.CANCELLED_EXPANDING);
            // After cancel none of the three checks stays set, and no rows appear because the
            // expansion never delivered a list.
            assertFalse(s.isExpanding(other) || s.isLoading(other) || s.isSaving(other));
            assertEquals(0, s.shown());
            s.controller.pause().stop().destroy();
        }
    }

    @Test
    public void unreadableFileGivesErrorLoadingAndUnfetchableListErrorExpanding() throws Exception {
        for (final Screen s : screens()) {
            // A truncated JSON object, so reading the file fails and the manager reports
            // ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput(s.file(), Context.MODE_PRIVATE)) {
                out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
            }
            final String[] notLoaded = new String[1];
            // The one-element array lets the anonymous receiver hand the status extra to the
            // lambda that waits for it.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    notLoaded[0] = intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
                }
            };
            IntentFilter filter = new IntentFilter(s.broadcast("PLAYLIST_NOT_LOADED"));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered before open so the broadcast sent during the first load is caught.
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            s.open();
            Host.waitUntil(s.name + " not loaded", WAIT, () -> notLoaded[0] != null);
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            assertEquals(PlaylistStatus.ERROR_LOADING.name(), notLoaded[0]);
            // the screen falls back to expanding
            Host.waitUntil(s.name + " expanded", WAIT, () -> s.shown() == 4);
            waitStatus(s, PlaylistStatus.SAVED);

            // Forcing 404 makes the refresh fail: the spinner starts, the status ends at
            // ERROR_EXPANDING, the spinner stops and the four rows already shown stay.
            System.setProperty("standin.playlists.status", "404");
            s.activity.onOptionsItemSelected(s.menu.findItem(R.id.refresh));
            assertTrue(s.spinning());
            waitStatus(s, PlaylistStatus.ERROR_EXPANDING);
            Host.waitUntil(s.name + " spinner stopped", WAIT, () -> !s.spinning());
            assertEquals(4, s.shown());
            System.clearProperty("standin.playlists.status");
            s.leave();
        }
    }
}
