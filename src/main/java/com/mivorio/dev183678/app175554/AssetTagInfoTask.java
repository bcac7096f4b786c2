package com.mivorio.dev183678.app175554;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an asset file, executed with the file's
 * descriptor, which it closes. Fails when the file can't be read or holds none of them.
 */
class AssetTagInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    AssetTagInfoTask(OnResultListener listener) {
        super(listener, null, null);
    }

    AssetTagInfoTask(OnTrackInfoListener listener) {
        super(null, listener, null);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever, null, AudioItem.Type.ASSET);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
