package com.mivorio.dev183678.app175554;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the app file FILENAME, registers it with AudioCacheService under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE of
 * the request. With MERGE_AND_DELETE the service merges the loaded map into its current one and
 * deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev183678.app175554.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        boolean merge = intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false);
        String event;
        if (filename == null || filename.length() == 0) {
            event = "ERROR";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
                event = "LOADED";
            } catch (FileNotFoundException e) {
                event = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                event = "ERROR";
            }
        }
        Intent localIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PREFIX + "extra.FILENAME", filename);
        localIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
