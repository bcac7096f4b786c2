package com.mivorio.dev183678.app175554;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file that is not the current one (AUDIO_CACHE_FILENAME) that the download of
 * KEY finished into the file PATH (action SET_DOWNLOADED). The map registered under that name is
 * changed, or else the one in the file (a new one while there is no file), and the file is
 * written. It broadcasts SAVED or ERROR with the extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev183678.app175554.";
    public static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String cacheFilename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String event = "ERROR";
        if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.recordDownload(key, new File(path).getName());
                map.save(this, cacheFilename);
                event = "SAVED";
            } catch (IOException | JSONException e) {
                event = "ERROR";
            }
        }
        Intent localIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + event);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
