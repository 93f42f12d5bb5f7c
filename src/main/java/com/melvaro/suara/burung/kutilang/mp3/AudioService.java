/*
 * Plays a playlist's tracks in a service driven by the PLAY, PAUSE, STOP, PREV and NEXT start
 * intents and by MediaPlayer's callbacks. Each track gets a new MediaPlayer: startTrack sets its
 * source and calls prepareAsync, onPrepared starts it, onCompletion moves the playlist on and
 * onError stops. A PLAY that arrives before any playlist fires the given load intent and keeps the
 * index. The playlist manager's handOver then gives the playlist to the static instance and posts
 * the play onto the main thread. Each state change made through setState is written to both the
 * service and its playlist and sent as a local broadcast.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: packaged tracks from the assets, the others by
 * their URI. Every change of state goes out as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of the action, extra and broadcast names; broadcastIntent builds its actions as
     * PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = "com.melvaro.suara.burung.kutilang.mp3.";

    /**
     * The running service, for the playlist manager's hand-overs.
     */
    private static volatile AudioService instance;

    /**
     * Track to play once a requested playlist arrives, while autoPlay is set.
     */
    int pendingIndex;
    /**
     * Set while waiting for a requested playlist. handOver clears it as it takes that playlist,
     * and a cancelled load intent clears it at once.
     */
    private boolean autoPlay;
    /**
     * Volatile because handOver writes it from the playlist manager's thread while the main thread
     * reads it.
     */
    private volatile Playlist playlist;
    /**
     * Null while stopped; a new player is made for each track and the old one is released before
     * it.
     */
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcaster;
    /**
     * Main-thread handler through which handOver, running off the main thread, starts the pending
     * track.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for handOver; onDestroy clears it, so a playlist that arrives after the
        // service is gone is ignored.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // The index is -1 when the extra is missing; play takes it as not in the playlist and
            // falls back to the current track or the first.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (playlist == null && loadIntent != null) {
                // The track plays once the playlist manager hands its playlist over
                pendingIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load will never come, so the pending track must not start when some
                    // other playlist is handed over.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // In Stopped the player is null, so only a playing track is paused.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // PREV restarts whatever index previous() leaves, while NEXT starts a track only when
            // advance reports a move.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: after the system kills the service, it is not recreated to replay the last
        // command.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The running service takes a playlist that matches its own, keeping its current track, or the
     * playlist it asked for to play its pending track. Runs on the playlist manager's thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        // Locked on the Playlist class, so the loaded and expanded hand-overs never interleave
        // their checks and writes.
        synchronized (Playlist.class) {
            final AudioService service = instance;
            if (service == null || newPlaylist == null) {
                return;
            }
            // The pending play is checked first because with no playlist there is nothing to
            // match; the play is posted so the player is driven from the main thread.
            if (service.playlist == null && service.autoPlay) {
                service.autoPlay = false;
                service.playlist = newPlaylist;
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.play(service.pendingIndex);
                    }
                });
            } else if (newPlaylist.matches(service.playlist)) {
                AudioItem item = service.currentItem;
                if (item != null) {
                    // First by equals, then by URI ignoring case. If the current a.mp3 shows up as
                    // A.MP3 at index 2 with a changed title, indexOf gives -1 and the loop finds
                    // 2. The loop stops at the first match.
                    int index = newPlaylist.items.indexOf(item);
                    for (int i = 0; index < 0 && i < newPlaylist.size(); i++) {
                        if (item.uri != null && item.uri.equalsIgnoreCase(newPlaylist.getItemUri(i))) {
                            index = i;
                        }
                    }
                    // With no match, the new playlist keeps its own current index.
                    if (index >= 0) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the live state, so readers of the playlist see what the
                // service sees.
                newPlaylist.playerState = service.playerState;
                service.playlist = newPlaylist;
            }
        }
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * @return false while a track is held in pause
     */
    boolean isActive() {
        // Preparing and Stopped both count as active.
        return playerState != PlayerState.Paused;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /**
     * @return true while playing a track from the network
     */
    boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isStreamable();
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return currentItem == null ? getString(R.string.no_track) : currentItem.displayName;
    }

    /**
     * @return the play position in milliseconds, -1 when no track is loaded
     */
    int getPosition() {
        // Only Playing and Paused have a prepared player; in Preparing or Stopped the result is
        // -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in milliseconds, -1 when not known yet
     */
    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Plays the track at the index, resuming it when it is the paused one. An index that is not in
     * the playlist plays the current track, or the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: a PLAY with no index gives -1, which becomes the playlist's current index when
        // that is valid, else 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Only a paused copy of the same track resumes at its position. Any other case, including
        // the same track while playing or preparing, restarts it with a new player.
        if (playerState == PlayerState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Released first so that two tracks never play at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, or to the assets root when
                // the folder is null or empty.
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed right after setDataSource, which has taken the track's
                // offset and length within the packaged file.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set only once a source is taken, so a bad source goes to fail without a
            // Preparing broadcast.
            setState(PlayerState.Preparing);
            Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.displayName);
            broadcaster.sendBroadcast(intent);
            // Asynchronous, so a network URI does not block the main thread; onPrepared starts
            // playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    /**
     * Stops and reports that the current track cannot be played.
     */
    private void fail() {
        // The title is read before stop clears currentItem.
        String title = currentItem.displayName;
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Mirrored into the playlist so that handOver can pass the state on to a replacement
            // playlist.
            playlist.playerState = state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // fail needs the current item's title, so with no current item nothing is reported.
        if (currentItem != null) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }
}
