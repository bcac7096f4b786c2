package com.mivorio.dev183678.app175554;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote file, executed with its URL. Fails
 * when the file can't be read or holds none of them.
 */
class UriTagInfoTask extends TrackInfoTask<String, AudioItem> {

    UriTagInfoTask(OnResultListener listener) {
        super(listener, null, null);
    }

    UriTagInfoTask(OnTrackInfoListener listener) {
        super(null, listener, null);
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        source = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
            return readTags(retriever, source, AudioItem.Type.REMOTE);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
