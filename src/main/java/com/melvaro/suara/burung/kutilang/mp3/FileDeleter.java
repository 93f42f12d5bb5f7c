package com.melvaro.suara.burung.kutilang.mp3;

import android.os.AsyncTask;

final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean deleted);
    }

    FileDeleter(Callback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
