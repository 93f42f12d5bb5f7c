package com.melvaro.suara.burung.kutilang.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file of the app's files dir, then
 * broadcasts SAVED, or ERROR when no map is registered or the file cannot be written. Started with
 * startForegroundService, it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, cacheNotification(this));
        String fileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent resultIntent = new Intent("com.melvaro.suara.burung.kutilang.mp3.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /** The notice of a foreground save, on the cache service's channel */
    static Notification cacheNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
