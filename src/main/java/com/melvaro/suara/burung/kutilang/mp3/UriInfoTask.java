package com.melvaro.suara.burung.kutilang.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URI.
 */
final class UriInfoTask extends TrackInfoTask<String> {
    private final TrackTagsListener listener;

    UriInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that opens remote sources
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // The platform throws for a source it cannot read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackTags((TrackTags) result);
    }
}
