package com.mivorio.dev183678.app175554;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The list a radio screen shows and the audio service plays: its items, the current index and how
 * the list moves on (shuffle, repeat, automatic advance). Its id is the class name of the screen
 * that owns it, so two lists with the same id are versions of one list.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Whether the list moves on by itself when a track ends (AUTOMATIC) or only when asked to
     * (MANUAL).
     */
    public enum ExpandMode {
        AUTOMATIC,
        MANUAL
    }

    /** Why the list moves to another track: asked for (MANUAL) or because a track ended. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String title;
    public String author;
    public String image;
    public String description;
    public String link;
    /** The folder under the app's assets that asset items are relative to. */
    public String assetFolder;

    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The playback state of the service playing this list, shown in the rows. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    // shuffle: the indexes played this round and the way back for previous()
    private final Set<Integer> played = new HashSet<Integer>();
    private final ArrayDeque<Integer> history = new ArrayDeque<Integer>();
    private final Random random = new Random();

    private static Playlist defaultPlaylist;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Called before a new version of a list is handed to the audio service. Returns the shared
     * empty list (id null, matching no screen's list) that stands for "no list", creating it on
     * first use and putting it back to its start.
     */
    public static synchronized Playlist beginSync() {
        if (defaultPlaylist == null)
            defaultPlaylist = new Playlist(null, "");
        defaultPlaylist.items.clear();
        defaultPlaylist.setCurrentIndex(-1);
        defaultPlaylist.state = AudioService.PlaybackState.Stopped;
        return defaultPlaylist;
    }

    /**
     * True when the track type arrays hold an entry (with a location) that is a list of tracks to
     * fetch, so the screen's list is built by expanding it.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            String file = files[i];
            if ((file != null) && (file.trim().length() > 0)
                    && AudioItem.Type.fromCode(types[i], file).isExpandable())
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; an index out of range means no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
        if (currentIndex != -1)
            played.add(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The location of the track at the index (the key of its cache record), or null. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.location : null;
    }

    /** The first index of an item that is the same as the given one, or -1. */
    public int indexOfItem(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (item.isSameAs(items.get(i)))
                    return i;
            }
        }
        return -1;
    }

    /** The first index of an item with this location, or -1. */
    public int indexOfLocation(String location) {
        if (location != null) {
            for (int i = 0; i < items.size(); i++) {
                if (location.equals(items.get(i).location))
                    return i;
            }
        }
        return -1;
    }

    /** Another version of the same list: both have the same id. */
    public boolean matches(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean isSame(Playlist other) {
        return other == this;
    }

    /**
     * Moves to the next track and returns its index, or -1 (index unchanged) when there is none.
     * A track that ended (AUTOMATIC) is repeated under ONE_TRACK and ends the list under the
     * MANUAL expand mode. Sequentially the list wraps after its last track under ALL_TRACKS or
     * when asked for; shuffled it plays each track once per round in a random order, starting a
     * new round on the same terms.
     */
    public int next(AdvanceType advanceType) {
        if (items.isEmpty())
            return -1;

        if (advanceType == AdvanceType.AUTOMATIC) {
            if (expandMode == ExpandMode.MANUAL)
                return -1;
            if ((repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
                return currentIndex;
        }

        boolean wrap = (repeatMode == RepeatMode.ALL_TRACKS) || (advanceType == AdvanceType.MANUAL);
        int next;
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (items.size() > 1)) {
            List<Integer> candidates = unplayed();
            if (candidates.isEmpty()) {
                if (!wrap)
                    return -1;
                played.clear();
                candidates = unplayed();
            }
            next = candidates.get(random.nextInt(candidates.size()));
            if (currentIndex != -1)
                history.push(currentIndex);
        } else {
            next = currentIndex + 1;
            if (next >= items.size()) {
                if (!wrap)
                    return -1;
                next = 0;
            }
        }

        setCurrentIndex(next);
        return currentIndex;
    }

    private List<Integer> unplayed() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if ((i != currentIndex) && !played.contains(i))
                list.add(i);
        }
        return list;
    }

    /**
     * Moves back and returns the new index, or -1 for an empty list. Shuffled, it goes back the
     * way next() came; otherwise to the track before, wrapping to the last under ALL_TRACKS and
     * staying on the first otherwise.
     */
    public int previous() {
        if (items.isEmpty())
            return -1;

        int previous;
        if ((shuffleMode == ShuffleMode.SHUFFLE) && !history.isEmpty()) {
            played.remove(currentIndex);
            previous = history.pop();
        } else {
            previous = currentIndex - 1;
            if (previous < 0)
                previous = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }

        setCurrentIndex(previous);
        return currentIndex;
    }

    /**
     * Builds a list: from the four resource arrays (loadResources, then build) or, for lists that
     * have entries to fetch, by expanding the arrays (expand, then toPlaylist). An expansion runs
     * on the caller's thread and can be cancelled from another one.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 15000;

        /** The id of the list: the class name of the screen that owns it. */
        public String ownerClass;
        public String title;
        public String author;
        public String image;
        public String description;
        public String link;
        public String assetPath;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /** A list owned by this screen, titled with its title. */
        public PlaylistExpander(Context context) {
            ownerClass = context.getClass().getName();
            if (context instanceof Activity) {
                CharSequence t = ((Activity) context).getTitle();
                title = (t != null) ? t.toString() : null;
            }
        }

        public PlaylistExpander(String id, String title) {
            this.ownerClass = id;
            this.title = title;
        }

        /** Adds the entries of the four arrays as they are, without fetching anything. */
        public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromCode(at(trackTypes, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the entries of the arrays, fetching every list entry and putting the tracks it
         * names in its place. A list that can't be fetched fails the expansion; cancel stops it.
         * Either way toPlaylist then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state == State.CANCELLED)
                return this;
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length; i++) {
                    if (state == State.CANCELLED)
                        return this;
                    AudioItem.Type type = AudioItem.Type.fromCode(at(trackTypes, i), files[i]);
                    if (type.isExpandable()) {
                        items.addAll(parse(fetch(files[i]), files[i], at(titles, i),
                                at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                synchronized (this) {
                    if (state == State.RUNNING)
                        state = State.DONE;
                }
            } catch (IOException e) {
                synchronized (this) {
                    if (state == State.RUNNING)
                        state = State.FAILED;
                }
            }
            return this;
        }

        /** Stops an expansion in progress (or one not yet started) and drops its result. */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The list built by the last expand, or null when it failed or was cancelled. */
        public Playlist toPlaylist() {
            return (state == State.DONE) ? build() : null;
        }

        /** The list of the entries added so far. */
        public Playlist build() {
            Playlist playlist = new Playlist(ownerClass, title);
            playlist.author = author;
            playlist.image = image;
            playlist.description = description;
            playlist.link = link;
            playlist.assetFolder = assetPath;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        private static String at(String[] array, int index) {
            return ((array != null) && (index < array.length)) ? array[index] : null;
        }

        /**
         * Downloads the list on a thread of its own and waits for it, looking every 100 ms
         * whether the expansion was cancelled; a cancel ends the wait at once.
         */
        private String fetch(final String url) throws IOException {
            FutureTask<String> download = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws IOException {
                    return download(url);
                }
            });
            Thread thread = new Thread(download, "PlaylistExpander");
            thread.setDaemon(true);
            thread.start();
            while (true) {
                if (state == State.CANCELLED) {
                    download.cancel(true);
                    throw new IOException("cancelled");
                }
                try {
                    return download.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // not yet; look again
                } catch (InterruptedException e) {
                    download.cancel(true);
                    throw new InterruptedIOException("interrupted");
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    throw (cause instanceof IOException) ? (IOException) cause : new IOException(cause);
                }
            }
        }

        private static String download(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);
                try (InputStream in = c.getInputStream()) {
                    return new String(readAll(in), StandardCharsets.UTF_8);
                }
            } finally {
                c.disconnect();
            }
        }

        /**
         * The tracks of a fetched list: a .pls ("[playlist]" with FileN, TitleN, LengthN) or an
         * .m3u (locations, each optionally after "#EXTINF:length,title"). Relative locations are
         * taken from the list's address. A length of -1 or none is a live stream, a length above 0
         * a remote file. An entry without a title gets the list entry's title.
         */
        static List<AudioItem> parse(String text, String listUrl, String title, String description)
                throws IOException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            String[] lines = text.replace("\uFEFF", "").split("\r\n|\r|\n");
            int first = 0;
            while ((first < lines.length) && (lines[first].trim().length() == 0))
                first++;
            if ((first < lines.length) && lines[first].trim().equalsIgnoreCase("[playlist]")) {
                TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (int i = first + 1; i < lines.length; i++) {
                    String line = lines[i].trim();
                    int eq = line.indexOf('=');
                    if (eq <= 0)
                        continue;
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    String value = line.substring(eq + 1).trim();
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                            : key.startsWith("length") ? 2 : -1;
                    if (field < 0)
                        continue;
                    int number;
                    try {
                        number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String[] entry = entries.get(number);
                    if (entry == null) {
                        entry = new String[3];
                        entries.put(number, entry);
                    }
                    entry[field] = value;
                }
                for (String[] entry : entries.values()) {
                    if ((entry[0] != null) && (entry[0].length() > 0))
                        result.add(track(listUrl, entry[0], entry[1], entry[2], title, description));
                }
            } else {
                String length = null;
                String entryTitle = null;
                for (int i = first; i < lines.length; i++) {
                    String line = lines[i].trim();
                    if (line.length() == 0)
                        continue;
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        length = ((comma >= 0) ? info.substring(0, comma) : info).trim();
                        entryTitle = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        result.add(track(listUrl, line, entryTitle, length, title, description));
                        length = null;
                        entryTitle = null;
                    }
                }
            }
            return result;
        }

        private static AudioItem track(String listUrl, String location, String entryTitle,
                                       String length, String title, String description)
                throws IOException {
            String absolute = new URL(new URL(listUrl), location).toString();
            long seconds = -1;
            if (length != null) {
                try {
                    seconds = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    seconds = -1;
                }
            }
            AudioItem.Type type = (seconds > 0) ? AudioItem.Type.REMOTE : AudioItem.Type.STREAM;
            String name = ((entryTitle != null) && (entryTitle.length() > 0)) ? entryTitle : title;
            return new AudioItem(absolute, name, description, type);
        }
    }

    /**
     * A list kept in a file of the app (a JSON object with the time it was written): open reads
     * the file and its timestamp, read gives the list, write stores one. A store can be cancelled
     * from another thread by setting its state to CANCELLED.
     */
    public static class PlaylistStore {
        public enum StoreState {
            NEW,
            OPENING,
            OPEN,
            READING,
            READ,
            WRITING,
            WRITTEN,
            CANCELLED,
            FAILED
        }

        public volatile StoreState state = StoreState.NEW;
        /** When the file was written (milliseconds since the epoch); set by open and write. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject content;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isOpening() {
            return state == StoreState.OPENING;
        }

        public boolean isReading() {
            return state == StoreState.READING;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, one that
         * can't be read or parsed an IOException.
         */
        public void open(Context context, String filename) throws IOException {
            if (!setState(StoreState.NEW, StoreState.OPENING))
                return;
            try {
                byte[] bytes;
                try (FileInputStream in = context.openFileInput(filename)) {
                    bytes = readAll(in);
                }
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                long time = json.getLong("timestamp");
                json.getJSONObject("playlist");
                content = json;
                timestamp = time;
                setState(StoreState.OPENING, StoreState.OPEN);
            } catch (JSONException e) {
                setState(StoreState.OPENING, StoreState.FAILED);
                throw new IOException("unreadable playlist file " + filename, e);
            } catch (IOException e) {
                setState(StoreState.OPENING, StoreState.FAILED);
                throw e;
            }
        }

        /** The list of the opened file, or null when the store was cancelled. */
        public Playlist read(Context context) throws IOException {
            if (!setState(StoreState.OPEN, StoreState.READING)) {
                if (isCancelled())
                    return null;
                throw new IOException("playlist file not open");
            }
            try {
                JSONObject json = content.getJSONObject("playlist");
                Playlist result = new Playlist(optString(json, "id"), optString(json, "title"));
                result.author = optString(json, "author");
                result.image = optString(json, "image");
                result.description = optString(json, "description");
                result.link = optString(json, "link");
                result.assetFolder = optString(json, "assetFolder");
                result.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        return null;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("location"), optString(o, "title"),
                            optString(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = optString(o, "album");
                    item.artist = optString(o, "artist");
                    item.year = optString(o, "year");
                    item.details = optString(o, "details");
                    result.items.add(item);
                }
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                if (!setState(StoreState.READING, StoreState.READ))
                    return null;
                playlist = result;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(StoreState.READING, StoreState.FAILED);
                throw new IOException("unreadable playlist", e);
            }
        }

        /** Writes the list with the current time as its timestamp. */
        public void write(Context context, String filename) throws IOException {
            if (!setState(StoreState.NEW, StoreState.WRITING) && !setState(StoreState.READ, StoreState.WRITING))
                throw new IOException("playlist store is " + state);
            try {
                if (playlist == null)
                    throw new IOException("no playlist to write");
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                JSONObject list = new JSONObject();
                list.put("id", playlist.id);
                list.put("title", playlist.title);
                list.put("author", playlist.author);
                list.put("image", playlist.image);
                list.put("description", playlist.description);
                list.put("link", playlist.link);
                list.put("assetFolder", playlist.assetFolder);
                list.put("expandMode", playlist.expandMode.name());
                list.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("location", item.location);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("details", item.details);
                    array.put(o);
                }
                list.put("items", array);
                json.put("playlist", list);
                byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                if (isCancelled())
                    throw new IOException("cancelled");
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                timestamp = now;
                if (!setState(StoreState.WRITING, StoreState.WRITTEN))
                    throw new IOException("cancelled");
            } catch (JSONException e) {
                setState(StoreState.WRITING, StoreState.FAILED);
                throw new IOException("playlist not written", e);
            } catch (IOException e) {
                setState(StoreState.WRITING, StoreState.FAILED);
                throw e;
            }
        }

        /** Moves from one state to the next unless another thread has moved it (cancelled it). */
        private synchronized boolean setState(StoreState from, StoreState to) {
            if (state != from)
                return false;
            state = to;
            return true;
        }

        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key, null);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
