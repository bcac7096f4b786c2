package com.mivorio.dev183678.app175554;

import java.util.Locale;

/**
 * A live station's Shoutcast status line, as its server's 7.html page gives it inside the page
 * body: seven comma-separated fields, current listeners, status (1 online, 0 offline), peak
 * listeners, max listeners, unique listeners, bitrate and the title of the song playing, for
 * example {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>}.
 */
final class StreamResult {
    /** No stream data: shown as the item's title only. Compared by reference. */
    private static final StreamResult EMPTY = new StreamResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private StreamResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamResult empty() {
        return EMPTY;
    }

    /** The song playing, "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The status line of a 7.html page: the text between the body tags (the whole page when it
     * has none). The song title is the rest after the sixth comma, so it may hold commas. Null
     * when there are fewer than seven fields or one of the first six is not a number.
     */
    static StreamResult parse(String page) {
        if (page == null)
            return null;
        String line = page;
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            if (start < 0)
                return null;
            int end = lower.indexOf("</body", start);
            line = page.substring(start + 1, (end >= 0) ? end : page.length());
        }
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
