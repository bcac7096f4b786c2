package com.mivorio.dev183678.app175554;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app file of that
 * name, and broadcasts SAVED or ERROR with the FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev183678.app175554.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache file services while they run in the foreground. */
    static Notification fileNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String event = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                event = "SAVED";
            } catch (IOException | JSONException e) {
                event = "ERROR";
            }
        }
        Intent localIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + event);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
