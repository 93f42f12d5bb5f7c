package com.melvaro.suara.burung.kutilang.mp3;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from a track's tags.
 */
final class TrackTags {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     *
     * @return the tags, or null when the track has none of them
     */
    static TrackTags read(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (tags.artist == null && tags.album == null && tags.year == null) {
            return null;
        }
        return tags;
    }
}
