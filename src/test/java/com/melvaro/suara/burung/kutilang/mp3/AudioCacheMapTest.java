/*
 * Checks AudioCacheMap's in-memory rules on maps built with a null argument, then runs a round
 * trip through the AudioCacheSaver and AudioCacheLoader services under Robolectric. The first four
 * tests call setStatus, setLocked, setPath, getTempPath and mergeFrom directly and read the
 * results back through getStatus, getItem, isSaved and getPath. The last test registers a map with
 * AudioCacheService under a file name, starts the saver once and the loader three times, and
 * collects every broadcast in one list so that their order and extras can be compared in a single
 * assertion.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's rules (status, lock, merge, paths) and its file, written by AudioCacheSaver and
 * read back by AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Every action and extra name used here is this prefix plus a short suffix; received actions
     * are compared with the prefix stripped.
     */
    private static final String P = "com.melvaro.suara.burung.kutilang.mp3.";
    private static final String A = "http://127.0.0.1/a.mp3";
    /**
     * B carries a query string, and its temp name must still end in .mp3 and differ from A's.
     */
    private static final String B = "http://127.0.0.1/b.mp3?x=1";

    @Test
    public void onlyARealStatusChangeIsReportedAndItemsAreCopies() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        // The listener records "key status" strings, so the expected list shows both which events
        // fired and in what order.
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus(A, CacheItem.Status.QUEUED);
        // Setting the same status a second time is not a change, so only one entry reaches the
        // list.
        map.setStatus(A, CacheItem.Status.QUEUED);
        // setLocked on an unknown key creates the item, which contains reports, without any status
        // event.
        map.setLocked(B, true);
        assertEquals(List.of(A + " QUEUED"), changes);
        assertTrue(map.contains(B));
        // A key the map never saw reads as NONE, not null.
        assertEquals(CacheItem.Status.NONE, map.getStatus("http://127.0.0.1/none.mp3"));
        // What a reader holds does not change the map
        map.getItem(A).status = CacheItem.Status.ERROR;
        assertEquals(CacheItem.Status.QUEUED, map.getStatus(A));
    }

    @Test
    public void onlyALockedItemWithAFileIsSaved() {
        AudioCacheMap map = new AudioCacheMap(null);
        // A lock with no path is not saved, and dropping the lock unsaves an item that has a path.
        map.setLocked(A, true);
        assertFalse(map.isSaved(A));
        // getTempPath only derives a name; setPath is what attaches it to the item.
        map.setPath(A, map.getTempPath(A));
        assertTrue(map.isSaved(A));
        map.setLocked(A, false);
        assertFalse(map.isSaved(A));
    }

    @Test
    public void mergeTakesTheOtherMapsItemsOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(A, CacheItem.Status.DOWNLOADED);
        map.setStatus(B, CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(B, CacheItem.Status.ERROR);
        other.setStatus("http://127.0.0.1/c.mp3", CacheItem.Status.QUEUED);
        // After the merge, A keeps its own DOWNLOADED because the other map lacks it, B takes
        // ERROR from the other map, and c is added.
        map.mergeFrom(other);
        // Changing the other map after the merge leaves this map's B at ERROR, so the merge does
        // not share items between the two maps.
        other.setStatus(B, CacheItem.Status.NONE);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus(A));
        assertEquals(CacheItem.Status.ERROR, map.getStatus(B));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("http://127.0.0.1/c.mp3"));
    }

    @Test
    public void aPathIsFoundByKeyAndByFileName() {
        AudioCacheMap map = new AudioCacheMap(null);
        String path = map.getTempPath(A);
        // Temp paths sit directly in getDirectory(), end in .mp3 and differ per key.
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        assertTrue(map.getTempPath(B).endsWith(".mp3"));
        assertNotEquals(path, map.getTempPath(B));
        // An item with no path set reads as an empty string.
        assertEquals("", map.getPath(A));
        map.setPath(A, path);
        // CacheRefreshTask asks with the item's fileName
        assertEquals(new File(path).getName(), map.getItem(A).fileName);
        assertEquals(path, map.getPath(A));
        // getPath accepts either the full key or the bare file name stored on the item.
        assertEquals(path, map.getPath(map.getItem(A).fileName));
        // A path outside the cache directory is returned exactly as given.
        map.setPath(B, "/elsewhere/b.mp3");
        assertEquals("/elsewhere/b.mp3", map.getPath(B));
    }

    @Test
    public void theSaverWritesTheMapAndTheLoaderReadsItBack() throws Exception {
        AppHost host = new AppHost();
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        // The receiver takes the saver's one outcome and the loader's three possible outcomes.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // A is set up as a fully saved item with progress 1500 and B as queued only, so the file
        // must carry both kinds.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(A, map.getTempPath(A));
        map.setLocked(A, true);
        map.setStatus(A, CacheItem.Status.DOWNLOADED);
        map.setProgress(A, 1500);
        map.setStatus(B, CacheItem.Status.QUEUED);
        // The saver finds the map under the name passed in its FILENAME extra.
        AudioCacheService.registerCacheMap("round.dat", map);
        host.app.startForegroundService(new Intent(host.app, AudioCacheSaver.class)
                .putExtra(P + "extra.FILENAME", "round.dat"));
        host.settle();
        assertTrue(Shadows.shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification() != null);
        // Clearing the registration means a later getCacheMap("round.dat") can only return what
        // the loader read from the file.
        AudioCacheService.registerCacheMap("round.dat", null);
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // An unterminated JSON object makes the loader fail while parsing.
            out.write("{\"a\":1".getBytes());
        }
        // A merge of round.dat would take it into the cache service's map
        for (String name : new String[] {"round.dat", "none.dat", "bad.dat"}) {
            // round.dat is loaded as its own map; none.dat, which was never written, and bad.dat
            // are asked to merge, and the loader echoes that flag in its broadcast.
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(P + "extra.FILENAME", name)
                    .putExtra(P + "extra.MERGE_AND_DELETE", !name.equals("round.dat")));
        }
        host.settle();
        List<String> seen = new ArrayList<>();
        // Each result becomes "action file [flag]"; the saver's broadcast has no merge extra, so
        // nothing is appended for it.
        for (Intent result : results) {
            seen.add(result.getAction().substring(P.length()) + " " + result.getStringExtra(P + "extra.FILENAME")
                    + (result.hasExtra(P + "extra.MERGE_AND_DELETE") ? " " + result.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false) : ""));
        }
        // The saver's broadcast comes first, then the loader's, in the order the loads were
        // started.
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED round.dat", "AudioCacheLoader.broadcast.LOADED round.dat false",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND none.dat true", "AudioCacheLoader.broadcast.ERROR bad.dat true"), seen);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("round.dat");
        CacheItem a = loaded.getItem(A);
        assertTrue(loaded.isSaved(A));
        assertEquals(map.getPath(A), loaded.getPath(A));
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(1500, a.progress);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus(B));
        // A missing file leaves no map registered under its name.
        assertNull(AudioCacheService.getCacheMap("none.dat"));
    }
}
