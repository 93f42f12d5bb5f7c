package com.melvaro.suara.burung.kutilang.mp3;

/**
 * Looks up the status of a live stream. Errors reach the listener from the background thread;
 * the status, or TrackInfo.none() after an error, comes on the main thread.
 */
final class StreamInfoTask extends TrackInfoTask<String> {
    private final StreamInfoFetcher.Listener listener;

    StreamInfoTask(StreamInfoFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        return StreamInfoFetcher.fetch(params[0], listener);
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onStreamInfo((TrackInfo) result);
    }
}
