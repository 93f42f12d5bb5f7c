package com.melvaro.suara.burung.kutilang.mp3;

import android.os.Environment;

/**
 * Tells whether the external storage, where the audio cache lives, can be written now.
 */
final class StorageChecker {
    private StorageChecker() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
