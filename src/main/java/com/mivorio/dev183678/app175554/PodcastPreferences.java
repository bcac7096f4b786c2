package com.mivorio.dev183678.app175554;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio preferences the radio screens read when they start.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev183678.app175554.PodcastPreferences";
    private static final String PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /** The stored playback mode; STREAM when none (or an unknown one) is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        for (PlaybackMode mode : PlaybackMode.values()) {
            if (mode.name().equals(name))
                return mode;
        }
        return PlaybackMode.STREAM;
    }
}
