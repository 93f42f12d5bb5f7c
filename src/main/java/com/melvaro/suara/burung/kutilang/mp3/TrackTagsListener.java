package com.melvaro.suara.burung.kutilang.mp3;

/**
 * Receives the tags of a track on the main thread: null when none could be read.
 */
interface TrackTagsListener {
    void onTrackTags(TrackTags tags);
}
