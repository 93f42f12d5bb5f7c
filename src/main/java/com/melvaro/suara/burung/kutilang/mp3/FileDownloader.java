package com.melvaro.suara.burung.kutilang.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URI to a file and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by
 * local broadcasts that carry the request's extras. Requests run one after the other on the
 * service's own worker thread, so a CANCEL, handled at once in onStartCommand, reaches a download
 * that is running or still waiting: it ends as CANCELLED and leaves no partial file.
 */
public class FileDownloader extends Service {
    private ExecutorService worker;
    private LocalBroadcastManager broadcaster;
    /** The latest cancel time of each URI: a download of it asked for until then is cancelled */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /** The running download's request and connection */
    private volatile Intent running;
    private volatile HttpURLConnection connection;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = "com.melvaro.suara.burung.kutilang.mp3.FileDownloader.action.CANCEL".equals(intent.getAction());
        if (cancel) {
            cancelTimes.put(intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI"),
                    intent.getLongExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TIMESTAMP", System.currentTimeMillis()));
            // Closing the connection also ends a read that waits on the server
            Intent request = running;
            HttpURLConnection current = connection;
            if ((request != null) && (current != null) && isCancelled(request)) {
                current.disconnect();
            }
        }
        // Every start ends in turn on the worker, so the service stops after the last one
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI"));
        return (cancelTime != null) &&
                (request.getLongExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TIMESTAMP", 0) <= cancelTime);
    }

    private void download(Intent request) {
        String uri = request.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH"));
        String error = null;
        // The file once the answer is being written to it
        File partial = null;
        running = request;
        if (!isCancelled(request)) {
            broadcaster.sendBroadcast(result(request, "DOWNLOADING"));
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(uri).openConnection();
                connection = c;
                String accept = request.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.ACCEPT_HEADER");
                if (accept != null) {
                    c.setRequestProperty("Accept", accept);
                }
                int code = c.getResponseCode();
                // The MIME type without its parameters, as in "text/html; charset=utf-8"
                String type = (c.getContentType() != null)
                        ? c.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> unacceptable =
                        request.getStringArrayListExtra("com.melvaro.suara.burung.kutilang.mp3.extra.UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK) {
                    error = code + " " + c.getResponseMessage();
                } else if ((unacceptable != null) && unacceptable.contains(type)) {
                    error = type;
                } else {
                    partial = file;
                    copy(request, c, file);
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }
        running = null;
        boolean cancelled = isCancelled(request);
        if ((partial != null) && (cancelled || (error != null))) {
            partial.delete();
        }
        if (cancelled) {
            broadcaster.sendBroadcast(result(request, "CANCELLED"));
        } else if (error != null) {
            broadcaster.sendBroadcast(result(request, "ERROR").putExtra(
                    "com.melvaro.suara.burung.kutilang.mp3.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_download, uri, error)));
        } else {
            broadcaster.sendBroadcast(result(request, "DOWNLOADED"));
        }
    }

    /** Writes the answer to the file until it ends or the download is cancelled */
    private void copy(Intent request, HttpURLConnection c, File file) throws IOException {
        long total = c.getContentLength();
        long done = 0;
        long shown = 0;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; !isCancelled(request) && ((n = in.read(buffer)) != -1); ) {
                out.write(buffer, 0, n);
                done += n;
                // Progress at most four times a second, and once at the end
                long now = SystemClock.elapsedRealtime();
                if (now - shown >= 250) {
                    broadcaster.sendBroadcast(progress(request, done, total));
                    shown = now;
                }
            }
        }
        if (!isCancelled(request)) {
            broadcaster.sendBroadcast(progress(request, done, total));
        }
    }

    private Intent progress(Intent request, long done, long total) {
        return result(request, "PROGRESS")
                .putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PROGRESS_BYTES", done)
                .putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TOTAL_BYTES", total);
    }

    /** A broadcast with all the request's extras, its map file name among them */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
