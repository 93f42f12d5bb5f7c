package com.melvaro.suara.burung.kutilang.mp3;

final class AudioCacheMap {
    interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile MapListener deleteListener;

    AudioCacheMap(MapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String key) { return false; }
    boolean isSaved(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    void setStatus(String key, CacheItem.Status status) { }
    void setLocked(String key, boolean locked) { }
    void setProgress(String key, int progress) { }
    String getPath(String key) { return ""; }
    void setPath(String key, String path) { }
    String getDirectory() { return ""; }
    String getTempPath(String key) { return ""; }
    void mergeFrom(AudioCacheMap other) { }
}
