/*
 * Tests how the screen and its playlist manager service load, expand and save the playlist file,
 * under Robolectric. setUp listens for the manager's local broadcasts and records each one as a
 * short string, so every test can compare the exact sequence of outcomes. Before launch, each test
 * writes the playlist file into the app's file directory, and its content and age decide the path
 * taken. A recent file is loaded, while an old or unreadable file makes the screen expand the
 * track resource arrays. Other tests send SAVE, LOAD, EXPAND and CANCEL intents straight to the
 * service and call host.settle() after each step so queued work finishes before the asserts.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The screen's saved playlist: loaded at start, expanded from the track arrays, saved again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaylistManagerTest {
    /**
     * Broadcast actions are PREFIX + "broadcast." + name; "broadcast." is 10 characters, so
     * cutting PREFIX.length() + 10 leaves only the name.
     */
    private static final String PREFIX = "com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.";
    /**
     * Namespace of the manager's intent extras; the STATUS extra carries the reason a broadcast
     * was sent, such as STALE.
     */
    private static final String EXTRA = "com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.";
    private AppHost host;
    private File file;
    /**
     * Broadcasts in the order they arrived; tests compare the whole list, so an extra or missing
     * broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // The file the screen's manager reads and saves; getFileStreamPath resolves it in the
        // app's private files directory, where openFileOutput also writes.
        file = host.app.getFileStreamPath("Audio541944_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if the filter holds every one of its categories, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is
                // recorded as "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * Replaces the playlist file with one stamped age milliseconds in the past, holding a packaged
     * asset and a remote URL; it writes no repeat mode.
     */
    private void writePlaylist(long age) throws Exception {
        JSONObject json = new JSONObject()
                .put("timestamp", System.currentTimeMillis() - age)
                .put("id", "Audio541944/playlist_983400_622955_541944")
                .put("items", new org.json.JSONArray()
                        .put(new JSONObject().put("uri", "kutilang_pagi.mp3").put("title", "Pagi").put("type", "ASSET"))
                        .put(new JSONObject().put("uri", "http://localhost/song.mp3").put("title", "Remote song")
                                .put("type", "URL")));
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts only the children the list has laid out, so the result depends on the screen size
     * configured for the class.
     */
    private List<String> rows(Audio541944 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * While an expansion runs, the refresh item carries an action view (the spinner); afterwards
     * it has none.
     */
    private MenuItem refreshItem(Audio541944 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void savedPlaylistIsLoadedAtStartAndSavedWithTheScreensModes() throws Exception {
        // An hour old is young enough to be loaded here; two days, in the next test, is too old.
        writePlaylist(3600_000);
        // The repeat mode comes only from the screen's preferences, so seeing it in the saved file
        // shows that the save takes the screen's mode.
        host.app.getSharedPreferences("com.melvaro.suara.burung.kutilang.mp3.AudioActivity", 0)
                .edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio541944 screen = host.<Audio541944>launch(null).get();
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
        assertEquals(List.of("Pagi", "Remote song"), rows(screen));
        assertNotNull(refreshItem(screen));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("ONE_TRACK", saved.getString("repeatMode"));
        // Saving stamps a new time, so the hour-old timestamp was replaced by one within the last
        // minute.
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60_000);
    }

    @Test
    public void staleOrCorruptFileIsExpandedFromTheTrackArrays() throws Exception {
        List<String> titles = List.of(host.app.getResources().getStringArray(R.array.Audio541944_track_titles));
        // Two days old: the manager refuses it as STALE and the screen answers by expanding the
        // track arrays.
        writePlaylist(2 * 86400_000L);
        org.robolectric.android.controller.ActivityController<Audio541944> controller = host.launch(null);
        Audio541944 screen = controller.get();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(titles, rows(screen));
        assertNull(refreshItem(screen).getActionView());

        // The first screen is torn down and its queued work settled before the file is
        // overwritten, so nothing from it lands after the corrupt content.
        controller.pause().stop().destroy();
        host.settle();
        broadcasts.clear();
        // Content that cannot be parsed fails while loading, so the status is LOADING rather than
        // STALE, and expansion follows just the same.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        screen = host.<Audio541944>launch(null).get();
        assertEquals(List.of("PLAYLIST_NOT_LOADED LOADING", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(titles, rows(screen));
        // After the expansion the playlist is written back with one item per track title.
        assertEquals(PlaylistStatus.SAVED, Audio541944_PlaylistManager.readStatus(host.app));
        assertEquals(titles.size(), new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)).getJSONArray("items").length());
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndLeavingSaves() throws Exception {
        // Age zero, so the two-item file loads.
        writePlaylist(0);
        org.robolectric.android.controller.ActivityController<Audio541944> controller = host.launch(null);
        Audio541944 screen = controller.get();
        // Refresh starts an expansion whose work runs only when settled, so the spinner shows
        // until then.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem(screen).getActionView());
        host.settle();
        assertNull(refreshItem(screen).getActionView());
        // The expansion replaced the two loaded items; this screen shows three rows.
        assertEquals(3, rows(screen).size());

        // With the file gone, only a save on leaving can bring it back.
        file.delete();
        controller.pause().stop();
        host.settle();
        assertTrue(file.exists());

        // An expansion asked for as the screen does, ending after the screen is left: the playing
        // service takes the expanded playlist, not the empty one it was built from
        controller.restart().resume();
        host.settle();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        controller.pause().stop();
        host.settle();
        // An empty playlist carrying the screen's id, set as current before the expansion is asked
        // for.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio541944/playlist_983400_622955_541944";
        Audio541944_PlaylistManager.setCurrentPlaylist(builder.build());
        // The same four track arrays the screen expands, sent while the screen is stopped.
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio541944_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio541944_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio541944_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio541944_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio541944_track_types));
        host.settle();
        // The very object the manager holds after expanding, not an equal copy, must be what the
        // service plays.
        assertSame(Audio541944_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void storeRoundTripAndAgeRule() throws Exception {
        // Store writes a playlist to a data stream and loads it back by file name from the app's
        // files directory; the rebuilt Playlist must keep items, current index and repeat mode.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "list";
        AudioItem.Builder item = new AudioItem.Builder();
        item.fileName = "http://localhost/a.mp3";
        item.title = "A";
        item.type = AudioItem.Type.STREAM;
        builder.items = new ArrayList<>(List.of(item.build()));
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(0);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.Store(playlist).write(out);
        }
        Playlist.Store store = new Playlist.Store();
        store.load(host.app, file.getName());
        Playlist loaded = new Playlist(store, host.app);
        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.items, loaded.items);
        assertEquals(0, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // The file becomes at least 20 ms old, so a 10 ms limit rejects it as STALE, while a limit
        // of zero still loads it as FRESH.
        Thread.sleep(20);
        load(10);
        assertEquals(PlaylistStatus.STALE, Audio541944_PlaylistManager.readStatus(host.app));
        load(0);
        assertEquals(PlaylistStatus.FRESH, Audio541944_PlaylistManager.readStatus(host.app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts);
    }

    /**
     * Asks the manager to load the test file under the given age limit, then lets the work finish.
     */
    private void load(long maxAge) {
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio541944_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file.getName()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
    }

    @Test
    public void failuresEndInTheirStatuses() throws Exception {
        // The screen is launched so it reacts to the manager's broadcasts; its launch broadcasts
        // are then dropped.
        host.<Audio541944>launch(null);
        broadcasts.clear();
        // With no current playlist the save cannot succeed and ends as ERROR_SAVING.
        Audio541944_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio541944_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file.getName()));
        host.settle();
        // This load reports NOT_FOUND, and the listening screen answers with its own expansion.
        load(0);
        Audio541944_PlaylistManager manager = host.service(Audio541944_PlaylistManager.class);
        // A CANCEL handed straight to the running manager makes the next load end as
        // CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        load(0);
        // The screen expands the track arrays when no playlist could be loaded
        assertEquals(List.of("ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED",
                "ERROR CANCELLED_LOADING"), broadcasts);
    }
}
