package com.melvaro.suara.burung.kutilang.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file of the app's files dir and registers the map with the cache service under
 * the file's name before it broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when
 * it cannot be read. MERGE_AND_DELETE is sent back as it came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", fileName);
        resultIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
