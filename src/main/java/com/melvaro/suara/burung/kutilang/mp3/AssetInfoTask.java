package com.melvaro.suara.burung.kutilang.mp3;

import android.content.res.AssetFileDescriptor;

final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackTagsListener listener) {
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
