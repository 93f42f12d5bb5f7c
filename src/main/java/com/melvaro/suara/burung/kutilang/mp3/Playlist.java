/*
 * Holds one screen's tracks and a play cursor, and moves that cursor through a play order that is
 * either the list order or a stored shuffle order, obeying the repeat mode when a track ends.
 * Playlists come from three sources: Builder names one after a screen's class, Expander fills one
 * from four parallel track arrays, and Store reads or writes a JSON file and is copied field by
 * field into a Playlist. Store and Expander keep a volatile state that their loops check on each
 * item, so setting it to CANCELLED from another thread stops the work part way.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, its play cursor and its shuffle and repeat modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL always moves on, wrapping after the last track. AUTOMATIC is the move at a track's
     * end, which follows the repeat mode.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    String id;
    String name;
    String title;
    String summary;
    String category;
    /**
     * summary, category and options are filled only by Expander; Store neither saves nor restores
     * them.
     */
    String options;
    String ownerClassName;
    /**
     * Empty by default; Store load and the Store constructor also fall back to empty.
     */
    String folder = "";
    LoadMode loadMode = LoadMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long createdTime;
    long modifiedTime;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes for shuffled play; it stays null until shuffle runs or a Store
     * supplies one, and playOrder ignores it when its length differs from the item count.
     */
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setters do not check the range, so getCurrentItem gives null for
     * any value outside the list.
     */
    private int currentIndex = -1;

    /**
     * Builder and Expander call this and then fill the fields directly.
     */
    private Playlist() {
    }

    /**
     * The store's item and shuffle lists are shared, not copied; summary, category and options
     * stay null because Store has no such fields.
     */
    Playlist(Store store, Context context) {
        this.id = store.id;
        this.name = store.name;
        this.title = store.title;
        this.ownerClassName = store.ownerClassName;
        this.folder = store.folder;
        this.loadMode = store.loadMode;
        this.shuffleMode = store.shuffleMode;
        this.repeatMode = store.repeatMode;
        this.createdTime = store.createdTime;
        this.modifiedTime = store.modifiedTime;
        this.items = store.items;
        this.shuffleOrder = store.shuffleOrder;
        this.currentIndex = store.currentIndex;
    }

    /**
     * The playlist file of a screen is named after the screen's class.
     */
    static boolean hasSavedPlaylist(Context context) {
        // Looks in the app's private files for the screen class's simple name plus _playlist.json,
        // so a class named MainScreen maps to MainScreen_playlist.json.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Waits until no playlist hand-over of the playlist manager's thread is under way, so the
     * playlists compared next are complete. The hand-overs hold the same lock.
     */
    static void prepareSync() {
        // An empty synchronized block still waits for any thread that holds the Playlist.class
        // monitor, and makes that thread's writes visible once the block is entered.
        synchronized (Playlist.class) {
            // Entering the lock is the whole work
        }
    }

    boolean matches(Playlist other) {
        // Identity rests on the id alone; a playlist with a null id matches nothing, not even
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    int size() {
        // A null item list counts as empty, so every index check then fails.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any value is stored as given; advance and previous look it up in the play order, and a
        // value not found there acts like -1.
        this.currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    AudioItem getItem(int index) {
        // Null for any index outside 0 to size minus 1, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * @return true for the track at the play cursor
     */
    boolean isItemEnabled(int index) {
        // At most one row is enabled, and none while the cursor is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Orders the tracks anew for shuffled play.
     */
    void shuffle() {
        // Builds 0 to size minus 1 and permutes it; shuffleMode and the cursor are left as they
        // are, and an item count that changes later makes playOrder drop this order.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * @return the play order: the shuffle order while shuffling, else the list's own order
     */
    private List<Integer> playOrder() {
        // A stale order falls back to list order: with 5 items and a 4-entry shuffle order, play
        // runs 0 to 4.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the track before the current one in play order; from the first track it
     * wraps to the last.
     */
    void previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        // indexOf gives -1 when the cursor is not in the order, and position <= 0 then wraps to
        // the last entry; with order [2,0,1] and cursor 2, position is 0 and the cursor becomes 1.
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
    }

    /**
     * Moves the cursor to the track after the current one in play order.
     *
     * @return false when no track follows: at the end of the list with repeat off, after an
     * AUTOMATIC move; the cursor then stays
     */
    boolean advance(AdvanceType type) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // Repeat-one keeps a valid cursor where it is and reports success, so the same track plays
        // again; a MANUAL move skips this and steps on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A cursor missing from the order gives -1 here, so the step below lands on the order's
        // first entry.
        int position = order.indexOf(currentIndex);
        // At the last entry, an AUTOMATIC move with repeat off stops; with repeat all, or for any
        // MANUAL move, position becomes -1 and the cursor wraps. For order [0,1,2], cursor 2 and
        // ALL_TRACKS, the cursor becomes 0.
        if (position == order.size() - 1) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = -1;
        }
        currentIndex = order.get(position + 1);
        return true;
    }

    /**
     * Builds the playlist of a screen from its track arrays.
     */
    public static class Builder {
        enum State { READY, CANCELLED, FINISHED }

        final String name;
        String id;
        State state = State.READY;
        List<AudioItem> items;
        long createdTime;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        Builder(Context context) {
            // The screen's simple class name, the same name that hasSavedPlaylist uses for the
            // file.
            this.name = context.getClass().getSimpleName();
        }

        /**
         * The name also serves as the title, and createdTime as modifiedTime; a non-null item list
         * is shared, not copied, while folder, cursor and shuffle order keep their defaults.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            if (items != null) {
                playlist.items = items;
            }
            playlist.createdTime = createdTime;
            playlist.modifiedTime = createdTime;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Reads and writes one playlist file, JSON text with the time it was written.
     */
    public static class Store {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen inside the load loop.
         */
        volatile State state = State.PENDING;
        /**
         * Holds the time read from the file; write stores the current time instead of this field.
         */
        long timestamp;
        private String id;
        private String name;
        private String title;
        private String ownerClassName;
        private String folder = "";
        private LoadMode loadMode = LoadMode.AUTOMATIC;
        private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private RepeatMode repeatMode = RepeatMode.OFF;
        private long createdTime;
        private long modifiedTime;
        private int currentIndex = -1;
        private List<Integer> shuffleOrder;
        private List<AudioItem> items = new ArrayList<>();

        Store() {
        }

        /**
         * Shares the playlist's item and shuffle lists, so a later write shows their contents as
         * they are when written.
         */
        Store(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.title = playlist.title;
            this.ownerClassName = playlist.ownerClassName;
            this.folder = playlist.folder;
            this.loadMode = playlist.loadMode;
            this.shuffleMode = playlist.shuffleMode;
            this.repeatMode = playlist.repeatMode;
            this.createdTime = playlist.createdTime;
            this.modifiedTime = playlist.modifiedTime;
            this.currentIndex = playlist.getCurrentIndex();
            this.shuffleOrder = playlist.shuffleOrder;
            this.items = playlist.items;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file from the app's files. A file that is not a playlist ends FAILED; a missing
         * file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // An I/O error, a missing file among them, throws out of load before any field is
            // parsed.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, id and items are required: a missing one throws JSONException and
                // ends FAILED, while the other keys fall back to defaults.
                timestamp = json.getLong("timestamp");
                id = json.getString("id");
                // Missing name, title or owner keys leave these fields null.
                name = json.optString("name", null);
                title = json.optString("title", null);
                ownerClassName = json.optString("ownerClassName", null);
                folder = json.optString("folder", "");
                // valueOf throws IllegalArgumentException for a name that is not a constant, and
                // the catch below turns that into FAILED.
                loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
                shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                createdTime = json.optLong("createdTime");
                modifiedTime = json.optLong("modifiedTime");
                currentIndex = json.optInt("currentIndex", -1);
                // Without a shuffleOrder key the field keeps its earlier value, which is null for
                // a fresh Store.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray list = json.getJSONArray("items");
                items = new ArrayList<>(list.length());
                for (int i = 0; i < list.length(); i++) {
                    // A cancel stops here with state CANCELLED and items holding only the tracks
                    // parsed so far.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = list.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    // The value saved as uri goes back into the builder as fileName.
                    builder.fileName = entry.getString("uri");
                    builder.title = entry.optString("title", null);
                    builder.description = entry.optString("description", null);
                    builder.type = AudioItem.Type.valueOf(entry.getString("type"));
                    AudioItem item = builder.build();
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                // A cancel that arrives after the last item keeps CANCELLED rather than FINISHED.
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Fields parsed before the failure stay set; only state shows that the file was
                // not a playlist.
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Each save stamps its own write time, independent of modifiedTime.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", id);
                // In org.json, put with a null value leaves the key out, so null name, title,
                // owner or item texts are omitted and load reads them back as null.
                json.put("name", name);
                json.put("title", title);
                json.put("ownerClassName", ownerClassName);
                json.put("folder", folder);
                json.put("loadMode", loadMode.name());
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("createdTime", createdTime);
                json.put("modifiedTime", modifiedTime);
                json.put("currentIndex", currentIndex);
                if (shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(shuffleOrder));
                }
                JSONArray list = new JSONArray();
                for (AudioItem item : items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    // Written by constant name so that load can restore it with valueOf.
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    list.put(entry);
                }
                json.put("items", list);
                // Written as UTF-8 text, the encoding load decodes with; the stream is neither
                // flushed nor closed here.
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Rethrown as IOException so callers deal with a single failure type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays, for the playlist it is expanding.
     */
    public static class Expander {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so a cancel() made on another thread is seen inside expand's loop.
         */
        volatile State state = State.PENDING;
        final String id;
        final String name;
        String title;
        String summary;
        String category;
        String options;
        private List<AudioItem> items = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Arrays of different lengths give a playlist without items.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander cancelled before it starts returns at once, still CANCELLED and with its
            // items unchanged.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // Each call replaces the list, so expanding twice does not add the tracks twice.
            items = new ArrayList<>();
            // For example, 3 files and 2 titles skip the loop, and expand ends FINISHED with zero
            // items.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                for (int i = 0; i < files.length; i++) {
                    // The partial list stays in items, and toPlaylist would still use it.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.fileName = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type constant; expand does not catch it.
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            // Returns itself so that a call such as expand(...).toPlaylist() can be chained.
            return this;
        }

        /**
         * Does not look at state; shares the items list, sets created and modified to the same
         * current time, and leaves shuffle, repeat and cursor at their defaults.
         */
        Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.summary = summary;
            playlist.category = category;
            playlist.options = options;
            playlist.items = items;
            playlist.createdTime = System.currentTimeMillis();
            playlist.modifiedTime = playlist.createdTime;
            return playlist;
        }
    }
}
