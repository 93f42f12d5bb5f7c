package com.melvaro.suara.burung.kutilang.mp3;

final class TrackInfo {
    private static final TrackInfo NONE = new TrackInfo();
    int status;
    int listeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String streamTitle = "";

    static TrackInfo none() {
        return NONE;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
