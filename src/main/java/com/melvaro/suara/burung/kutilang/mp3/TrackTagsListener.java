package com.melvaro.suara.burung.kutilang.mp3;

interface TrackTagsListener {
    void onTrackTags(TrackTags tags);
}
