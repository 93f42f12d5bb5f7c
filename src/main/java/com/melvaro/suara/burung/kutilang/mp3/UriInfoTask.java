package com.melvaro.suara.burung.kutilang.mp3;

final class UriInfoTask extends TrackInfoTask<String> {
    UriInfoTask(TrackTagsListener listener) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
