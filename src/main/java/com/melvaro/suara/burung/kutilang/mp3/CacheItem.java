package com.melvaro.suara.burung.kutilang.mp3;

/**
 * One entry of the audio cache: the state of a track's download and of its playback, the name of
 * its file in the cache directory and whether that file is kept.
 */
final class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** Locked: the file is downloaded and kept */
    boolean keep;
    /** The file's name in the cache directory, or its full path when it lies elsewhere */
    String fileName = "";
    Status status = Status.NONE;
    /** Playback progress */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
