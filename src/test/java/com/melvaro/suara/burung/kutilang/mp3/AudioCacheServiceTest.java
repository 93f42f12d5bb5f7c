/*
 * Drives AudioCacheService and FileDownloader through intents against a local HttpServer with four
 * paths: the app's own MP3 asset, an HTML page, a 404 and a slow stream. setUp starts the server
 * and registers one receiver, which reduces each broadcast to a short event string; progress
 * events carry the notification's current and maximum values, and error events carry the message
 * and FILE extra. Tests send DOWNLOAD, DELETE or the downloader's CANCEL action, then poll with
 * waitFor while the download runs on its own thread. They then check the map item, the file on
 * disk, the saved map file and whether the service has left the foreground.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The cache service's downloads and deletes, asked for by its intents, against a server on
 * 127.0.0.1: what it broadcasts, its map, its files and its foreground state.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.melvaro.suara.burung.kutilang.mp3.";
    /**
     * Filled by the receiver in arrival order; tests compare its tail or the whole list.
     */
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private byte[] mp3;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // The service instance itself, so tests can read its map and current file directly.
        cache = host.service(AudioCacheService.class);
        // The served bytes are the bundled asset, so the downloaded file can be compared byte for
        // byte.
        try (InputStream in = host.app.getAssets().open("kutilang_pagi.mp3")) {
            mp3 = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bird.mp3", x -> {
            accept = x.getRequestHeaders().getFirst("Accept");
            answer(x, 200, "audio/mpeg", mp3);
        });
        server.createContext("/page.mp3", x -> answer(x, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/gone.mp3", x -> answer(x, 404, "text/plain", new byte[1]));
        server.createContext("/slow.mp3", x -> {
            // 1 KB every 50 ms, for at most 5 s
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length of 100,000 matches the 100 chunks of 1000 bytes written below.
            x.sendResponseHeaders(200, 100_000);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // One filter covers the downloader's PROGRESS action and six of the cache service's
        // actions.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event is the action's last dotted segment, such as "DOWNLOADED".
                String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (event.equals("PROGRESS")) {
                    // The cache service has shown it by now
                    Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // For an asset of n bytes, the final progress event reads "PROGRESS n/n".
                    event += " " + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (event.equals("ERROR")) {
                    // Adding the message and the FILE extra lets an error be checked as one full
                    // string.
                    event += " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE") + " " + intent.getStringExtra(P + "extra.FILE");
                }
                events.add(event);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) returns without waiting for open exchanges, such as a slow stream still being
        // written.
        server.stop(0);
    }

    @Test
    public void downloadsAKeptFileThenFindsItAndDeletesIt() throws Exception {
        host.launch(null);
        String uri = base + "/bird.mp3";
        send("DOWNLOAD", uri);
        // SAVED closes the sequence: the download has finished and the map file has been written.
        waitFor(() -> events.contains("SAVED"));
        assertEquals("audio/*", accept);
        // Progress as the notification shows it, the last one at the end
        assertEquals(List.of("PROGRESS " + mp3.length + "/" + mp3.length, "DOWNLOADED", "SAVED"),
                events.subList(events.size() - 3, events.size()));
        // DOWNLOADING comes somewhere before the last three events, with any intermediate progress
        // events in between.
        assertTrue(events.subList(0, events.size() - 3).contains("DOWNLOADING"));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // A completed download is marked keep and lies in the current cache's directory.
        assertTrue(item.keep);
        File file = new File(cache.getPath(uri));
        assertEquals(cache.currentCache.getDirectory(), file.getParent());
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
        // Reading audio_cache.dat back through AudioCacheMap.load confirms the item was saved to
        // the file, not only held in memory.
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isSaved(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        send("DOWNLOAD", uri);
        // No download thread runs for a cached file, so one settle is enough before checking.
        host.settle();
        assertEquals(List.of("ALREADY_IN_CACHE"), events);
        // Nothing to download: the service does not stay in the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DELETE", uri);
        waitFor(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        // The delete removes the file, clears keep and puts the item back to READY.
        assertFalse(cache.getItem(uri).keep);
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInErrorWithoutAFile() throws Exception {
        for (String uri : new String[] {base + "/page.mp3", base + "/gone.mp3"}) {
            events.clear();
            send("DOWNLOAD", uri);
            waitFor(() -> events.stream().anyMatch(e -> e.startsWith("ERROR")));
            // The reason is the content type without its charset, or the HTTP status line.
            String reason = uri.endsWith("page.mp3") ? "text/html" : "404 Not Found";
            // The cache service passes the downloader's message on, with the track's URI in FILE
            assertEquals("ERROR Unable to download " + uri + ": " + reason + " " + uri, events.get(events.size() - 1));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
        host.launch(null);
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        // Settling lets the service start the download; a non-zero length shows the first bytes
        // are on disk.
        host.settle();
        File file = new File(cache.getPath(uri));
        waitFor(() -> file.length() > 0);
        // As the screen's context menu asks for it
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // The cancel names the track, a timestamp and the cache file the item belongs to.
        cancel.putExtra(P + "extra.FROM_URI", uri);
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFile);
        host.app.startService(cancel);
        waitFor(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
        // No DOWNLOADED event follows a cancel, and the partial file is gone.
        assertFalse(events.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDeleteIsBroadcastAsAnErrorAndKeepsTheItem() throws Exception {
        // A directory that is not empty cannot be deleted as a file
        File directory = new File(cache.currentCache.getDirectory(), "stuck.mp3");
        assertTrue(new File(directory, "inside").mkdirs());
        String uri = base + "/stuck.mp3";
        // The item's path is pointed at the directory through currentCache; the lock and
        // DOWNLOADED status then make it look like a kept download.
        cache.currentCache.setPath(uri, directory.getPath());
        cache.setLocked(uri, true);
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        send("DELETE", uri);
        waitFor(() -> !events.isEmpty());
        // The message names the path that could not be deleted, and FILE carries the track's URI.
        assertEquals(List.of("ERROR Unable to delete " + directory.getPath() + " " + uri), events);
        // A failed delete leaves keep and the DOWNLOADED status unchanged.
        assertTrue(cache.getItem(uri).keep);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
    }

    private void send(String action, String uri) {
        // An explicit intent to the cache service, with the action built from the prefix and the
        // only extra being the track's URI.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        host.app.startService(intent);
    }

    /** Settles the app until the downloader's thread has done what is awaited (10 s at most) */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep after each failed check gives about 10 s; the app is
        // settled before every check.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            host.settle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        // The failure message lists the events received so far.
        fail("still waiting; events " + events);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The header announces the exact body length before the body is written; close then ends
        // the exchange.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
