/*
 * Opens each radio screen, waits for an item of a given type in its playlist, picks Track info
 * from that item's context menu and inspects the dialog that follows the progress dialog.
 * ShoutcastRoutes sets the status line served on each screen's port and counts its requests; it is
 * reset before and after every test, and DataSource after. File tags come from
 * ShadowMediaMetadataRetriever, and ManagedDialogShadow is installed for the dialogs. Covered are
 * a station's status line, a failed lookup and its reuse, tags from files, and cancelling plus
 * rotation.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.standin.ShoutcastRoutes;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info (context menu group 6) on both radio screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class TrackInfoTest {
    /**
     * Paired by index with SCREENS: PORTS[s] serves the status line for SCREENS[s].
     */
    private static final int[] PORTS = {ShoutcastRoutes.RADIO254200_PORT, ShoutcastRoutes.RADIO254201_PORT};
    private static final Class<?>[] SCREENS = {Radio254200.class, Radio254201.class};

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        ShoutcastRoutes.reset();
    }

    @After
    public void tearDown() {
        ShoutcastRoutes.reset();
        DataSource.reset();
    }

    @Test
    public void liveStationShowsItsStatusLine() {
        // Per screen, the song title shown under the station title, then texts that must each
        // appear somewhere in the status section.
        String[][] expected = {
            {"Stand-in Artist - Morning Song", "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40", "Max listeners: 100", "Bitrate: 128 kbps"},
            {"Stand-in Band - Evening Song", "Offline", "Listeners: 3 (2 unique)", "Peak listeners: 25", "Max listeners: 50", "Bitrate: 64 kbps"}};
        for (int s = 0; s < 2; s++) {
            Activity screen = open(SCREENS[s]).get();
            AudioItem station = item(screen, AudioItem.Type.STREAM);
            Dialog info = trackInfo(screen, station);
            // The title section joins the station's title, a blank line and the song title.
            assertEquals(station.title + "\n\n" + expected[s][0], text(info, R.id.title_text));
            String status = text(info, R.id.shoutcast_text);
            for (int i = 1; i < 6; i++)
                assertTrue(status, status.contains(expected[s][i]));
            assertEquals(station.description, text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        }
    }

    @Test
    public void stationWhoseLookupFailedIsShownAtOnce() {
        for (int s = 0; s < 2; s++) {
            // A line with no status fields, so the lookup fails and the dialog shows only the
            // title with the status section hidden.
            ShoutcastRoutes.setStatusLine(PORTS[s], "<p>busy</p>");
            Activity screen = open(SCREENS[s]).get();
            AudioItem station = item(screen, AudioItem.Type.STREAM);
            Dialog info = trackInfo(screen, station);
            assertEquals(station.title, text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();

            // Reset then select again: the request count must not grow and the dialog appears
            // after one idle of the main looper, so the earlier failed result is reused.
            ShoutcastRoutes.reset();
            int asked = ShoutcastRoutes.requests(PORTS[s]);
            select(screen, station);
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(station.title, text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(asked, ShoutcastRoutes.requests(PORTS[s]));
        }
    }

    @Test
    public void fileShowsItsTags() {
        // Radio254201 reads an asset file's tags and shows them; a section without a value is hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Team");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Activity radio254201 = open(Radio254201.class).get();
        AudioItem jingle = item(radio254201, AudioItem.Type.ASSET);
        Dialog info = trackInfo(radio254201, jingle);
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("The Team", text(info, R.id.artist_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(jingle.description, text(info, R.id.description_text));

        // Radio254200 reads a remote file's tags; its dialog shows the item's title and description.
        Activity radio254200 = open(Radio254200.class).get();
        AudioItem show = item(radio254200, AudioItem.Type.REMOTE);
        // Tags registered under the remote item's location, yet the dialog shows the item's own
        // title, hides the artist, and shows the description only when it is non-empty.
        ShadowMediaMetadataRetriever.addMetadata(show.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Team");
        info = trackInfo(radio254200, show);
        assertEquals(show.title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(show.description == null || show.description.isEmpty() ? View.GONE : View.VISIBLE,
                info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void cancellingStopsTheLookupAndInfoSurvivesRotation() {
        for (int s = 0; s < 2; s++) {
            ActivityController<? extends Activity> controller = open(SCREENS[s]);
            Activity screen = controller.get();
            AudioItem station = item(screen, AudioItem.Type.STREAM);

            // The lookup is held until the progress dialog has been cancelled.
            List<Runnable> held = new ArrayList<>();
            // The lookup's work is queued in held instead of run, so it stays pending while the
            // progress dialog is cancelled.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            select(screen, station);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(screen, "infoTask");
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(ReflectionHelpers.getField(screen, "infoTask"));
            // Restores the executor and runs the held work late; the cancelled lookup must leave
            // the progress dialog closed and showingTrackInfo false.
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            held.forEach(Runnable::run);
            Host.idle();
            assertFalse(progress.isShowing());
            assertFalse((Boolean) ReflectionHelpers.getField(screen, "showingTrackInfo"));

            Dialog info = trackInfo(screen, station);
            String title = text(info, R.id.title_text);
            String status = text(info, R.id.shoutcast_text);
            ScrollView scroll = info.findViewById(R.id.scrollview);
            // A scroll offset that must survive recreation along with the title and status texts.
            scroll.scrollTo(0, 40);
            int scrollY = scroll.getScrollY();
            assertTrue(scrollY > 0);

            // After recreation the latest dialog must belong to the new activity and show the same
            // content at the same scroll.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
            assertSame(controller.get(), info.getOwnerActivity());
            assertTrue(info.isShowing());
            assertEquals(title, text(info, R.id.title_text));
            assertEquals(status, text(info, R.id.shoutcast_text));
            assertEquals(scrollY, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Class<?> screen) {
        return Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
    }

    /** The first playlist item of the type, once the screen's playlist holds one. */
    private static AudioItem item(Activity screen, AudioItem.Type type) {
        // One-element array so the polling lambda can hand the found item back.
        AudioItem[] found = new AudioItem[1];
        Host.waitUntil("a " + type + " item", 30_000, () -> {
            Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
            for (int i = 0; (playlist != null) && (i < playlist.size()); i++) {
                if (playlist.getItem(i).type == type) {
                    found[0] = playlist.getItem(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Picks "Track info" from the screen's own context menu for the item's row. */
    private static void select(Activity screen, AudioItem item) {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        int index = playlist.indexOfItem(item);
        // The screen fills a menu for the row's index; the last item in group 6 is taken, and if
        // there is none, trackInfo stays null and the title check throws.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.OnItemContextMenuListener) screen).onCreateItemContextMenu(menu, index);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6)
                trackInfo = menu.getItem(i);
        }
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
    }

    /** Picks Track info, sees the progress dialog and waits for the info dialog. */
    private static Dialog trackInfo(Activity screen, AudioItem item) {
        select(screen, item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls until the latest dialog is showing and has a title_text view, which tells the info
        // dialog apart from the progress dialog.
        Host.waitUntil("the track info dialog", 10_000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section fails here instead of yielding its text; tests check hidden sections by
        // visibility instead.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
