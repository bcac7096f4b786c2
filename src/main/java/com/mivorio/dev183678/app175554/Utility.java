package com.mivorio.dev183678.app175554;

import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public final class Utility {
    private Utility() {
    }

    /**
     * A playback position in milliseconds as shown under the controls: "m:ss", or "h:mm:ss" from
     * one hour on. 75,000 gives "1:15", 3,725,000 gives "1:02:05"; a negative time shows as 0.
     */
    public static String formatTime(int millis) {
        long seconds = Math.max(0, millis) / 1000L;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.ROOT, "%d:%02d", minutes, secs);
    }
}
