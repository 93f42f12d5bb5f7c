package com.melvaro.suara.burung.kutilang.mp3;

final class StreamInfoFetcher {
    interface Listener {
        void onStreamInfo(TrackInfo info);

        void onError(String html, int errorCode);
    }
}
