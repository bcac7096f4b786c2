/*
 * Runs the offline cache end to end under Robolectric, with files fetched from a local HTTP server
 * on StandInServer.PORT. AudioCacheService is driven both by direct calls and by startService
 * commands, and every local broadcast from the cache, the downloader and the ringtone service is
 * captured in events. setUp drops the maps held for three cache file names so they are read again
 * from disk. The helpers count, last and statuses read the captured broadcasts back, and
 * Host.waitUntil polls a condition until it holds. Later tests drive the Radio254200 screen and
 * SetRingtoneService to check that they go through the cache.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The offline cache, through AudioCacheService, its file services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * This is the prefix of every action and extra name used by the commands sent and the
     * broadcasts checked here.
     */
    private static final String P = "com.mivorio.dev183678.app175554.";
    /**
     * The path below this base selects the case the tests rely on: "slow/" gives a download that
     * can be caught while running, and "portal/" gives an HTML answer.
     */
    private static final String FILES = "http://127.0.0.1:" + StandInServer.PORT + "/downloads/";
    /**
     * This is the exact length of the served show file, compared with the file on disk and with
     * the progress notification's maximum.
     */
    private static final int WAV_BYTES = 44 + 8000 * 30;

    private Application app;
    private AudioCacheService cache;
    private final List<Intent> events = new ArrayList<>();
    private final List<Notification> progress = new ArrayList<>();
    /**
     * For each progress broadcast, the recorder also stores the download notification as it stands
     * at that moment, so the first stored entry shows what was set at the start.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
            if (intent.getAction().endsWith("PROGRESS"))
                progress.add(shadowOf(cache.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification));
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test starts with these maps dropped, so nothing carries over from an earlier test.
        for (String name : Arrays.asList("audio_cache.dat", "other.dat", "Radio254200_cache.dat"))
            AudioCacheService.putCacheMap(name, null);
        // The screen tests wait until the screen is bound to this same instance, so direct calls,
        // commands and the screen all act on one state.
        cache = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String event : Arrays.asList("ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"))
            filter.addAction(P + "AudioCache.broadcast." + event);
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // Without this category, the filter would not match broadcasts that carry the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The broadcast manager outlives the test; the service's receivers must not.
        cache.onDestroy();
    }

    /**
     * The match is on the end of the action after a dot, so "ERROR" counts both AudioCache errors
     * and SetRingtoneService.ERROR, while "SetRingtoneService.ERROR" counts only the latter.
     */
    private int count(String event) {
        int count = 0;
        for (Intent intent : events) {
            if (intent.getAction().endsWith("." + event))
                count++;
        }
        return count;
    }

    /**
     * Returns the latest matching broadcast, or null when none has arrived.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : events) {
            if (intent.getAction().endsWith("." + event))
                found = intent;
        }
        return found;
    }

    /**
     * Returns the status names broadcast for one key, in the order they came.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : events) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return statuses;
    }

    /**
     * Builds a command addressed to AudioCacheService that carries one string extra.
     */
    private Intent command(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    /** Makes audio_cache.dat the current cache file; there is none on disk yet. */
    private void useCacheFile() {
        cache.setCurrent("audio_cache.dat");
        // The missing file is reported as exactly one ERROR broadcast, and waiting for it makes
        // sure the switch has finished before the test goes on.
        Host.waitUntil("no cache file yet", 10000, () -> count("ERROR") == 1);
    }

    private void download(String url) {
        // The test fails at once if the cache refuses to queue the URL.
        assertTrue(cache.queueDownload(url));
        Host.waitUntil("downloaded " + url, 10000, () -> cache.isDownloaded(url));
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndPlaysItOnceIn() {
        String url = FILES + "Radio254200_show.wav";
        AudioService player = Host.service(AudioService.class);
        Playlist list = new Playlist("CacheTest", "Cache");
        list.items.add(new AudioItem(url, "Show", null, AudioItem.Type.REMOTE));
        player.setPlaylist(list);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        // Autoplay hands over the PendingIntent to start once the file is in, and that intent
        // plays track 0 of the playlist set above, whose only item is this URL.
        app.startService(command("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));

        Host.waitUntil("downloaded", 10000, () -> cache.isDownloaded(url));
        // Each status change is broadcast, and the exact list shows these three in this order with
        // no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(WAV_BYTES, new File(cache.getPath(url)).length());
        // The first progress notification already carries the full length as its maximum.
        assertEquals(WAV_BYTES, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Idling the main looper in small steps between checks lets the autoplay intent and the
        // player's main-thread callbacks run.
        Host.waitUntil("playing", 10000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return player.isPlaying();
        });
        assertEquals(url, player.getCurrentItem().location);

        // A second request for a cached file answers with ALREADY_IN_CACHE carrying the URL.
        assertTrue(cache.download(url, false, false, null));
        Host.idle();
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = FILES + "portal/show.wav";
        assertTrue(cache.queueDownload(url));
        // The refused download ends in status ERROR, and its broadcast's FILE extra holds a
        // message naming the content type. No file is left behind and the item is not marked
        // downloaded.
        Host.waitUntil("refused", 10000, () -> cache.getItem(url).status == CacheItem.CacheItemStatus.ERROR);
        String message = last("ERROR").getStringExtra(P + "extra.FILE");
        assertTrue(message, message.contains("text/html"));
        assertFalse(cache.isDownloaded(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndDeleteRemovesTheFile() {
        String slow = FILES + "slow/Radio254201_show.wav";
        assertTrue(cache.queueDownload(slow));
        // The cancel comes only once the transfer is running, so it must stop it, leaving status
        // CANCELLED and no partial file.
        Host.waitUntil("downloading", 10000, () -> cache.getItem(slow).status == CacheItem.CacheItemStatus.DOWNLOADING);
        cache.cancelDownload(slow);
        Host.waitUntil("cancelled", 10000, () -> cache.getItem(slow).status == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(cache.isDownloaded(slow));
        assertFalse(new File(cache.getPath(slow)).exists());

        String url = FILES + "Radio254201_show.wav";
        download(url);
        String path = cache.getPath(url);
        // DELETE removes the file but keeps the item, which returns to not downloaded with status
        // READY.
        app.startService(command("DELETE", "FROM_URI", url));
        Host.waitUntil("deleted", 10000, () -> count("DELETED") == 1);
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(url).downloaded);
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(url).status);
    }

    @Test
    public void saveCacheAndLoadCacheWriteAndReadTheCacheFile() {
        useCacheFile();
        String url = FILES + "Radio254200_show.wav";
        download(url);
        // A finished download saves the current cache file on its own, and that is the first
        // SAVED.
        Host.waitUntil("saved after the download", 10000, () -> count("SAVED") == 1);
        cache.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
        // An empty FILENAME saves to the current file, audio_cache.dat. The load below proves it,
        // because STOPPED was recorded only before this second save.
        app.startService(command("SAVE_CACHE", "FILENAME", ""));
        Host.waitUntil("saved", 10000, () -> count("SAVED") == 2);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Clearing the flag in memory means only reading the file back can restore both the flag
        // and the STOPPED status.
        cache.setDownloadFlag(url, false);
        app.startService(command("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        Host.waitUntil("loaded", 10000, () -> count("LOADED") == 1);
        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getItem(url).status);
    }

    @Test
    public void preloadMergesAScreensCacheFileAndDeletesIt() throws Exception {
        String url = FILES + "Radio254200_show.wav";
        AudioCacheMap own = new AudioCacheMap(null);
        // The map saved under the screen's cache file name holds the URL under its own file name,
        // and preload must merge it in, keep that name and then delete the file.
        own.recordDownload(url, "own.wav");
        own.save(app, "Radio254200_cache.dat");
        useCacheFile();
        cache.preload("Radio254200_cache.dat");
        Host.waitUntil("merged and deleted", 10000,
                () -> count("LOADED") == 1 && !app.getFileStreamPath("Radio254200_cache.dat").exists());
        assertTrue(cache.isDownloaded(url));
        assertEquals("own.wav", cache.getItem(url).fileName);
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInIt() {
        useCacheFile();
        String slow = FILES + "slow/Radio254200_show.wav";
        assertTrue(cache.queueDownload(slow));
        Host.waitUntil("downloading", 10000, () -> cache.getItem(slow).status == CacheItem.CacheItemStatus.DOWNLOADING);
        // Switching files mid-download still records the finished download, but in audio_cache.dat
        // rather than in the now current other.dat.
        cache.setCurrent("other.dat");
        Host.waitUntil("recorded", 15000, () -> count("DOWNLOADED") == 1);
        assertFalse(cache.isInCache(slow));

        // Back to the first file, read again from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache.setCurrent("audio_cache.dat");
        Host.waitUntil("loaded", 10000, () -> cache.isDownloaded(slow));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(slow).status);
    }

    /** Opens Radio254200 and waits until the cache service is bound and the list holds url. */
    private ActivityController<Radio254200> openRadio(String url) {
        ActivityController<Radio254200> screen = Robolectric.buildActivity(Radio254200.class).setup();
        // Private fields are read by name, and the screen must be bound to the very service
        // instance this test holds.
        Host.waitUntil("bound", 10000, () -> ReflectionHelpers.getField(screen.get(), "audioCacheService") == cache);
        Host.waitUntil("the list", 20000, () -> {
            Playlist list = ReflectionHelpers.getField(screen.get(), "playlist");
            return list != null && list.indexOfLocation(url) >= 0;
        });
        return screen;
    }

    /** The screen's download with autoplay: context-menu group 11 on the row of url. */
    private static void menuDownload(Radio254200 radio, String url) {
        Playlist list = ReflectionHelpers.getField(radio, "playlist");
        // The menu item's id is the row's index in the playlist.
        RoboMenuItem item = new RoboMenuItem(list.indexOfLocation(url));
        item.setGroupId(11);
        radio.onContextItemSelected(item);
        Host.idle();
    }

    @Test
    public void aTrackDownloadedFromTheMenuPlaysFromItsFile() {
        String url = FILES + "Radio254200_show.wav";
        ActivityController<Radio254200> screen = openRadio(url);
        AudioService player = Host.service(AudioService.class);
        menuDownload(screen.get(), url);
        Host.waitUntil("playing the download", 10000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return cache.isDownloaded(url) && player.isPlaying() && url.equals(player.getCurrentItem().location);
        });
        // The track plays from the local file rather than as a stream, so the player's data source
        // is the cache path.
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getPath(url)),
                shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).getDataSource());
        screen.pause().stop().destroy();
    }

    @Test
    public void aMenuDownloadWithNoNetworkOrOfACachedTrackLeavesNoDownloadRunning() {
        String url = FILES + "Radio254200_show.wav";
        ActivityController<Radio254200> screen = openRadio(url);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, a menu download must leave the service without a foreground
        // notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menuDownload(screen.get(), url);
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        download(url);
        // After the download finishes, the service has left the foreground, and a menu download of
        // the cached track only reports ALREADY_IN_CACHE without going back into it.
        assertTrue(shadowOf(cache).isForegroundStopped());
        menuDownload(screen.get(), url);
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        screen.pause().stop().destroy();
    }

    @Test
    public void aFreshOpenClearsTheFlagOfAFileThatIsGone() {
        String url = FILES + "Radio254200_show.wav";
        AudioCacheMap map = new AudioCacheMap(null);
        map.recordDownload(url, "gone.wav");
        // The map claims a download whose file was never written, and the screen's first open must
        // clear the flag on this same map object.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        ActivityController<Radio254200> screen = openRadio(url);
        Host.waitUntil("flag cleared", 10000, () -> !map.isDownloaded(url));
        screen.pause().stop().destroy();
    }

    @Test
    public void openingARadioScreenBindsTheCacheAndClearsTheFlagOfAFileThatIsGone() {
        String url = FILES + "Radio254200_show.wav";
        ActivityController<Radio254200> screen = openRadio(url);
        download(url);
        // Stopping unbinds the screen, and then the file is deleted without the cache being told.
        screen.stop();
        assertFalse((Boolean) ReflectionHelpers.getField(screen.get(), "audioCacheBound"));
        assertTrue(new File(cache.getPath(url)).delete());

        // Restarting binds again and checks the files again, which clears the flag of the deleted
        // one.
        screen.restart();
        Host.waitUntil("flag cleared", 10000, () -> !cache.isDownloaded(url));
        assertTrue((Boolean) ReflectionHelpers.getField(screen.get(), "audioCacheBound"));
        screen.pause().stop().destroy();
    }

    /**
     * Starts SetRingtoneService for one item, to be set as the notification sound.
     */
    private void ringtone(AudioItem item) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Radio254200/radio_playlist_928533_820259_254200")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheNotificationSound() {
        ContentResolver resolver = app.getContentResolver();
        // The next inserted media row gets a known URI (.../1), and whatever the service writes to
        // it is captured.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(sound, written);

        ringtone(new AudioItem("station_id.wav", "Station ID", null, AudioItem.Type.ASSET));
        Host.waitUntil("set", 10000, () -> count("RINGTONE_SET") == 1);
        // The setting points at the inserted row, and the whole asset, 16044 bytes, was written to
        // it.
        assertEquals(sound.toString(), Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertEquals(16044, written.size());

        // An asset that does not exist produces SetRingtoneService.ERROR instead.
        ringtone(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET));
        Host.waitUntil("error", 10000, () -> count("SetRingtoneService.ERROR") == 1);
    }
}
