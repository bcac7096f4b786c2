package com.mivorio.dev183678.app175554;

import android.app.PendingIntent;

/**
 * What the radio screens ask of the audio cache (AudioCacheService) once it is bound.
 */
public interface CacheOperations {

    /** Told of every change of an item's status. */
    interface StatusListener {
        void onStatusChanged(String downloadKey, CacheItem.CacheItemStatus newStatus);
    }

    /**
     * Downloads the file of fromUri into the cache, unless ignoreCache is false and its file is
     * already there. With autoPlay the pendingIntent is sent once the file is in. False when the
     * download could not be started.
     */
    boolean download(String fromUri, boolean ignoreCache, boolean autoPlay, PendingIntent pendingIntent);

    boolean queueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    void setProgress(String downloadKey, int progress);

    void setStatus(String downloadKey, CacheItem.CacheItemStatus newStatus);

    void setDownloadFlag(String downloadKey, boolean isDownloaded);

    boolean isDownloaded(String downloadKey);

    boolean isInCache(String downloadKey);

    String getPath(String downloadKey);

    /** Merges the cache file newFilename into the current one and deletes it. */
    void preload(String newFilename);

    /** Makes newFilename the cache file the current map belongs to. */
    void setCurrent(String newFilename);
}
