/*
 * Keeps a cache of audio files downloaded from source URIs, with item state held in an
 * AudioCacheMap tied to a named map file, and coordinates helper services through app-local
 * broadcasts. Requests arrive as intent actions in onStartCommand or as direct AudioCacheApi calls
 * from bound clients. Downloads go to FileDownloader, map saves to AudioCacheSaver and map loads
 * to AudioCacheLoader; finished downloads that belong to another map file go to AudioCacheUpdater.
 * Four inner receivers take those services' results, update item status in the current map and
 * re-broadcast AudioCache events to the app. The paths share currentFile and currentCache, the
 * loadingFile, savingFile and queuedFile guards, the pendingDownloads set and activeDownloads
 * counter that keep the service in the foreground, and the pair of timestamps that decides whether
 * the map needs saving.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing AudioCacheApi lets bound clients call the same download, delete and item methods
 * that the intent actions reach, and each of those methods works on currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    public AudioCacheService() {
    }
    /**
     * Millisecond timestamps that drive isDirty. lastUpdateTime is stamped on each item status
     * change and after each load or merge; lastSavedTime is stamped only when the saver reports
     * SAVED for the file in savingFile. Both start at zero, so a fresh instance does not count as
     * changed until some status change happens.
     */
    private long lastUpdateTime, lastSavedTime;
    /**
     * Name of the map file that currentCache belongs to, empty until switchToFile sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and download() sends it to
     * FileDownloader so results can be matched back to this map.
     */
    String currentFile = "";
    /**
     * loadingFile and savingFile hold the name of the map file whose load or save is in flight,
     * empty when idle, and a second request for the same name is dropped while it is set.
     * queuedFile is loaded and cleared once a save ends, whether it succeeded, was cancelled or
     * failed.
     */
    private String loadingFile, savingFile, queuedFile = "";
    /**
     * Static registry from map file name to map, so entries outlive any one service instance;
     * created lazily as a ConcurrentHashMap by registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns a map's file-delete result into a DELETED broadcast on success or an ERROR broadcast
     * carrying a message that names the path on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built during field initialization, before itemListener below has been assigned, which is why
     * onCreate attaches the status listener. Replaced by switchToFile and by a merge load, and set
     * to null in onDestroy, so the public accessors check for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);
    /**
     * Each status change stamps lastUpdateTime, which makes isDirty true, sends a STATUS_CHANGE
     * broadcast with the status name and the item key, then forwards the change to statusListener
     * when one is set.
     */
    private AudioCacheApi.StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.STATUS", status.name());
            intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener statusListener;
    /**
     * Number of downloads that download() has started and that have not yet finished, been
     * cancelled or failed. The service stays in the foreground while it is above zero; each
     * decrement clamps at zero so an unmatched result cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight, or null when there are none. download() returns early for a
     * key already in here, so a repeated request neither starts a second download nor raises
     * activeDownloads again.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver field is non-null only while registered: onCreate registers a receiver only
     * when its field is null, and onDestroy unregisters it and clears the field, so a repeated
     * onCreate does not register twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new LocalBinder around this instance, giving the client direct
        // access to the AudioCacheApi methods.
        return new LocalBinder<>(this);
    }

    /**
     * Every broadcast sent or received here goes through this app-local manager. It is set in
     * onCreate, so the broadcast helpers must not run before then.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Used by the PROGRESS handler to post updates to the download notification.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android requires a notification channel as of Oreo
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel id "audio_cache" has to match the id used in getNotificationBuilder. The
            // channel is low importance, hidden on the lock screen, and has no badge, lights or
            // vibration, so download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map when it is null or is the shared AudioCacheMap.EMPTY instance, so the
        // status listener below is never attached to that shared object.
        if((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(mapListener);
        }
        // Attached here because the field initializer for currentCache runs while itemListener is
        // still null.
        currentCache.statusListener = itemListener;
        // Listen for file downloads
        if(downloaderReceiver == null) {
            // FileDownloader results: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, all
            // handled by FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            // AudioCacheSaver results, matched against savingFile by AudioCacheSaverReceiver.
            IntentFilter intentFilter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save counts as in flight right after registration, so the first saveCacheMap
                // call for any name goes ahead.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            // AudioCacheLoader results, including FILE_NOT_FOUND, handled by
            // AudioCacheLoaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same as savingFile: no load counts as in flight yet, so the first loadFile call
                // for any name starts the loader.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            // AudioCacheUpdater results for downloads that were forwarded because they belonged to
            // a map other than the current one.
            IntentFilter filter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action, because both are used without null checks.
        // Each branch maps one action to the matching AudioCacheApi method or helper.
        String action = intent.getAction();
        if(action.equals("com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.START")) {
            // Don't need to do anything here
        } else if(action.equals("com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile; if that is empty too the key
            // stays "" and saveCacheMap ignores it.
            String key;
            key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
            if((key == null) || (key.length() == 0)) {
                if((currentFile != null) &&
                        (currentFile.length() > 0)) {
                    key = currentFile;
                } else {
                    key = "";
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when isDirty. For example,
            // lastUpdateTime 5000 and lastSavedTime 4000 saves, while equal values skip the save.
            boolean saveOnlyIfChanged =
                    intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.ONLY_IF_CHANGED", false);
            if((!saveOnlyIfChanged) || isDirty()) {
                saveFile(key);
            }
        } else if(action.equals("com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFile as for saving; if both are empty the key stays null or
            // "" and loadFile ignores it.
            String key;
            key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
            if((key == null) || (key.length() == 0)) {
                if((currentFile != null) &&
                        (currentFile.length() > 0)) {
                    key = currentFile;
                }
            }
            loadFile(key);
        } else if(action.equals("com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.DOWNLOAD")) {
            // The source URI doubles as the cache key. OVERWRITE and AUTOPLAY default to false,
            // and the autoplay PendingIntent may be absent.
            String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.OVERWRITE", false);
            boolean autoPlay =
                    intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent =
                    intent.getParcelableExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, autoPlayIntent);
        } else if(action.equals("com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.DELETE")) {
            // The key is the source URI; deleteCachedFile reports the outcome through broadcasts,
            // so its return value is not used here.
            String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // Not sticky: if the system kills the service it does not recreate it just to deliver a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Saves currentCache under currentFile only when something changed since the last confirmed
     * save. Runs when activeDownloads drops to zero and on destroy.
     */
    private void saveIfChanged() {
        if(isDirty()) {
            saveCacheMap(currentFile, currentCache);
        }
    }

    /**
     * Strictly greater, so an update stamped in the same millisecond as the save confirmation
     * counts as saved.
     */
    private boolean isDirty() {
        return lastUpdateTime > lastSavedTime;
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * One lazily built builder is reused, so the download path and PROGRESS updates only change
     * the text and progress of the same ongoing, silent notification. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return(notificationBuilder);
    }

    /**
     * Creates the set on first use; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast can reach this instance while
        // it is being torn down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is cleared. saveCacheMap puts the map in the static
        // registry, which outlives this instance, before it starts the saver.
        saveIfChanged();
        if(currentCache != null) {
            // Detaches the listeners because the map may stay in the static registry and would
            // otherwise keep calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true; // Request rebind
    }

    /**
     * A null or empty key is ignored. A null map removes the entry, since ConcurrentHashMap
     * rejects null values.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if((key != null) && (key.length() > 0)) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return(cacheMaps.get(key));
        } else {
            return(null);
        }
    }

    /** Is key marked as not found? */
    static boolean isNotFound(Context context, String key) {
        // Reads the boolean "notfound_" plus key from the private "AudioCacheService" preferences.
        // An empty key gives false; the key must not be null because its length is read directly.
        boolean notFound = false;
        if(key.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return(notFound);
    }

    /** Remembers that the key was not found */
    private static void markNotFound(Context context, String key) {
        // Null or empty keys are skipped. apply() updates the in-memory preferences at once and
        // writes to disk in the background.
        if((key != null) && (key.length() > 0)) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no message, used when the failure is not tied to
     * one item or has no text.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error tied to one item, carrying the message in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorFor(String key, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * DOWNLOADED carries the source URI in FROM_URI and the local file path in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", key);
        downloadIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * DELETED uses the same FROM_URI and TO_PATH pair as DOWNLOADED.
     */
    final void broadcastDeleted(String key, String path) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", key);
        deleteIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    /**
     * CANCELLED and LOADED carry a map file name in FILENAME rather than an item key.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loaderIntent = new Intent();
        loaderIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.LOADED");
        loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loaderIntent);
    }

    /**
     * Null-safe: a null key or a missing set both give false.
     */
    final boolean isPending(String key) {
        return((pendingDownloads != null) &&
                (key != null) && (pendingDownloads.contains(key)));
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that same name is already loading.
     * loadingFile is set before the start so a repeat request during the load is dropped; the
     * loader receiver clears it on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or
     * ERROR.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFile)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loaderIntent);
                // Don't need to load this file anymore
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Saves the current map under any name, which need not be currentFile.
     */
    final void saveFile(String fileName) {
        saveCacheMap(fileName, currentCache);
    }

    /**
     * Ignores a null map, an empty name, or the name already being saved. The map is registered
     * under the name before AudioCacheSaver starts, and savingFile is set, so the SAVED, CANCELLED
     * and ERROR results can be matched to it.
     */
    private void saveCacheMap(String fileName, AudioCacheMap cacheMap) {
        if((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
            if (!fileName.equals(savingFile)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);
                saverIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", fileName);
                savingFile = fileName;
                // ContextCompat picks startForegroundService on Android O and later and plain
                // startService before that.
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current, is registered, and a
     * load is started; when LOADED arrives for the current file this method runs again and takes
     * whatever map is then registered under the name. With a registered map, it gets this
     * service's listeners and becomes current, optionally merged. currentFile is set last in both
     * branches.
     */
    final void switchToFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if(cacheMap == null) {
            currentCache = new AudioCacheMap(mapListener);
            currentCache.statusListener = itemListener;
            registerCacheMap(fileName, currentCache);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = itemListener;
            // Merges only when the maps differ, so merging a map into itself is skipped. mergeFrom
            // copies the old current map's entries into the target.
            if((merge) &&
               (currentCache != null) &&
               (cacheMap != currentCache)) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFile = fileName;
    }

    @Override
    public final boolean queueDownload(String key) {
        return(download(key, false, false, null));
    }

    /**
     * Returns true when the key is already pending, is already cached with its file on disk, or a
     * new download was started. Returns false when there is no current map, the key is null or
     * empty, or storage is unavailable.
     */
    @Override
    public final boolean download(
            String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Repeated request: the earlier download is already counted, so nothing else changes.
        if(isPending(key)) {
            return true;
        }
        // Clears the text so the reused builder does not still show the previous file's name.
        Notification notification =
                getNotificationBuilder()
                .setContentText("")
                .build();
        if((currentCache != null) && (key != null) && (key.length() > 0)) {
            // Without overwrite, a saved item whose file still exists is marked READY and
            // announced with ALREADY_IN_CACHE. If the file has gone, the code falls through and
            // downloads again.
            if((!overwrite) && (currentCache.isSaved(key))) {
                String path = currentCache.getPath(key);
                if(new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", key);
                    cachedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    return(true);
                }
            }
            // Only download if storage is currently available
            if(StorageChecker.isAvailable()) {
                // The counter goes up and the service enters the foreground only for a download
                // that starts. The download, updater, cancel and error broadcasts lower it again
                // and leave the foreground at zero.
                activeDownloads++;
                // Uses the same notification id that PROGRESS updates replace and that
                // stopForeground later removes.
                startForeground(R.id.audio_download_notification, notification);
                // Setting QUEUED goes through itemListener, which broadcasts STATUS_CHANGE and
                // marks the map dirty.
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result is ignored.
                new File(currentCache.getDirectory()).mkdirs();
                // The item's path points at the temp file while downloading, and TO_PATH is read
                // back from the map so both agree.
                String tempPath = currentCache.getTempPath(key);
                currentCache.setPath(key, tempPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH", currentCache.getPath(key));
                downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY", autoPlay);
                // The map file current at request time. The receiver compares it with currentFile
                // to tell whether a result still belongs to the current map after a switch.
                downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloaderIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.melvaro.suara.burung.kutilang.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // Marked pending only once the download has been started, so the early-return
                // check at the top covers just started downloads.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        if((currentCache == null) || (key == null) || (key.length() <= 0)) {
            return(false);
        }
        if(!StorageChecker.isAvailable()) {
            return(false);
        }
        if(!currentCache.isSaved(key)) {
            return(false);
        } else {
            String path = currentCache.getPath(key);
            if((path == null) || (path.length() <= 0)) {
                return(true);
            }
            File target = new File(path);
            if (target.exists()) {
                // Deletion runs through FileDeleter and reports back in onResult; on success the
                // item is unlocked and reset to READY before DELETED is sent, so listeners see the
                // updated state.
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if(deleted) {
                            currentCache.setLocked(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                return (true);
            } else {
                currentCache.setLocked(key, false);
                currentCache.setStatus(key, CacheItem.Status.READY);
                return(true);
            }
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if(currentCache != null) {
            return(currentCache.getItem(key));
        } else {
            return(CacheItem.empty());
        }
    }

    @Override
    public final boolean hasItem(String key) {
        if(currentCache != null) {
            return (currentCache.contains(key));
        } else {
            return(false);
        }
    }

    @Override
    public final boolean isSaved(String key) {
        if(currentCache != null) {
            return(currentCache.isSaved(key));
        } else {
            return(false);
        }
    }

    @Override
    public final void setLocked(String key, boolean locked) {
        if(currentCache != null) {
            currentCache.setLocked(key, locked);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final String getPath(String key) {
        if(currentCache != null) {
            return(currentCache.getPath(key));
        } else {
            return("");
        }

    }

    /**
     * Handles FileDownloader results. An intent carries one action, so at most one of the blocks
     * below does anything. A result is applied to the current map when it was requested for
     * currentFile or when the current map holds the key; currentCache is non-null whenever this
     * receiver is registered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The map file the download belongs to
            String mapFileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUDIO_CACHE_FILENAME");
            // A missing map name means the result is not ours. Example: a download requested under
            // map "a" finishes after a switch to "b"; ourFile is false, so the current map is
            // touched only if "b" holds the key.
            boolean ourFile = (mapFileName != null) && (mapFileName.equals(currentFile));
            if("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if(ourFile || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH");

                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Marks the key pending even when this instance did not add it, so a later
                        // download() for it returns early.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
                if((key != null) && (key.length() > 0)) {
                    if(ourFile || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH");
                        // A finished item is locked and marked DOWNLOADED, which goes through
                        // itemListener and marks the map dirty.
                        currentCache.setLocked(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // This notifies even if the file wasn't pending
                        boolean decrementPending = ourFile || isPending(key);
                        boolean autoplay = intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored so bookkeeping still
                                    // goes on.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // The set is dropped once empty, so isPending stays cheap and a null set
                        // means nothing is in flight.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads active, the first completion takes the count
                        // to 1 and keeps the notification; the second takes it to 0, saves the map
                        // if dirty and leaves the foreground, removing the notification.
                        if(decrementPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Independent of the block above, so a result for another map whose key is
                    // also in the current map updates both.
                    if(!ourFile) {
                        // Tell the AudioCacheUpdater service about the downloaded file
                        String path = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH");
                        // Forwarding needs the map name, key and path; if any is missing the
                        // result goes no further here.
                        if((mapFileName != null) && (mapFileName.length() > 0) &&
                           (key != null) && (key.length() > 0) &&
                           (path != null) && (path.length() > 0)) {
                            Intent updaterIntent = new Intent(
                                    "com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if(intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, then sets the three that AudioCacheUpdater
                                // reads. Its SAVED reply is handled by AudioCacheUpdaterReceiver.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUDIO_CACHE_FILENAME", mapFileName);
                            updaterIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.KEY", key);
                            updaterIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Shows the downloading file's name and byte progress on the shared notification. The
            // name is the text after the last '/', or after the last '\\' when there is no '/';
            // for example "/cache/bird.tmp" shows "bird.tmp".
            if("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if(ourFile || currentCache.contains(key)) {
                        long progress = intent.getLongExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TOTAL_BYTES", 0);
                        String target = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TO_PATH");
                        String name = "";
                        if (target != null) {
                            name = target;
                            int slashAt = name.lastIndexOf('/');
                            if (slashAt < 0) {
                                slashAt = name.lastIndexOf('\\');
                            }
                            if (slashAt >= 0) {
                                name = name.substring(slashAt + 1);
                            }
                        }
                        // Byte counts are cast to int, so values above Integer.MAX_VALUE wrap.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(name)
                                        .setProgress((int)total, (int)progress, false)
                                        .build();
                        // Same id as the foreground notification, so this replaces it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Ignore keys that neither belong to the current map nor are in it
                    if(ourFile || currentCache.contains(key)) {
                        // Marks the item CANCELLED through itemListener, which broadcasts the
                        // change.
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        // Only decrement the number if we knew about it
                        if(ourFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item ERROR and forwards the downloader's message when it has one,
            // otherwise a generic error, then does the same pending and counter bookkeeping as a
            // cancel.
            if("com.melvaro.suara.burung.kutilang.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if(ourFile || currentCache.contains(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if(ourFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each is acted on only when its file name matches
     * savingFile, so results for older or other saves are ignored. Every matched result clears the
     * guard and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
                if ((key != null) && key.equals(savingFile)) {
                    // Stamping the save time makes isDirty false until the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // A queued load waits for the save to end so the saver and loader do not work
                    // at the same time.
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
                if ((key != null) && key.equals(savingFile)) {
                    // Cancel and error release the guard like SAVED does but leave lastSavedTime
                    // alone, so the map stays dirty and saveIfChanged will try again.
                    broadcastCancelled(key);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
                if ((key != null) && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED is acted on only for currentFile; cancel,
     * not-found and error are acted on only for the name in loadingFile. Loads flagged
     * MERGE_AND_DELETE fold another map file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
                if((fileName != null) && (fileName.length() > 0)) {
                    // Example: with currentFile "b", a merge load of "a" merges "b"'s entries into
                    // "a"'s map, registers the result under "b", deletes file "a", sets
                    // "notfound_a" and drops "a" from the registry.
                    if(intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merge the current cache into the loaded map, then delete the loaded file
                        if((fileName != null) && (fileName.length() > 0) &&
                           (!fileName.equals(currentFile))) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if(cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = itemListener;
                                if((cacheMap != currentCache) && (currentCache != null)) {
                                    cacheMap.mergeFrom(currentCache);
                                }
                                currentCache = cacheMap;
                                // Register the merged map under the current file
                                registerCacheMap(currentFile, currentCache);
                                // Now delete the map file
                                File file = getFileStreamPath(fileName);
                                final String target = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // Nothing to do
                                        }
                                    }).execute(target);
                                }
                                // Remember that this file is not to be loaded again
                                markNotFound(AudioCacheService.this, fileName);
                                if(cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if(merged) {
                            // Marks the merged map dirty so the next saveIfChanged writes it under
                            // currentFile.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only handle the load of the current file
                        if (fileName.equals(currentFile)) {
                            // Merging keeps entries added to the in-memory map while the load ran.
                            // Example: an item queued during the load is copied into the loaded
                            // map before it becomes current.
                            switchToFile(fileName, true);
                            // Load finished
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Counts as a change, so the merged result gets saved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only here, for a LOADED of the current file.
                            loadingFile = "";
                        }
                    }
                }
            }
            // Only the load in flight is reported as cancelled.
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFile)) {
                        broadcastCancelled(fileName);
                        loadingFile = "";
                    }
                }
            }
            // For a merge load, a missing file is just recorded as not found with no broadcast.
            // For a plain load of the file in flight, a generic error is sent and the guard
            // released.
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
            // Merge-load errors are dropped without a broadcast; plain-load errors are reported
            // only for the file in loadingFile.
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads forwarded because they belonged to another
     * map. These replies carry the key and path in KEY and PATH and do not change any item status
     * in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Runs the autoplay intent first, then broadcasts DOWNLOADED. Only a pending key also
            // releases its pending entry and lowers activeDownloads, leaving the foreground at
            // zero.
            if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.KEY");
                if((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.KEY");
                // Cancel and error replies change only pending keys and send no broadcast; the key
                // leaves the pending set and the counter drops as for a downloader cancel.
                if((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.melvaro.suara.burung.kutilang.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.KEY");
                if((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }
}
