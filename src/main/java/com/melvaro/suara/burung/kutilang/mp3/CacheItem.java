package com.melvaro.suara.burung.kutilang.mp3;

final class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR }

    boolean keep;
    String fileName;
    Status status = Status.NONE;

    static CacheItem empty() {
        return new CacheItem();
    }
}
