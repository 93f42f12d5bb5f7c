/*
 * Tests the track info sheet opened from a row's context menu. A local HttpServer on a free port
 * answers status-page and file requests, and one path waits on a semaphore so a lookup can be
 * cancelled mid-flight. sheet() flattens the dialog's six fields into one "a|b|...|" string, with
 * "-" for a hidden field, so each case is one comparison. The cases cover packaged tracks, a saved
 * playlist of streams, a remote file and a missing asset, direct StreamInfoFetcher calls and a
 * cancelled lookup.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The track info sheet: the row's context menu "Track info" looks up a packaged track's tags, a
 * remote file's tags or a live stream's status page (7.html, served here) and shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoTest {
    /**
     * A status page: comma-separated numbers, then the title; in the expected sheet 3 is the
     * listeners, 9 the peak, 100 the maximum, 2 the unique listeners and 128 the bitrate, and 1
     * shows as Online. The title keeps its comma and its &amp; becomes &.
     */
    private static final String LIVE = "<html><body>3,1,9,100,2,128,Kicau, Pagi &amp; Sore</body></html>";
    /**
     * Answered with 200 but not in the status form, so the sheet falls back to the generic title
     * and keeps this page.
     */
    private static final String BUSY = "<html><body>Server busy</body></html>";
    /**
     * The body for every other path, sent with status 404.
     */
    private static final String GONE = "<html>Not found</html>";

    private final AppHost host = new AppHost();
    /** Holds back the answer for /slow until the test lets it go */
    private final Semaphore slowAnswer = new Semaphore(0);
    private HttpServer server;
    private String base;

    @After
    public void stopServer() {
        // Frees any handler still waiting on /slow so stopping the server is not held up; ten
        // permits cover several waiting requests.
        slowAnswer.release(10);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndSurvivesTurning() throws Exception {
        ActivityController<Audio541944> controller = host.launch(null);
        // Tags read from the packaged file; the fifth field, the stream status, is hidden.
        String tagged = "Kutilang Pagi|Burung Kutilang|Suara Burung|2026|-|A sooty-headed bulbul calling at dawn.|";
        assertEquals(tagged, trackInfo(controller.get(), 0));
        // After recreation the same sheet is showing again with the same fields.
        controller.recreate();
        host.settle();
        assertEquals(tagged, sheet());
        // An untagged packaged track shows only its title and description.
        assertEquals("Kutilang Ngeplong|-|-|-|-|Long, clear bulbul notes.|", trackInfo(controller.get(), 2));
    }

    @Test
    public void savedPlaylistItemsShowTheirInfo() throws Exception {
        Audio541944 screen = launchSaved();
        assertEquals("Radio Kicau\n\nKicau, Pagi & Sore|-|-|-|Online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps|Live birds|", trackInfo(screen, 0));
        // A page not in the status form: the generic title, and the page is kept
        assertEquals("Radio Rusak|-|-|-|-|Broken radio|", trackInfo(screen, 1));
        // The screen keeps the page that could not be read as a status page.
        assertEquals(BUSY, screen.lastBadHtml);
        // Robolectric's retriever shadow now returns an artist for the remote URL, which the sheet
        // then shows.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Kicau");
        assertEquals("Kicau|Pak Kicau|-|-|-|Remote song|", trackInfo(screen, 2));
        // A packaged track that cannot be opened shows title and description only
        assertEquals("Hilang|-|-|-|-|Not packaged|", trackInfo(screen, 3));
    }

    @Test
    public void statusPageErrorsGiveNoInfo() throws Exception {
        serve();
        List<String> errors = new ArrayList<>();
        StreamInfoFetcher.Listener listener = new StreamInfoFetcher.Listener() {
            @Override
            public void onStreamInfo(TrackInfo info) {
                errors.add("info");
            }

            @Override
            public void onError(String html, int errorCode) {
                errors.add(errorCode + " " + html);
            }
        };
        // For base + "/gone/" the server answers 404 with GONE; after the server stops, the fetch
        // cannot connect. Both return the shared empty TrackInfo.
        assertSame(TrackInfo.none(), StreamInfoFetcher.fetch(base + "/gone/", listener));
        server.stop(0);
        assertSame(TrackInfo.none(), StreamInfoFetcher.fetch(base + "/live", listener));
        // A 404 is reported as -3 with the page, and a failed connection as -2 with no page.
        assertEquals(List.of("-3 " + GONE, "-2 null"), errors);
    }

    @Test
    public void cancelledLookupOpensNothing() throws Exception {
        Audio541944 screen = launchSaved();
        // A real worker thread runs the lookup, so the /slow request can block there while the
        // test cancels on the main thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        // Row 4 is the /slow stream, whose answer is held back.
        pick(screen, 4);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled while the request waits; then the answer is let through and the worker is
        // drained.
        progress.cancel();
        host.settle();
        slowAnswer.release();
        worker.shutdown();
        worker.awaitTermination(10, TimeUnit.SECONDS);
        host.settle();
        // The late answer opened no new dialog: the cancelled progress dialog is still the latest
        // and is hidden.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    private void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                // A /slow request waits here for a permit; the cached pool keeps other requests
                // served meanwhile.
                slowAnswer.acquireUninterruptibly();
            }
            // /live/7.html and any /slow path get LIVE, /broken/7.html gets BUSY, anything else
            // gets GONE; page is always one of these constants, so == picks out GONE.
            String page = path.equals("/live/7.html") || path.startsWith("/slow") ? LIVE
                    : path.equals("/broken/7.html") ? BUSY : GONE;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == GONE ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Writes a saved playlist of streams, a remote file and a missing asset, and starts the app. */
    private Audio541944 launchSaved() throws Exception {
        serve();
        // Written with single quotes, which become double quotes on write; the items are rows 0 to
        // 4 in the order the tests use them.
        String json = "{'timestamp':" + System.currentTimeMillis() + ",'id':'Audio541944/playlist_983400_622955_541944',"
                + "'ownerClassName':'" + Audio541944.class.getName() + "','items':["
                + "{'uri':'" + base + "/live','title':'Radio Kicau','description':'Live birds','type':'STREAM'},"
                + "{'uri':'" + base + "/broken','title':'Radio Rusak','description':'Broken radio','type':'STREAM'},"
                + "{'uri':'" + base + "/song.mp3','title':'Kicau','description':'Remote song','type':'URL'},"
                + "{'uri':'hilang.mp3','title':'Hilang','description':'Not packaged','type':'ASSET'},"
                + "{'uri':'" + base + "/slow','title':'Radio Lambat','type':'STREAM'}]}";
        try (FileOutputStream out = host.app.openFileOutput("Audio541944_playlist.json", 0)) {
            out.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        return host.<Audio541944>launch(null).get();
    }

    /** Closes what shows, opens the row's context menu as the list does and selects "Track info". */
    private void pick(Audio541944 screen, int row) {
        // Cancels a sheet still showing, so the latest dialog afterwards is the one this pick
        // opens.
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            open.cancel();
            host.settle();
        }
        RecyclerView list = screen.findViewById(R.id.recycler);
        AppHost.pickFromRowMenu(screen, list.getChildAt(row), R.string.audio_context_menu_track_info);
    }

    private String trackInfo(Audio541944 screen, int row) {
        pick(screen, row);
        host.settle();
        return sheet();
    }

    /** The sheet's fields, "-" for a hidden one */
    private static String sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder fields = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            // A field counts only while the dialog shows and the view is visible, so a closed
            // dialog gives "-" for every field.
            fields.append(dialog.isShowing() && text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
        }
        return fields.toString();
    }

}
