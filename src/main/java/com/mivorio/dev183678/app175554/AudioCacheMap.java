package com.mivorio.dev183678.app175554;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One audio cache: the items of its download keys (track URLs), with their files in the cache
 * directory. A map is kept in a cache file of the app's files (AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater); the service holds the current one. Status changes are told to the
 * statusListener, files the map deletes to the deleteListener.
 */
public class AudioCacheMap {

    /** Told of a file the map deleted: its download key, its path and whether it is gone. */
    public interface CacheDeleteListener {
        void onDeleted(String filename, String pathname, boolean isSuccess);
    }

    /** The map of no cache file. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Object FILE_LOCK = new Object();

    public volatile CacheDeleteListener deleteListener;
    public volatile CacheOperations.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory: "audio_cache" in the app's music folder on the shared storage, or in
     * the app's own files while the shared storage has none.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (base == null)
            base = context.getFilesDir();
        return new File(base, "audio_cache").getAbsolutePath();
    }

    public synchronized boolean isInCache(String downloadKey) {
        return downloadKey != null && items.containsKey(downloadKey);
    }

    public synchronized boolean isDownloaded(String downloadKey) {
        CacheItem item = (downloadKey != null) ? items.get(downloadKey) : null;
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item of downloadKey, or an empty item for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String downloadKey) {
        CacheItem item = (downloadKey != null) ? items.get(downloadKey) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String downloadKey) {
        CacheItem item = (downloadKey != null) ? items.get(downloadKey) : null;
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * The path of the file of downloadKey in the cache directory. A name that is no key of the map
     * but a plain file name (no separator) gives that file's path; anything else gives "".
     */
    public synchronized String getPath(String downloadKey) {
        if (downloadKey == null)
            return "";
        CacheItem item = items.get(downloadKey);
        String name = downloadKey;
        if (item != null)
            name = item.fileName;
        else if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
            return "";
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getAbsolutePath();
    }

    private CacheItem itemOf(String downloadKey) {
        CacheItem item = items.get(downloadKey);
        if (item == null) {
            item = new CacheItem();
            items.put(downloadKey, item);
        }
        return item;
    }

    /**
     * Sets the status of downloadKey, adding the item when the map lacks it, and tells the
     * statusListener when the status changed.
     */
    public void setStatus(String downloadKey, CacheItem.CacheItemStatus newStatus) {
        if (downloadKey == null || downloadKey.length() == 0 || newStatus == null)
            return;
        boolean changed;
        synchronized (this) {
            CacheItem item = itemOf(downloadKey);
            changed = item.status != newStatus;
            item.status = newStatus;
        }
        CacheOperations.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(downloadKey, newStatus);
    }

    public synchronized void setDownloaded(String downloadKey, boolean isDownloaded) {
        if (downloadKey != null && downloadKey.length() > 0)
            itemOf(downloadKey).downloaded = isDownloaded;
    }

    public synchronized void setFilename(String downloadKey, String fileName) {
        if (downloadKey != null && downloadKey.length() > 0)
            itemOf(downloadKey).fileName = (fileName != null) ? fileName : "";
    }

    public synchronized void setProgress(String downloadKey, int progress) {
        if (downloadKey != null && downloadKey.length() > 0)
            itemOf(downloadKey).progress = progress;
    }

    /**
     * Records a finished download of a map that is not the current one: downloaded, its file and
     * DOWNLOADED, without telling the listeners (they belong to the current map's service).
     */
    synchronized void recordDownload(String downloadKey, String fileName) {
        CacheItem item = itemOf(downloadKey);
        item.downloaded = true;
        item.fileName = (fileName != null) ? fileName : "";
        item.status = CacheItem.CacheItemStatus.DOWNLOADED;
    }

    /**
     * A file name for the download of downloadKey in the cache directory: the last segment of its
     * path (characters other than letters, digits, '.', '_' and '-' replaced by '_'), numbered
     * "name-1.ext", "name-2.ext", ... while a file of that name exists or another key uses it.
     */
    public synchronized String generateFilename(String downloadKey) {
        String path = (downloadKey != null) ? downloadKey : "";
        int cut = path.indexOf('?');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0)
            path = path.substring(0, cut);
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int hostEnd = path.indexOf('/', scheme + 3);
            path = (hostEnd >= 0) ? path.substring(hostEnd) : "";
        }
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.replace(".", "").length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        String candidate = name;
        for (int number = 1; isTaken(directory, candidate, downloadKey); ++number)
            candidate = base + "-" + number + extension;
        return candidate;
    }

    private boolean isTaken(File directory, String fileName, String downloadKey) {
        if (new File(directory, fileName).exists())
            return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(downloadKey) && fileName.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    /**
     * Adds the items of other to this map; other's items are the newer ones. For a key both maps
     * hold, a downloaded item is kept over one that is not; when both are downloaded to different
     * files, other's item is taken and this map's file is deleted (told to the deleteListener).
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> theirs = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                theirs.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        List<String[]> deletes = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine != null && mine.downloaded && !their.downloaded)
                    continue;
                if (mine != null && mine.downloaded && their.downloaded &&
                        mine.fileName.length() > 0 && !mine.fileName.equals(their.fileName))
                    deletes.add(new String[]{entry.getKey(), getPath(entry.getKey())});
                items.put(entry.getKey(), their);
            }
        }
        for (String[] delete : deletes) {
            File file = new File(delete[1]);
            boolean success = !file.exists() || file.delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(delete[0], delete[1], success);
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("downloaded", item.downloaded);
            itemJson.put("fileName", item.fileName);
            itemJson.put("status", item.status.name());
            itemJson.put("progress", item.progress);
            json.put(entry.getKey(), itemJson);
        }
        return new JSONObject().put("items", json);
    }

    synchronized void readJson(JSONObject json) throws JSONException {
        JSONObject itemsJson = json.getJSONObject("items");
        for (Iterator<String> keys = itemsJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject itemJson = itemsJson.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.downloaded = itemJson.optBoolean("downloaded");
            item.fileName = itemJson.optString("fileName", "");
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(itemJson.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheItemStatus.NONE;
            }
            item.progress = itemJson.optInt("progress");
            items.put(key, item);
        }
    }

    /** Writes this map to the app file filename. */
    void save(Context context, String filename) throws IOException, JSONException {
        synchronized (FILE_LOCK) {
            // Taken under the lock, so of two saves of one map the later one writes the later state.
            byte[] bytes = toJson().toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
        }
    }

    /**
     * The map kept in the app file filename. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        byte[] bytes;
        synchronized (FILE_LOCK) {
            try (InputStream in = context.openFileInput(filename)) {
                bytes = Playlist.readAll(in);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        map.readJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        return map;
    }
}
