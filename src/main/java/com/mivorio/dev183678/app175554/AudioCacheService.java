/*
 * Keeps an in-memory map of cached audio downloads for the currently selected cache file, and
 * coordinates a file downloader, a cache loader, a cache saver and a cache updater through local
 * broadcasts. Requests arrive through onStartCommand or the bound CacheOperations methods.
 * Downloads go to FileDownloader, and its broadcasts update item status, the pending set and the
 * active-download counter; when that counter drops to zero the service saves if anything changed
 * and leaves the foreground. Cache files are loaded and saved by AudioCacheLoader and
 * AudioCacheSaver, which hand maps over through the static filename-to-map registry, and their
 * results come back to the inner receivers. Status changes move lastChangeTime, and comparing it
 * with lastSaveTime decides whether a save is needed; outcomes are re-broadcast locally under
 * AudioCache actions.
 */
package com.mivorio.dev183678.app175554;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheOperations by delegating item queries and updates to cacheMap, so each answer
 * reflects the map of whichever file is current at the time of the call.
 */
public class AudioCacheService extends Service implements CacheOperations {
    /**
     * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy; a
     * non-null field means the receiver is registered, which keeps onCreate from registering a
     * second copy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads this service counts as in flight; download() adds one and each finished,
     * cancelled or failed result that matches decrements it, clamped at zero. With two downloads
     * started the count is 2, the first DOWNLOADED makes it 1 and keeps the foreground
     * notification, and the second makes it 0, which triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight, or null instead of an empty set; every removal site nulls it
     * when it empties, and isPending and addPending handle the null.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose map is cacheMap; an empty string means no file has been chosen,
     * which setCurrent and onStartCommand treat specially.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when it starts that same name.
     */
    private String nextFilename = "";
    /**
     * Names of the file whose save or load is in flight; results for any other name are ignored,
     * and a repeated request for the same name is not started twice. onCreate sets both to an
     * empty string.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis: lastChangeTime moves on status
     * changes and loads, saveStartTime is taken when a save starts, and lastSaveTime takes that
     * value when the save reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Built lazily and reused, so progress updates change the same notification instead of
     * building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate; every broadcast helper and the receivers' registrations go through it.
     */
    LocalBroadcastManager localBroadcaster;

    private CacheOperations.StatusListener listener;

    public AudioCacheService() {
    }

    /**
     * Delete callback handed to each AudioCacheMap that becomes current: success turns into a
     * DELETED broadcast carrying the key and path, failure into an ERROR broadcast whose localized
     * message names the path.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = (filename, pathname, isSuccess) -> {
        if (isSuccess)
            broadcastDeleted(filename, pathname);
        else
            broadcastFileError(filename,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, pathname));
    };
    /**
     * mapListener is declared above, so it is already assigned when this initializer runs;
     * statusListener is declared at the end of the class and is still null here, which is why
     * onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Process-wide registry from cache filename to map, created on the first put and shared by all
     * instances through the static field; it is the hand-off point between this service and the
     * saver and loader.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Null or empty names are ignored. A null map removes the entry, since a ConcurrentHashMap
     * does not accept null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the first put, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Handles AudioCacheSaver results. A result whose FILENAME differs from savingFilename is
     * dropped, so a stale result cannot clear the state of a newer save. Each of the three
     * outcomes clears savingFilename and then starts any load queued in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev183678.app175554.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    // lastSaveTime is only set for the save in flight, and that is what clears
                    // hasUnsavedChanges(). It is the time the save started, so a change made
                    // while the saver was writing still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Clients hear about the save only after lastSaveTime has moved, so
                    // hasUnsavedChanges already reflects it.
                    broadcastSaved(filename);
                    // Clearing the name lets startSaver accept another save of the same file,
                    // which it refuses while savingFilename matches.
                    savingFilename = "";
                    // The queued load starts once and is cleared so a later saver result does not
                    // start it again.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev183678.app175554.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    // A cancelled save leaves lastSaveTime untouched, so the changes still count
                    // as unsaved and the next saveIfChanged writes them again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev183678.app175554.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    // A failed save is reported as a generic error with an empty FILE extra;
                    // lastSaveTime stays put here as well.
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results of two kinds: a normal load of the current file, and a
     * merge-and-delete load started by preload, in which another file's map is folded into the
     * current one and that file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The MERGE_AND_DELETE extra tells a preload result apart from a normal load.
                    final boolean isMerge = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.MERGE_AND_DELETE", false);
                    if (isMerge) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is taken from the registry under the loaded name;
                            // when none is there, nothing is merged and no LOADED broadcast is
                            // sent.
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                merged = true;
                                // Pointing the listeners at this service means deletions and
                                // status changes in the adopted map reach this service's
                                // broadcasts and timestamps.
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                // The current map is merged into the loaded one, which then
                                // replaces cacheMap.
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // Have the merged map assigned to currentFilename
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs in a FileDeleteTask and its
                                // callback ignores the result.
                                final File purged = getFileStreamPath(filename);
                                final String purgedName = purged.getAbsolutePath();
                                if (purged.exists()) {
                                    // Delete the merged file in a background task
                                    new FileDeleteTask(success -> {
                                    }).execute(purgedName);
                                }
                                // Flagging the merged name as not found makes later preload calls
                                // for it skip starting a loader.
                                markNotFound(AudioCacheService.this, filename);
                                // The adopted map stays registered under currentFilename only; its
                                // entry under the merged name is dropped.
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                        if (merged) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // merged entries under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only while its file is still current; a result
                        // for a file that is no longer current is not applied.
                        if (filename.equals(currentFilename)) {
                            // The map is looked up in the registry again. If the registry now
                            // holds a different map than cacheMap, the in-memory entries are
                            // merged into it before it becomes current, so items recorded while
                            // the load ran carry over. loadingFilename is cleared only after this
                            // call, so if the registry has no map at this point, the startLoader
                            // inside switchCurrent sees the same name and does not start a second
                            // load.
                            switchCurrent(filename, true);
                            if (filename.equals(nextFilename))
                                nextFilename = "";
                            // Loading moves lastChangeTime, so the loaded state counts as unsaved
                            // until a save that starts later completes.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
                // A cancellation is reported only when it matches the load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
                final boolean isMerge = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.MERGE_AND_DELETE", false);
                // A missing merge source is persisted as not found, so preload will not request it
                // again, and no error is broadcast.
                if (isMerge) {
                    // We're merging into this object, remember it was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for a normal load is reported as a generic error, and
                    // clearing loadingFilename allows a retry.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
                final boolean isMerge = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.MERGE_AND_DELETE", false);
                // Merged files, we don't care
                if (!isMerge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results, which arrive when a download finishing under a
     * non-current cache file has been recorded in that file. Keys arrive in the KEY extra. A key
     * found in the pending set is removed and decrements the active counter, using the same
     * zero-count handling as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev183678.app175554.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before the bookkeeping; a
                    // CanceledException, raised when the intent was cancelled, is ignored.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // A cancelled autoplay intent is ignored
                            }
                        }
                    }
                    // Only keys in the pending set lower the counter, so a result for a download
                    // this service did not count cannot push activeDownloads down; the DOWNLOADED
                    // broadcast is sent in both branches.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, filename);

                        // Now update the active counter
                        --activeDownloads;
                        // The clamp keeps the counter from going below zero. At zero, changed
                        // state is saved and the service leaves the foreground, and passing true
                        // removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filename);
                    }
                }
            } else if ("com.mivorio.dev183678.app175554.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancellation for a key that is not pending changes nothing and is not
                    // re-broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Now update the active counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev183678.app175554.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Failures are handled like cancellations: pending keys are removed and
                    // counted down, and nothing is broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Now update the active counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each carries the cache filename that was current when the
     * download started; processingCurrent is true when that equals currentFilename. An event for
     * another file is still applied to the current map when that map reports the key as
     * downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes processingCurrent false.
            boolean processingCurrent = cacheFilename != null &&
                    cacheFilename.equals(currentFilename);
            // Marks the item DOWNLOADING and records the key as pending; the set makes a repeated
            // add harmless.
            if ("com.mivorio.dev183678.app175554.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (processingCurrent || cacheMap.isDownloaded(fromUri))) {
                    final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, filename);
                }
            }
            if ("com.mivorio.dev183678.app175554.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The item is flagged downloaded and given DOWNLOADED status, and both changes
                    // reach statusListener through the map.
                    if (processingCurrent || cacheMap.isDownloaded(fromUri)) {
                        final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // A cancelled autoplay intent is ignored
                                }
                            }
                        }
                        // This must be computed before the key is removed below, because isPending
                        // returns false once it is gone.
                        boolean updateNotification = processingCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, filename);

                        // The counter moves only for downloads this service counted, either
                        // because they belong to the current file or because they are still
                        // pending.
                        if (updateNotification) {
                            // Now update the active counter
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is handed to AudioCacheUpdater
                    // to be recorded there. It copies the original extras and then sets the cache
                    // filename, KEY and PATH, which the updater receiver reads when the result
                    // returns. ContextCompat.startForegroundService uses startForegroundService on
                    // API 26 and above and startService below.
                    if (!processingCurrent) {
                        // Record the download in the cache file it belongs to
                        final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                filename != null && filename.length() > 0) {
                            Intent setDownloadIntent = new Intent("com.mivorio.dev183678.app175554.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                setDownloadIntent.putExtras(intent.getExtras());
                            setDownloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            setDownloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.KEY", fromUri);
                            setDownloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadIntent);
                        }
                    }
                }
            }
            // Updates the progress bar of the download notification.
            if ("com.mivorio.dev183678.app175554.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (processingCurrent || cacheMap.isDownloaded(fromUri))) {
                    final long progress = intent.getLongExtra("com.mivorio.dev183678.app175554.extra.PROGRESS_BYTES", 0);
                    final long filesize = intent.getLongExtra("com.mivorio.dev183678.app175554.extra.TOTAL_BYTES", 0);
                    String shortname = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.TO_PATH");
                    if (shortname == null)
                        shortname = "";
                    else {
                        // The notification shows only the last path segment, split on '/' or else
                        // on a backslash; for example a path ending in "/audio/a.mp3" shows
                        // "a.mp3".
                        int pos = shortname.lastIndexOf('/');
                        if (pos < 0)
                            pos = shortname.lastIndexOf('\\');
                        if (pos >= 0)
                            shortname = shortname.substring(pos + 1);
                    }
                    // With a TOTAL_BYTES of 2000 and a PROGRESS_BYTES of 500, the bar shows a
                    // quarter; a missing extra reads as 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortname)
                            .setProgress((int) filesize, (int) progress, false)
                            .build();
                    // It uses the same id as startForeground in download(), so it replaces the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev183678.app175554.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (processingCurrent || cacheMap.isDownloaded(fromUri))) {
                    // The item is marked CANCELLED before the counting, so the status change also
                    // reaches listeners when the download was not counted.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    boolean updateNotification = processingCurrent || isPending(fromUri);
                    if (updateNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Now update the active counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev183678.app175554.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (processingCurrent || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    // A message from the downloader is sent as the FILE extra of an AudioCache
                    // ERROR broadcast; without one, broadcastError sends the generic form with an
                    // empty FILE.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FILE", errorMessage);
                        localBroadcaster.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    boolean updateNotification = processingCurrent || isPending(fromUri);
                    if (updateNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Now update the active counter
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up notifications, the map and the four local receivers; the receiver setup is skipped
     * for any receiver already registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This low-importance channel is hidden on
        // the lock screen and has no badge, lights or vibration, and its id must match the one
        // given to the builder in getNotificationBuilder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelDescription = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelDescription, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced by a real map, and statusListener is attached here
        // because its field initializer runs after cacheMap's.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each filter lists exactly the actions its receiver's onReceive checks, registered on the
        // local broadcaster only.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev183678.app175554.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev183678.app175554.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev183678.app175554.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev183678.app175554.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev183678.app175554.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev183678.app175554.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev183678.app175554.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev183678.app175554.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // savingFilename and loadingFilename start as empty strings, which is the form the
                // receivers compare against.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev183678.app175554.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev183678.app175554.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev183678.app175554.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev183678.app175554.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown. Unsaved changes are
     * then handed to the saver, and the map's listeners are detached because the map can remain
     * referenced from the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by action. START_NOT_STICKY means the system does not restart the service after
     * killing it; callers send an action again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev183678.app175554.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev183678.app175554.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file; with ONLY_IF_CHANGED
            // set, the save is skipped unless hasUnsavedChanges.
            String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.mivorio.dev183678.app175554.AudioCache.action.LOAD_CACHE")) {
            // The same fallback applies here; startLoader ignores a name that is still empty.
            String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev183678.app175554.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev183678.app175554.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FROM_URI");
            // OVERWRITE becomes download()'s ignoreCache argument.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev183678.app175554.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFilename only when lastChangeTime is past lastSaveTime;
     * startSaver ignores an empty currentFilename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * These delegates check cacheMap because onDestroy sets it to null; afterwards updates are
     * dropped and queries return false, an empty path or CacheItem.empty().
     */
    @Override
    public final void setProgress(String downloadKey, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(downloadKey, progress);
    }
    @Override
    public final void setStatus(String downloadKey, CacheItem.CacheItemStatus newStatus) {
        if (cacheMap != null)
            cacheMap.setStatus(downloadKey, newStatus);
    }

    @Override
    public final void setDownloadFlag(String downloadKey, boolean isDownloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(downloadKey, isDownloaded);
    }

    @Override
    public final boolean isDownloaded(String downloadKey) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isDownloaded(downloadKey);
        return result;
    }

    @Override
    public final boolean isInCache(String downloadKey) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isInCache(downloadKey);
        return result;
    }

    @Override
    public final String getPath(String downloadKey) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPath(downloadKey);
        return path;
    }

    /**
     * Starts a merge-and-delete load of another cache file, which the loader receiver folds into
     * the current map. It is skipped for the current file and for names flagged as not found in
     * the AudioCacheService preferences. newFilename must be non-null, since its length is read
     * first.
     */
    @Override
    public final void preload(final String newFilename) {
        if (newFilename.length() > 0){
            boolean fileValid = true;
            if (newFilename.length() > 0) {
                // Is there flag saying file does not exist?
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    fileValid = !prefs.getBoolean("notfound_" + newFilename, false);
            }
            if (fileValid && !newFilename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev183678.app175554.extra.FILENAME", newFilename);
                intent.putExtra("com.mivorio.dev183678.app175554.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A new name causes the old map to be registered and saved under the old file, and then the
     * switch happens without merging, so the files keep separate entries. With no current file
     * yet, the switch merges, so items gathered before any file was chosen join the new file's
     * map. For example, with "a" current, setCurrent("b") saves "a" and then reuses or loads "b".
     */
    @Override
    public final void setCurrent(String newFilename) {
        if (newFilename.length() > 0) {
            if (cacheMap != null) {
                if (newFilename.equals(currentFilename))
                    return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    switchCurrent(newFilename, true);
                    return;
                }
            }
            switchCurrent(newFilename, false);
        }
    }

    /**
     * A registry hit reuses that map and rebinds its listeners; a miss creates an empty map,
     * registers it and starts a load whose LOADED result completes the switch.
     */
    private void switchCurrent(String newFilename, boolean mergePrevious) {
        // Update current file name
        AudioCacheMap map = getCacheMap(newFilename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(newFilename, cacheMap);
            startLoader(newFilename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (mergePrevious && cacheMap != null && map != cacheMap) {
                // Copy the entries of the previous map into this one
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // The name is set after any load has started; the LOADED result is applied only if this
        // name is still current when it arrives.
        currentFilename = newFilename;
    }

    /**
     * Returns true when the key is already pending, when a cached copy is found on disk, or when a
     * download was started. It returns false for a null map, an empty key, or no network.
     */
    @Override
    public final boolean download(String fromUri, boolean ignoreCache, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cache hit counts only when the file still exists on disk; otherwise it falls
            // through to a fresh download.
            if (!ignoreCache && cacheMap.isInCache(fromUri)) {
                String filename = cacheMap.getPath(fromUri);
                File file = new File(filename);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.mivorio.dev183678.app175554.extra.TO_PATH", filename);
                    localBroadcaster.sendBroadcast(localIntent);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Increase active download count
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                // The item is QUEUED and given a generated filename in the map's directory,
                // created first with mkdirs, before FileDownloader is started.
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String filename = cacheMap.generateFilename(fromUri);
                cacheMap.setFilename(fromUri, filename);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY", autoPlay);
                // The current cache filename travels with the download, so the receiver can tell
                // later whether the result belongs to the current file.
                downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // ignoreCache only bypasses the cache lookup above; the downloader is told not to
                // overwrite in every case.
                downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev183678.app175554.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                startService(downloadIntent);
                // Add to list of pending downloads
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A cancel request goes out only for QUEUED or DOWNLOADING items; status and counter are
     * updated when FileDownloader's CANCELLED broadcast returns.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.mivorio.dev183678.app175554.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev183678.app175554.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false without a map, with an empty key, when the network is unavailable, or when the
     * key is not in the cache. It returns true otherwise, including when the path is empty and
     * nothing changes.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isInCache(fromUri)) {
                final String filename = cacheMap.getPath(fromUri);
                if (filename != null && filename.length() > 0) {
                    File file = new File(filename);
                    if (file.exists()) {
                        // Delete the file in a background task
                        new FileDeleteTask(success -> {
                            // The map is updated only after a successful deletion, inside the
                            // task's callback.
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, filename);
                            } else {
                                broadcastFileError(fromUri,
                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
                            }
                        }).execute(filename);
                        return true;
                    }
                    else {
                        // Nothing to actually delete, just update
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() after onDestroy, when there is no map.
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }
    /**
     * The broadcast helpers below send through localBroadcaster with CATEGORY_DEFAULT, so only
     * receivers in this process see them.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", from);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(localIntent);
    }
    final void broadcastDownloading(String from, String to) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", from);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(localIntent);
    }
    final void broadcastDeleted(String from, String to) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", from);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(localIntent);
    }
    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(localIntent);
    }
    /**
     * Carries both a message and the file, while broadcastError sends the same action with an
     * empty FILE and no message.
     */
    final void broadcastFileError(String filename, String error) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.ERROR_MESSAGE", error);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FILE", filename);
        localBroadcaster.sendBroadcast(localIntent);
    }
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FILE", "");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Persists a not-found flag under "notfound_" plus the name in private preferences, which
     * preload reads; apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * A name equal to loadingFilename is not loaded again. loadingFilename is set before the
     * service starts so the result can be matched, and a matching nextFilename is cleared so the
     * queued load is not repeated.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev183678.app175554.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(nextFilename))
                    nextFilename = "";
            }
        }
    }
    final void broadcastLoaded(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(localIntent);
    }

    final void broadcastSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * A null key or a null set counts as not pending.
     */
    final boolean isPending(String downloadKey) {
        if (pendingDownloads != null && downloadKey != null)
            return pendingDownloads.contains(downloadKey);
        return false;
    }

    /**
     * The set is recreated on demand after removals have nulled it.
     */
    private void addPending(String downloadKey) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(downloadKey);
    }

    /**
     * Worked example: a change at 1000 ms with the last save at 900 ms means unsaved. A save
     * started at 1100 ms makes this false once its SAVED broadcast arrives, until the next status
     * change or load.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name through startSaver.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }
    private void startSaver(String filename, AudioCacheMap map) {
        // A request for the file already being saved is dropped; an empty name or a null map is
        // ignored.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver picks the map up from the shared map registry
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev183678.app175554.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time, not the finish time, becomes lastSaveTime on SAVED.
            saveStartTime = System.currentTimeMillis();
            // From API 26 the saver is started as a foreground service.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * The builder is shared by the notifications in download() and the progress handler. It is
     * ongoing and alerts only once, so frequent progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Monitor changes and update tracking data
    private CacheOperations.StatusListener statusListener = (downloadKey, newStatus) -> {
        // Each status change moves lastChangeTime, so changes stay unsaved until a save that
        // starts later completes. The change is then re-broadcast with the status enum's name and
        // the key, and passed to listener when one is set.
        lastChangeTime = System.currentTimeMillis();
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev183678.app175554.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.STATUS", newStatus.name());
        localIntent.putExtra("com.mivorio.dev183678.app175554.extra.FILE", downloadKey);
        localBroadcaster.sendBroadcast(localIntent);
        if (listener != null)
            listener.onStatusChanged(downloadKey, newStatus);
    };
}
