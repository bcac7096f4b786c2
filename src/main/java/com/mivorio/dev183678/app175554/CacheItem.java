package com.mivorio.dev183678.app175554;

/**
 * What the audio cache knows of one download key (a track's URL): whether its file is downloaded,
 * the name of that file in the cache directory, the item's status and the saved playback progress.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    /** The file's name in the cache directory, "" while none is given. */
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** The saved playback position. */
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        fileName = other.fileName;
        status = other.status;
        progress = other.progress;
    }

    /** A new item that is not downloaded, has no file and the status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
