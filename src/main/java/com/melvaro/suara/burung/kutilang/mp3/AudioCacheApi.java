package com.melvaro.suara.burung.kutilang.mp3;

import android.app.PendingIntent;

/**
 * What the audio cache service offers its bound clients: downloads, deletes and the state of the
 * cached tracks, each keyed by its URI.
 */
interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isSaved(String key);

    void setLocked(String key, boolean locked);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    String getPath(String key);
}
