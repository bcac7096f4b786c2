package com.mivorio.dev183678.app175554;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup run while the progress dialog shows: a live station's status line
 * (ShoutcastInfoTask) or a file's tags (AssetTagInfoTask, UriTagInfoTask). The result goes to the
 * listener form the screen gave, on the main thread. A lookup cancelled with cancel() reports
 * nothing; one that fails reports its failure.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Completed with the stream status (StreamResult.empty() for a file), or given up. */
    interface OnResultListener {
        void onTaskCancelled();

        void onTaskCompleted(StreamResult result);
    }

    /** A file's tags (title, artist, album, year), or null when none could be read. */
    interface OnTrackInfoListener {
        void onTrackInfo(AudioItem trackInfo);
    }

    /** A station's status line, or the failure of its lookup with the status of that failure. */
    interface ResolveCallback {
        void onResolved(StreamResult result);

        void onFailure(String streamUrl, int status);
    }

    private final OnResultListener resultListener;
    private final OnTrackInfoListener trackInfoListener;
    private final ResolveCallback resolveCallback;

    /** What is looked up, and why the lookup failed, both set by doInBackground. */
    String source;
    int failure;

    TrackInfoTask(OnResultListener resultListener, OnTrackInfoListener trackInfoListener,
            ResolveCallback resolveCallback) {
        this.resultListener = resultListener;
        this.trackInfoListener = trackInfoListener;
        this.resolveCallback = resolveCallback;
    }

    /** A null result is a failed lookup. */
    @Override
    protected void onPostExecute(Result result) {
        if (result == null) {
            if (resultListener != null)
                resultListener.onTaskCancelled();
            if (trackInfoListener != null)
                trackInfoListener.onTrackInfo(null);
            if (resolveCallback != null)
                resolveCallback.onFailure(source, failure);
            return;
        }
        StreamResult stream = (result instanceof StreamResult) ? (StreamResult) result : StreamResult.empty();
        if (resultListener != null)
            resultListener.onTaskCompleted(stream);
        if (trackInfoListener != null)
            trackInfoListener.onTrackInfo((result instanceof AudioItem) ? (AudioItem) result : null);
        if (resolveCallback != null)
            resolveCallback.onResolved(stream);
    }

    /**
     * The tags of the file the retriever was given, as an item at location with title, artist,
     * album and year; null when the file holds none of them.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String location, AudioItem.Type type) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((title == null) && (artist == null) && (album == null) && (year == null))
            return null;
        AudioItem tags = new AudioItem(location, title, null, type);
        tags.artist = artist;
        tags.album = album;
        tags.year = year;
        return tags;
    }
}
