package com.melvaro.suara.burung.kutilang.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged track from its asset file descriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackTagsListener listener;

    AssetInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // The platform throws for a file it cannot read
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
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
