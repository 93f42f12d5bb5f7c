package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: an entry for each track URI, with its status and its file in the cache
 * directory on external storage. Shared between threads (the cache service, the refresh task and
 * the saver, loader and updater services), so every access holds the map's lock; getItem hands
 * out a copy. Kept as a JSON object in a file of the app's files dir, keyed by URI.
 */
final class AudioCacheMap {
    interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile MapListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A saved entry: its download finished (it is locked) and it names its file */
    synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.keep && (item.fileName.length() > 0);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /** The setters add the entry when the key is new. Only a change of status is reported. */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.status != status);
            item.status = status;
        }
        // Reported outside the lock: the listener broadcasts
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setLocked(String key, boolean locked) {
        item(key).keep = locked;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The path of a key's file, or "" when it has none. A string that is not a key is taken as an
     * item's fileName: a bare name is resolved in the cache directory, a full path is kept, and
     * anything else (a URI not in the map) has no path.
     */
    String getPath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            name = (item != null) ? item.fileName : key;
        }
        if ((name == null) || (name.length() == 0)) {
            return "";
        } else if (new File(name).isAbsolute()) {
            return name;
        }
        return (name.indexOf('/') < 0) ? new File(getDirectory(), name).getPath() : "";
    }

    void setPath(String key, String path) {
        File file = new File(path);
        // A file in the cache directory is kept by its name alone
        String name = getDirectory().equals(file.getParent()) ? file.getName() : path;
        synchronized (this) {
            item(key).fileName = name;
        }
    }

    /** The app's cache directory on external storage, as Context.getExternalCacheDir names it */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melvaro.suara.burung.kutilang.mp3/cache/audio").getPath();
    }

    /** Where a key's file is downloaded to: its URI's MD5 and the extension of its file name */
    String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? name.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return new File(getDirectory(), hex + extension).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes in the other map's entries: on a key both hold, the other's entry wins */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> taken = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                taken.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /** Writes the map to a file in the app's files dir */
    void save(Context context, String fileName) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("fileName", item.fileName)
                            .put("status", item.status.name())
                            .put("keep", item.keep)
                            .put("progress", item.progress));
                }
            }
            text = json.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map from a file in the app's files dir; FileNotFoundException when there is none */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.keep = entry.getBoolean("keep");
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
