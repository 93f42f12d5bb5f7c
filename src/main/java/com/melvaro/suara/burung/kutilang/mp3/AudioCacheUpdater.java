package com.melvaro.suara.burung.kutilang.mp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not the cache service's current one
 * (SET_DOWNLOADED): the map registered under that name, else the file's map (a new one when there
 * is no file), gets the key's path, locked and DOWNLOADED, and is saved. Then SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.cacheNotification(this));
        String fileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.KEY");
        String path = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PATH");
        Intent resultIntent = new Intent("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setPath(key, path);
            cacheMap.setLocked(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, fileName);
            resultIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PATH", path);
            resultIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent =
                    intent.getParcelableExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY_INTENT");
            resultIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
        } catch (IOException e) {
            // Reported as ERROR
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
