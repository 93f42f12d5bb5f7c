package com.melvaro.suara.burung.kutilang.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them were deleted.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
