package com.melvaro.suara.burung.kutilang.mp3;

final class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(StreamInfoFetcher.Listener listener) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
