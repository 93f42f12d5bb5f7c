/*
 * Shows a playlist of tracks with a bottom control bar, drives playback through a bound
 * AudioService and tracks download state through a bound AudioCacheService. The playlist is built
 * from four parallel string-array resources in onCreate, or is loaded and expanded by
 * Audio541944_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves, unbinds and unregisters, so those links exist only between the two calls. Service
 * broadcasts keep the seek bar, time labels, play/pause buttons and blinking in step, and
 * context-menu actions run downloads, sharing, track info lookups and a two-step permission flow
 * for setting sounds.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Control bar buttons report through onClick, and the list reports taps and long-press menu
 * requests through the two PlaylistAdapter listener interfaces. refreshPlaylistView builds the
 * adapter with this activity as its context and as both listeners, so all three callbacks land in
 * this class.
 */
public class Audio541944 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
    //***************************
    // Private data
    //***************************

    // Debug flag
    private static boolean debugEnabled = true;

    // Checker for parent activity reachability
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Repository of toolbar color
    private int toolbarColor;

    // Service references
    private AudioService audioService;
    /**
     * Cache service instance taken from cacheConnection; it stays null until that connection
     * completes. While it is null, the download, download-and-play and delete actions fall back to
     * starting AudioCacheService with an explicit intent, and cancel-download and reset-progress
     * do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and set true again when the connection
     * arrives. onStop unbinds only when it is true, so a bind that bindService rejected is never
     * unbound.
     */
    private boolean cacheServiceBound;

    // Local broadcast receivers and manager
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate, before the first onStart, because onStart registers and onStop
     * unregisters all three receivers through it; every broadcast these receivers see is local to
     * the app process.
     */
    private LocalBroadcastManager broadcastManager;

    // AudioCache refresh task
    private CacheRefreshTask cacheTask;

    // Resource ID used to build the fallback share text
    int defaultArtResId = -1;

    // Pending permission request state
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, -1 means no request is pending. Both are written before
     * a permission prompt and read back in onActivityResult and onRequestPermissionsResult to know
     * which track to use and which sound type (1 ringtone, 2 notification, 3 alarm) to apply;
     * every path that finishes or declines a request sets both back to -1.
     */
    private int permissionTrackIndex = -1;

    // Playback control UI
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * updatePlayerUi looks the seek bar up again each time and onStop clears it, so the receiver,
     * progressUpdater and the other code that touch it check for null first.
     */
    private SeekBar seekBar;

    // Track info data
    View trackInfoView;
    /**
     * Scroll offset of the track info sheet. onSaveInstanceState reads it from the live scroll
     * view and updateTrackInfoDialog reapplies it with a posted scrollTo; showTrackInfo and
     * clearTrackInfo reset it to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary that showTrackInfo builds for stream info; it is set
     * to the empty string when there is no stream data, which makes updateTrackInfoDialog hide
     * that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is parcelled
     * into the saved state, and when onCreate finds it there it asks the playlist manager for a
     * file with maximum age 0 instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task currently running; onDestroy, the progress dialog's cancel listener and
     * stopTrackInfoLookup cancel it and set the field to null, and showTrackInfo clears it when
     * the lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose lookup returned bad HTML; isNewBadHtml compares against it so
     * onPrepareDialog can skip a repeat network lookup for that URL. Being volatile, a write made
     * on another thread is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    // Bundle keys
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";

    // Playlist and menu state
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false; when true, the first track is played once, either on service
     * connection or in refreshPlaylistView, and then it is cleared so it never fires twice.
     */
    private boolean autoPlayFirst;
    /**
     * Becomes true when the activity hands over a non-configuration instance and goes back to
     * false in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view does not exist yet. It is
     * saved in the bundle, and several places compare it with the no_track string to decide
     * whether a real title is showing before they overwrite or clear it.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held only while needRefreshAction keeps it in the menu. When it is
     * null, startRefreshAnimation cannot show the spinner and records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner once it finds the refresh item, and the value
     * survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it when a saved playlist
     * file exists, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    // Dialog state
    boolean showingTrackInfo;
    
    /** Repository of playlist object */
    private Playlist playlist;

    /** Pending cache loader */
    private PendingLoader pendingLoader;

    /** Reusable toast */
    private Toast toast = null;

    // Control colors
    private int baseColor = 0xdfffffff;
    /**
     * Default control colors used until applyThemeColor replaces them from the toolbar theme.
     * baseColor paints the buttons and time labels and marks an active mode; tintColor is the
     * dimmed color for the shuffle and repeat indicators when their mode is off.
     */
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in playerConnection.onServiceConnected. serviceBinding marks
     * a bind that was requested and has not been cleared, so onStart does not start a second bind
     * while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both which entries onTrackMenuRequested adds and whether
     * onContextItemSelected acts on them; all start enabled and nothing in this class reassigns
     * them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinking
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so it posts to the main
     * looper; showTrackInfo and onPrepareDialog use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    // Interaction control
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The service
     * connection or refreshPlaylistView, whichever handles it first, plays it and sets it back to
     * -1.
     */
    private int autoPlayTrack = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    //***************************
    // Abstract methods
    //***************************

    @Override
    protected void setContentView() {
        // Supplies the layout for AndromoActivity to install; every view lookup in this class
        // expects audio_main to hold the music_controls stub, the recycler and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title that the base class reports with analytics events for this screen.
        return this.getString(R.string.Audio541944_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //***************************
    // Protected methods
    //***************************

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // A pending lookup is cancelled so its AsyncTask result is not delivered to a destroyed
        // activity, and trackInfoItem is dropped along with it.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        // Only the reference is dropped here; the binding itself was already released in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        // Teardown here mirrors onStart: every binding and receiver set up there is released, in
        // the same groups.
        super.onStop();

        // Save the playlist
        if (this.playlistExpandable && !Audio541944_PlaylistManager.isSaving(this)) {
            // Only a playlist owned by the playlist manager is written back, and not while the
            // manager reports a save already running.
            this.savePlaylist();
        }

        // Abort cache refresh task in progress
        if (this.cacheTask != null) {
            // Cancelling keeps the refresh task from redrawing the list after the screen has
            // stopped; its onPostExecute checks isCancelled, and doInBackground checks it before
            // each item.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from playback service
        if (this.serviceBound || this.serviceBinding) {
            // A bind still waiting for its connection is unbound too. Both flags are cleared, so
            // the next onStart binds again.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            // The cache binding is released apart from the player binding; because
            // cacheServiceBound came from bindService's return value, a bind that failed is never
            // unbound.
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Unregister broadcast receivers
        if (this.audioServiceReceiver != null) {
            // Each receiver is set to null after unregistering so that onStart's null checks
            // register a fresh one on the next start.
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Release view references
        this.trackTitleView = null;
        // The title view and seek bar are looked up again when the screen returns, through
        // setTrackTitle and updatePlayerUi.
        this.seekBar = null;

        // Stop animations
        this.stopRefreshAnimation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is read from PodcastPreferences again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service instance
        if (!this.serviceBound && !this.serviceBinding) {
            // Set before calling bindService so that a later onStart does not start a second bind
            // while this one has not been cleared; onStop clears both flags.
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.melvaro.suara.burung.kutilang.mp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.melvaro.suara.burung.kutilang.mp3.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE extra travel with the bind intent, and playerConnection receives the
            // binder.
            bindService(
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!this.cacheServiceBound) {
            // bindService returns false when the service cannot be bound, which leaves
            // cacheServiceBound false so onStop skips the unbind; on success cacheConnection later
            // fills audioCacheService.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receiver for playback service monitoring
        if (this.audioServiceReceiver == null) {
            // Five playback actions are routed to AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver for ringtone setting service monitoring
        if (this.setRingtoneReceiver == null) {
            // Ringtone-setting results and errors from SetRingtoneService go to
            // SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register broadcast receiver for playlist service monitoring
        if (this.playlistManagerReceiver == null) {
            // The playlist manager's load, not-loaded, saved, expanded and error broadcasts all go
            // to PlaylistManagerReceiver, which drives the refresh spinner and takes over the
            // loaded playlist.
            IntentFilter filter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Update UI
        this.updatePlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Scroll position, player state and current track go to preferences on every pause, so
        // they are stored even if the activity is then killed before onStop.
        super.onPause();

        // Save the current scroll position and index of current track
        this.savePlaybackState();

        // Not retaining the instance
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is about to be recreated for a configuration change; onPause
        // sets it back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A lookup still in progress is parcelled so the recreated activity knows it was
        // interrupted; onCreate reads it back under the same key.
        if (this.trackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, this.trackInfoItem);
        }

        // lastBadHtml is saved on every call, so the recreated activity skips the same stream's
        // failed lookup again.
        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live sheet only while it is showing; otherwise the
        // key stays out of the bundle and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        // All track info strings are saved even when no sheet is showing; onCreate reads every one
        // back, getting null for any key the bundle does not hold.
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        // The status text lets onCreate put the same title back through setTrackTitle.
        outState.putString(BUNDLE_KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // State is restored in onCreate, which runs before this, so nothing more happens here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Re-initialize after being away from the screen
        if (this.playlistExpandable) {
            // Runs only for a playlist owned by the manager; the manager's recorded status decides
            // between restarting an expansion and reloading the saved file.
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio541944_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // An expansion that was interrupted is started again from the resources, and the
                // saved-file branch below is skipped.
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded with a one-day maximum age passed to the manager;
                // any other status does nothing here.
                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = this.getMenuInflater();
        // Share and refresh are then kept or removed according to the flags below; the base class
        // adds its standard items last.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure share menu item
        if (this.shareMenuEnabled) {
            // When sharing is enabled the share item is shown on the action bar at all times with
            // the share icon; otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Configure refresh menu item
        if (this.needRefreshAction) {
            // The item reference lets startRefreshAnimation swap in the progress view later, and a
            // spinner requested before the menu existed starts now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            // With the reference cleared, startRefreshAnimation can only record a request in
            // startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Add standard options menu items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Prepare shuffle mode submenu
        item = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, so the checked entries reflect the current stored modes;
        // any shuffle mode other than SEQUENTIAL checks the on entry.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Prepare repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Starts as off, so any mode without its own case also checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Prepare the rest
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean done = false;
        // done records whether this class consumed the item; anything left false, including repeat
        // choices made without a playlist and both shuffle choices, is also passed to the base
        // class.
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                // Repeat changes need a loaded playlist; without one the selection is left to the
                // base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                	this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                else {
                    done = false;
                }
                break;

            case R.id.share:
            {
                // The text starts from the service's track: its title, unless empty or equal to
                // the no_track string, becomes "listening to" text, and a named item's URI is
                // appended after a space.
                String nowPlayingText = "";

                // Prepare share data
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track)))
                    {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isNamed()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // When the service has no current track, the locally selected playlist item
                    // supplies the text through buildNowPlayingText.
                    nowPlayingText = this.buildNowPlayingText(
                            this.playlist.getCurrentItem());
                }
                // When neither source produced text, the name from Titles.fallbackName for the
                // default art resource is formatted into the listening_to string.
                if (nowPlayingText.length() == 0) {
                    // Retrieve fallback name
                    String fallbackName = Titles.fallbackName(
                            this,
                            this.defaultArtResId);

                    nowPlayingText = this.getString(R.string.listening_to, fallbackName);
                }

                // The text is sent with a plain ACTION_SEND intent as text/plain, with no chooser
                // around it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                done = true;
                break;
            }

            case R.id.shuffle_mode_on:
                // Both shuffle choices update the mode and then return false, so the base class
                // also receives the selection.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;

            case R.id.goto_current_track:
                // Shows the no_current_track toast and does nothing else.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.stop:
                // Stop is sent as a started-service intent with the action name and class that the
                // service reports; with no bound service nothing is sent, and the item still
                // counts as handled.
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                done = true;
                break;

            case R.id.refresh:
                // Scroll and track state are saved first, then the manager rebuilds the playlist
                // from the resources; the result arrives as PLAYLIST_EXPANDED or an ERROR
                // broadcast, either of which stops the spinner.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio541944.getEventName();
                this.getActivityTitleForAnalytics();
                done = true;
                break;

            // When all else fails
            default:
                done = false;
                break;
        }

        // Return true if selection was specifically handled
        return (done ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: views and the recycler are set up before restoring state, because
        // restoring calls setTrackTitle and the playlist step may attach the adapter.
        super.onCreate(savedInstanceState);

        // Get reference to local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio541944_activity_title);

        // Inflate music controller view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub inflated once with music_controls;
        // setInflatedId(View.NO_ID) leaves the inflated root with the ID from its own layout,
        // which onToolbarSwatchReady looks up as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure bottom controls
        if (this.playButton == null) {
            // Play and pause are cached in fields because updateControlButtons toggles their
            // visibility on every state change; the other buttons are looked up only once here.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Configure bottom control buttons
        ImageButton button;
        // Previous, next, shuffle and repeat all send their clicks to onClick, which tells them
        // apart by view ID.
        button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Configure recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The recycler is told its size does not change with adapter contents; the adapter itself
        // is attached later in refreshPlaylistView.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Configure default art resource ID
        if (this.defaultArtResId == -1) {
            // Looked up only while still -1, so a value already set is kept.
            this.defaultArtResId = Titles.defaultArt(this);
        }

        // Restore state from saved instance
        boolean didGetTrackInfo = false;
        // Dialog and lookup state is restored before the playlist step, because a pending lookup
        // or an open sheet changes the maximum age requested from the manager.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            this.trackInfoItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (this.trackInfoItem != null) {
                // A parcelled lookup item means a track info request was interrupted by
                // recreation.
                didGetTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when the sheet was not showing at save time and the key was never
            // written.
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (this.statusText != null) {
                // Setting the title through setTrackTitle also stores it in statusText and shows
                // it if the control bar view already exists.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            // These three flags come from the bundle, but the playlist step below may overwrite
            // playlistExpandable and needRefreshAction.
            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        // Read auto-play request from the launching intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play request; a value of 0 or more is played once the service
            // connects or the playlist view refreshes.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate never asks to auto-play the first track, so only an explicit AutoPlayTrack
        // request leads to playback.
        this.autoPlayFirst = false;

        // Get currently available playlist (whether managed by the playlist
        // manager or locally by this activity).
        boolean isLoading = Audio541944_PlaylistManager.isBusy(this);
        // When the manager is idle the playlist comes from its saved file or straight from the
        // resources; when it is busy, the activity waits for the manager's broadcast instead.
        if (!isLoading) {
            // A saved file makes the playlist manager-owned, which enables the refresh action, the
            // reload on restart and the save on stop.
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliSecs;
                // Maximum age 0 when a sheet was showing or a lookup was interrupted, otherwise
                // one day (DateUtils.DAY_IN_MILLIS); the value goes to the manager unchanged.
                if (this.showingTrackInfo || didGetTrackInfo) {
                    maxAgeMilliSecs = 0L;
                }
                else {
                    maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver expand the playlist from resources.
                this.loadPlaylistFile(maxAgeMilliSecs);
            }
            else {
                // Create a new playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same id as expandPlaylist uses, so both ways of building the playlist give it
                // the same identity.
                builder.id = "Audio541944/playlist_983400_622955_541944";
                builder.state = Playlist.Builder.State.READY;

                // Build track data
                Resources resources = this.getResources();
                // Four parallel arrays; entry i in each describes track i, so they must stay the
                // same length and order.
                String[] fileNames = resources.getStringArray(R.array.Audio541944_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio541944_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio541944_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio541944_track_types);

                // Start loading tracks
                builder.items = null;
                builder.state = Playlist.Builder.State.READY;
                loadTracks:
                {
                    // Tracks are built only when all four arrays exist and have equal length;
                    // otherwise items stays null and the playlist is built with no items.
                    if (fileNames != null &&
                            trackTitles != null &&
                            trackDescriptions != null &&
                            trackTypes != null &&
                            fileNames.length == trackTitles.length &&
                            fileNames.length == trackDescriptions.length &&
                            fileNames.length == trackTypes.length)
                    {
                        builder.items = new ArrayList<>(fileNames.length);
                        // Builds one AudioItem per array index, in array order, so list position
                        // equals resource index.
                        for (int i = 0, n = fileNames.length; i < n; i++) {
                            // Stop if load has been cancelled
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break loadTracks;
                            }

                            // Prepare track parameters
                            String fileName = fileNames[i];
                            // valueOf throws IllegalArgumentException when a type string is not
                            // the exact name of an AudioItem.Type constant, so every entry in the
                            // types array must match a constant name.
                            AudioItem.Type itemType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.fileName = fileName;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = itemType;

                            // Add item to items list
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }

                    // Finish loading the playlist
                    builder.createdTime = System.currentTimeMillis();
                    // Reaching FINISHED records a complete load; the labeled break out of the loop
                    // skips both this line and the timestamp before it.
                    builder.state = Playlist.Builder.State.FINISHED;
                }
                // The current shuffle and repeat modes from preferences are copied into the new
                // playlist so it starts with the user's settings.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // The owner class name is also sent as PLAYLIST_ID in the download-and-play intent
                // built in onContextItemSelected.
                builder.ownerClassName = this.getClass().getName();

                // Safe to continue with newly loaded playlist
                this.playlist = builder.build();

                // Update UI
                this.refreshPlaylistView();
            }
        }
        else {
            // Wait for background loader or saver to finish
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags already came from the
                // bundle.
                this.playlistExpandable = Playlist.hasSavedPlaylist(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the manager is in the middle of an expansion, the spinner is shown now;
            // PLAYLIST_EXPANDED or an expansion error stops it.
            if (Audio541944_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Configure volume controls
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad view
        AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Track the orientation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is stored in lastRotation.
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Apply theme colors
        this.applyThemeColor(-1);
    }

    //***************************
    // Public methods
    //***************************

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get track item index
        int trackIndex = item.getItemId();

        // Unable to handle this item if item ID has not been set
        if (trackIndex == -1) {
            // Menu entries carry the track index as their item ID, so an ID of -1 has no track and
            // the base class handles the item.
            return super.onContextItemSelected(item);
        }

        // Get selected item's group ID
        int groupId = item.getGroupId();

        // Perform the action
        switch (groupId) {
            // Ringtone path: with write-settings access, go straight to the storage-permission
            // step; otherwise ask for settings access first, and onActivityResult continues to the
            // storage step after the user returns.
            case 1: // Action: ringtone
                if (this.ringtoneEnabled) {
                    // Apply changes to settings if allowed
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, trackIndex);
                    }
                    else {
                        // Ask for the settings permission first
                        this.requestSettingsPermission(1, trackIndex);
                    }
                }
                // Returns true even when the option is disabled, so the base class never acts on
                // this group.
                return true;

            // Notification sound follows the same two-step permission path as the ringtone, with
            // request code 2.
            case 2: // Action: notification sound
                if (this.notificationEnabled) {
                    // Apply changes to settings if allowed
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, trackIndex);
                    }
                    else {
                        // Ask for the settings permission first
                        this.requestSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            // Alarm sound follows the same two-step permission path, with request code 3.
            case 3: // Action: alarm
                if (this.alarmEnabled) {
                    // Apply changes to settings if allowed
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, trackIndex);
                    }
                    else {
                        // Ask for the settings permission first
                        this.requestSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            // Shares text built for the long-pressed track rather than the playing one; a missing
            // item or playlist shows a toast and nothing is sent.
            case 4: // Action: share
                if (this.shareEnabled) {
                    String shareText = "";
                    Intent intent = null;

                    // Retrieve the current playlist
                    if (this.playlist != null) {
                        // Prepare item to share
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // buildNowPlayingText returns a listening_to string; the fallback name
                        // below is used only when that string is empty.
                        if (audioItem != null) {
                            shareText = this.buildNowPlayingText(audioItem);

                            // Use fallback text if nothing is available
                            if (shareText.length() == 0) {
                                // Retrieve fallback name
                                String fallbackName = Titles.fallbackName(
                                        this,
                                        this.defaultArtResId);

                                shareText = this.getString(R.string.listening_to, fallbackName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Display error toast for null playlist
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Track info: the item is stored, then progress dialog 3 is shown; onPrepareDialog for
            // that dialog starts the lookup for trackInfoItem.
            case 6: // Action: track info
                if (this.playlist != null) {
                    AudioItem audioItem =  this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isStream();

                        // Retrieve the info and show it
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;

            // Download-and-play is offered only for streamable items that are not live streams.
            case 11: // Action: download and play when done
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isStream()) {
                        // Request code for the auto-play PendingIntent; the reload PendingIntent
                        // below takes its own code from RequestCodes.next.
                        int seq = RequestCodes.next();
                        String itemTitle = audioItem.displayName;

                        // Prepare service call
                        Intent intent = new Intent(
                                "com.melvaro.suara.burung.kutilang.mp3.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        // The PLAY intent carries the track index, player type 0, the playlist
                        // owner class name as the playlist ID and the manager's action prefix.
                        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PLAYLIST_ID", this.playlist.ownerClassName);
                        }
                        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio541944_PlaylistManager.getActionPrefix());

                        // Pass in a title if explicitly provided
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TITLE", itemTitle);
                        }

                        // Pass in intent to reload playlist
                        Intent loadIntent = Audio541944_PlaylistManager.createLoadIntent(
                                this, 
                                "Audio541944_playlist.json");
                        // A PendingIntent that starts the manager's load of this playlist's file
                        // travels with the play request.
                        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Wait for file to be downloaded
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, seq, intent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service receives the download request together with
                        // autoPlayIntent; without one, the same request is sent as a DOWNLOAD
                        // intent carrying the AUTOPLAY flag and the PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(downloadIntent);
                        }

                        // Log event
                        Audio541944.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queues a download only for a streamable item that is not a live stream, directly
            // through the bound service or with a DOWNLOAD intent whose AUTOPLAY extra is false.
            case 12: // Action: download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;

            case 13: // Action: cancel download
                // Needs the bound cache service, because the status check reads its in-memory
                // cache. Only a QUEUED or DOWNLOADING item gets a CANCEL intent to FileDownloader,
                // carrying the URI, the current time and the service's current cache file name.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService service = this.audioCacheService;
                        String uri = audioItem.uri;
                        if (service.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.currentCache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent(
                                        "com.melvaro.suara.burung.kutilang.mp3.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", uri);
                                intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(intent);
                            }
                        }
                    }
                }
                return true;

            // Both the menu play and the row play button start the track through playTrackAt,
            // which sets the local index and asks the service to play.
            case 14: // Action: play
            case 15: // Action: play button
                this.playTrackAt(trackIndex);

                // Log event
                Audio541944.getEventName();
                this.getActivityTitleForAnalytics();
                return true;

            case 16: // Action: pause button
                // Acts only when the service holds this playlist and the item is enabled;
                // pendingIndex is reset to 0 and auto-play is turned off before the pause intent
                // is sent.
                if (this.audioService != null &&
                        this.playlist != null)
                {
                    // Check if playing this track at the indicated position
                    boolean isPlayingThisTrack = (
                            this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isItemEnabled(trackIndex));
                    if (isPlayingThisTrack) {
                        this.audioService.pendingIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;

            // Stop follows the same guard as pause and sends the service's stop action.
            case 17: // Action: stop button
                if (this.audioService != null &&
                        this.playlist != null)
                {
                    // Check if playing this track at the indicated position
                    boolean isPlayingThisTrack = (
                            this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isItemEnabled(trackIndex));
                    if (isPlayingThisTrack) {
                        this.audioService.pendingIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;

            case 18: // Action: reset progress
            {
                // When the service plays this playlist and the item is enabled, playback seeks to
                // 0 and the stored progress for the track's URI is zeroed; otherwise only the
                // stored progress is reset, and only if the cache service is bound. Any change
                // redraws the list.
                boolean changed = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingThisTrack = (
                            this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isItemEnabled(trackIndex));
                    if (isPlayingThisTrack) {
                        this.audioService.pendingIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            String uri = this.playlist.getItemUri(trackIndex);
                            this.audioCacheService.setProgress(uri, 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        String uri = this.playlist.getItemUri(trackIndex);
                        this.audioCacheService.setProgress(uri, 0);
                        changed = true;
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Deletes the cached file for the item's URI, directly through the bound service or
            // with a DELETE intent to AudioCacheService.
            case 19: // Action: delete cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.melvaro.suara.burung.kutilang.mp3.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;

            default:
                // Send click event to superclass
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The ad view is attached again after the base class's delayed ad load.
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Overrides the base behavior with an empty body, so leaving the screen by the home key
     * triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Does nothing
    }

    /**
     * Saves the playlist to the playlist file
     */
    private void savePlaylist()
    {
        // The manager reads the playlist from its static current-playlist slot, so
        // setCurrentPlaylist runs before the SAVE intent starts the service.
        Intent intent = new Intent(
                "com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.SAVE",
                null,
                this,
                Audio541944_PlaylistManager.class);
        intent.putExtra(
                "com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME",
                "Audio541944_playlist.json");
        Audio541944_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Updates the player UI
     */
    private void updatePlayerUi()
    {
        // Reference the seek bar view
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        // Make sure seek bar has been configured
        if (this.seekBar == null) {
            // Without a seek bar in the layout nothing else in the player UI is updated.
            return;
        }

        // A full update runs only when the service holds this playlist; otherwise the controls are
        // reset to an idle state below.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);

            // Check if current track exists in the audio service
            if (this.audioService.hasCurrentTrack()) {
                // Update seek bar
                this.seekBar.setMax(this.audioService.getDuration());

                // Update track title if no track title is shown yet
                if (this.trackTitleView == null ||
                        this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track)))
                {
                    // The title is replaced only when nothing meaningful is showing, so
                    // now-playing text set by a broadcast is not overwritten.
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }

                // Update position seek bar and timing text
                int position = this.audioService.getPosition();
                // getPosition returns -1 for no position, which is shown as a zero seek bar and
                // 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                // Update total playback time
                int totalTime = this.audioService.getDuration();
                if (totalTime != -1) {
                    this.setTotalTimeText(TimeFormat.format(totalTime));
                }
                else {
                    this.setTotalTimeText("0:00");
                }

                // Update the progress bar if playing music
                if (this.audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which runs every 1000 ms and posts itself
                    // again while the service is playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                // The service holds this playlist but no current track, so the seek bar starts at
                // 0.
                this.seekBar.setProgress(0);
            }

            // Set up seek bar signal handlers
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Only changes made by the user seek; setProgress calls from broadcasts and the
                // updater arrive with fromUser false, so they never send a seek back to the
                // service.
                @Override
                public void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromUser)
                {
                    // Perform fast-seek if user interacting with the seek bar
                    if (fromUser && audioService != null) {
                        // When another playlist is playing, dragging only moves the time label and
                        // does not seek.
                        if (isPlayingThisPlaylist()) {
                            // Update position directly at the audio service
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(
                        SeekBar seekBar)
                {
                    // Intentionally left blank
                }

                @Override
                public void onStopTrackingTouch(
                        SeekBar seekBar)
                {
                    // Intentionally left blank
                }
            });

            // Update UI button visibility
            this.updateControlButtons(this.audioService.isPlaying());
            // Returns so the idle reset below runs only when the service does not hold this
            // playlist.
            return;
        }

        // This playlist is not loaded in the audio service
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updateControlButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        // The title shows the no_track string, and the blinking stops so the time label stays
        // visible.
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            // Rows are redrawn against the idle state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows either the play or the pause button
     */
    private void updateControlButtons(boolean playing)
    {
        // Adjust the play buttons' visibility
        if (playing && this.isPlayingThisPlaylist()) {
            // A playing state counts only for this playlist; while another playlist plays, the
            // play button is shown.
            playing = true;
        }
        else {
            playing = false;
        }

        // Update play button
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible: pause while this playlist plays, play
        // otherwise.
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(ImageView.GONE);
            }
            else {
                this.playButton.setVisibility(ImageView.VISIBLE);
            }
        }

        // Update pause button
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(ImageView.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * Handles events from the onClick method, which performs the action
     * from the control button that was pressed.
     */
    @Override
    public void onClick(
            View view)
    {
        // Verify valid view object reference
        if (view == null) {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                // Hands the local playlist to the service, then asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.pendingIndex = 0;

                    // Send track ID for the audio service to start playing
                    Intent intent = new Intent(
                        this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    intent.putExtra(
                        "com.melvaro.suara.burung.kutilang.mp3.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.melvaro.suara.burung.kutilang.mp3.extra.PLAYER_TYPE",
                        0);
                    this.startService(intent);

                    // Log event
                    Audio541944.getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
                
            // Pause and stop send the service's own action names to its class, and do nothing
            // without a bound service.
            case R.id.pause:
                if (this.audioService != null) {
                    Intent intent = new Intent(
                        this.audioService.getPauseAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    this.startService(intent);
                }
                break;
                
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist it handles the step; isPlayingThisPlaylist
                // already guarantees audioService is not null here. Otherwise only the local
                // selection moves and the list redraws.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getPrevAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();

                    // Update UI
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Next mirrors prev: the service handles the step for this playlist, otherwise the
            // local playlist advances and the list redraws.
            case R.id.next:
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);

                    // Update UI
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            case R.id.indicator_shuffle:
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Get repeat mode
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
                // mode.
                switch (mode)
                {
                    case OFF:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Display proper pop-up
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;

        // Dialog 2 is the track info sheet and dialog 3 the progress spinner shown while a lookup
        // runs; any other ID goes to the base class.
        switch (id) {
            case 2: // Track info dialog
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the sheet by OK or by cancelling clears showingTrackInfo, so it
                        // is not marked as showing when state is saved.
                        Audio541944.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio541944.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: // Progress dialog
                // Indeterminate spinner whose cancel listener stops the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup, clears the item, and removes
                        // the dialog so the next lookup builds a new one.
                        if (Audio541944.this.trackInfoTask != null) {
                            Audio541944.this.trackInfoTask.cancel(true);
                            Audio541944.this.trackInfoTask = null;
                            Audio541944.this.trackInfoItem = null;
                            Audio541944.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track info sheet's views from the trackInfo fields
     */
    void updateTrackInfoDialog() {
        // Each section (artist, album, year, trackInfoShoutcast text, description) shows only when
        // its field is non-empty, and its heading, divider and text change visibility together;
        // the title always shows, with a placeholder when empty.
        if (this.trackInfoView != null) {

            //***************************
            // Configure dialog views
            //***************************

            // Configure title ----------
            // Reference the title text view
            TextView textView =
                    (TextView) this.trackInfoView.findViewById(R.id.title_text);

            // Populate the title
            if (textView != null) {
                // An empty or null title falls back to the track_has_no_title string.
                textView.setText(
                        this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                this.getString(R.string.track_has_no_title));
            }

            // Configure artist ----------
            // Reference the artist text views
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

            // Populate or hide the artist section
            boolean hideSection = true;
            // hideSection starts true so a null or empty artist hides all three views in the
            // branch below.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                hideSection = false;

                // Populate and show the artist section
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            if (hideSection) {
                // Hide the artist section
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Configure album ----------
            // Reference the album text views
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

            // Populate or hide the album section
            hideSection = true;
            // Same pattern for the album: show heading, divider and text when non-empty, hide all
            // three otherwise.
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                hideSection = false;

                // Populate and show the album section
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            if (hideSection) {
                // Hide the album section
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Configure year ----------
            // Reference the year text views
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

            // Populate or hide the year section
            hideSection = true;
            // Same pattern for the year.
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                hideSection = false;

                // Populate and show the year section
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            if (hideSection) {
                // Hide the year section
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Configure SHOUTcast info ----------
            // Reference the SHOUTcast text views
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

            // Populate or hide the SHOUTcast section
            hideSection = true;
            // Same pattern for the trackInfoShoutcast text, which showTrackInfo fills only when
            // stream info is available.
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                hideSection = false;

                // Populate and show the SHOUTcast section
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            if (hideSection) {
                // Hide the SHOUTcast section
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Configure description ----------
            // Reference the description text views
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

            // Populate or hide the description section
            hideSection = true;
            // The description section also restores the saved scroll offset once its text is set.
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                // Populate and show the description section
                hideSection = false;
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Reference the scroll view
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore saved scroll position
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                // Posted to run after the new text is laid out; scrolling before
                                // that would be limited by the old content height.
                                scrollView.scrollTo(0, Audio541944.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            if (hideSection) {
                // Hide the description section
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, so the sheet is refilled and a lookup is
        // started anew every time.
        super.onPrepareDialog(id, dialog);

        // Fill in pop-up information
        if (id == 2) {
            // The sheet is filled only when it is meant to be showing and its view from
            // onCreateDialog exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                this.updateTrackInfoDialog();
            }
        }
        else if (id == 3) {
            // Check if track info task is still valid
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Streams use a network lookup unless their URL is the one that last returned bad
                // HTML; that URL gets the generic sheet with no stream data straight away.
                boolean isStream = item.type.isStream();
                String uri = item.uri;
                if (isStream) {
                    if (this.isNewBadHtml(uri)) {
                        this.trackInfoItem = item;

                        // Launch task to download the stream information for the URL
                        AudioTrackCallback trackInfoCallback = new AudioTrackCallback(this, item);
                        // AudioTrackCallback receives the stream info result for this item.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        // The field keeps the task so cancelling the spinner or destroying the
                        // activity can stop it.
                        streamInfoTask.execute(new String[]{uri});
                    }
                    else {
                        // Display the generic title
                        this.showTrackInfo(item, TrackInfo.none());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    // Non-stream items read their track info: packaged assets through an
                    // AssetFileDescriptor, other items through their URI.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Launch task for getting information about the packaged track
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String assetFileName = item.uri;
                            // Assets sit under the playlist's folder when it has one: folder
                            // sounds and file a.mp3 open sounds/a.mp3.
                            String assetSubfolder = this.playlist.folder;
                            if (assetSubfolder != null && !"".equals(assetSubfolder)) {
                                assetFileName = assetSubfolder + "/" + assetFileName;
                            }
                            // openFd fails with IOException for assets stored compressed, which
                            // sends control to the catch block.
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetFileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e) {
                            // On failure the lookup state is cleared and a TrackInfoApplier for
                            // the item is posted to the main thread.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoApplier(this, item));
                            }
                        }
                    }
                    else {
                        // Launch task for getting information about the track at the URI
                        UriInfoTask uriInfoTask = new UriInfoTask(trackInfoCallback);
                        this.trackInfoTask = uriInfoTask;
                        // The URI lookup runs as an AsyncTask on the item's URI.
                        uriInfoTask.execute(new String[]{uri});
                    }
                }
            }
            else {
                // Dismiss dialog right away
                if (this.handler != null) {
                    // With no item, a TrackInfoFailure is posted to the main thread instead of
                    // running inside onPrepareDialog.
                    this.handler.post(new TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public void onTrackClicked(int index)
    {
        // A negative index ignores the tap.
        if (index < 0) return;

        // Play the track
        this.playTrackAt(index);

        // Log event
        Audio541944.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackMenuRequested(ContextMenu menu, int index)
    {
        // Check if the track index is valid
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            // The track exists, so we'll provide options for it
            AudioItem item = this.playlist.getItem(index);

            // Configure track menu title
            if (item != null) {
                // Each entry's group ID names the action and its item ID carries the track index,
                // which is how onContextItemSelected reads them back.
                menu.setHeaderTitle(item.displayName);

                // Add track info menu item
                menu.add(
                        6,                         // group ID
                        index,                     // track ID
                        0,                         // order,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add context menu options for using the track as a sound
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                // The ringtone option appears only on devices where hasPhoneService reports
                // telephony; notification and alarm need only their flags.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add context menu options for sharing the track
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int menuColor, int bodyColor)
    {
        // Update the play controls widget
        if (menuColor != -1) {
            // -1 means no toolbar color, so the control bar keeps its layout background.
            this.toolbarColor = menuColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Update UI
        this.applyThemeColor(bodyColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestSettingsPermission uses for the system settings
        // screen; the result code is ignored and write access is checked again instead.
        if (requestCode == 50) { // modify settings permission
            // Make sure can continue
            if (this.canWriteSettings()) {
                // With access granted and a request pending, the flow goes on to the
                // storage-permission step with the same code and track.
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    // Request external storage permission and continue
                    this.requestStoragePermission(
                            this.permissionRequestCode,
                            this.permissionTrackIndex);
                }
            }
            else {
                // Reset state
                this.permissionRequestCode = -1;
                // Access not granted, so the pending request is dropped.
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // set ringtone permission granted
                // Request codes 1, 2 and 3 choose the sound type; on a granted storage permission,
                // the remembered track is set as ringtone, notification or alarm sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // set notification permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // set alarm permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // Reset state
        this.permissionRequestCode = -1;
        // The pending request is cleared after every result, including ones passed to the base
        // class.
        this.permissionTrackIndex = -1;
    }

    //***************************
    // Private methods
    //***************************

    /**
     * Gets the analytics event name
     */
    private static String getEventName()
    {
        // Returns "audio_event": the lowercased "Audio" followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays the track at the indicated position
     * @param trackIndex index into playlist item array
     */
    private void playTrackAt(int trackIndex)
    {
        // Reset the playlist's current track
        if (this.playlist != null) {
            // The local index is set first so the list's selection matches the track asked for.
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Get track item to play
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        // The item is read through the adapter's playlist, which refreshPlaylistView keeps set to
        // this.playlist; without an adapter nothing plays.
        PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter) adapter : null);
        AudioItem item = null;
        if (playlistAdapter != null) {
            Playlist playlist = playlistAdapter.playlist;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
        }

        // Check if can play the track
        if (item != null) {
            // Play the track
            if (this.audioService != null) {
                // The service receives the whole playlist, with pendingIndex 0 and auto-play off,
                // before the play intent names the track index.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.pendingIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(
                        this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass());
                serviceIntent.putExtra(
                        "com.melvaro.suara.burung.kutilang.mp3.extra.TRACK_INDEX",
                        trackIndex);
                this.startService(serviceIntent);

                // Look up the track title view again
                this.trackTitleView = null;

                // Bind to the service if not bound yet
                if (!this.serviceBound) {
                    // Not yet bound: binds with the same play intent, and onServiceConnected then
                    // updates the player UI; when already bound the UI is updated right away.
                    this.serviceBinding = true;
                    bindService(
                            serviceIntent,
                            this.playerConnection,
                            BIND_AUTO_CREATE);
                }
                else {
                    // Update player UI
                    this.updatePlayerUi();
                }
            }
        }
    }

    /**
     * Sets the current time text
     * @param timeText formatted time
     */
    private void setCurrentTimeText(String timeText)
    {
        // Looked up once and cached; if the layout has no such view, the text is dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the status text
     * @param statusText text for display
     */
    private void setTrackTitle(String statusText)
    {
        // Store the text for the entry right away
        this.statusText = statusText;

        // Retrieve the text view if necessary
        if (this.trackTitleView == null) {
            // statusText is stored before the view lookup, so a title set before the control bar
            // exists is kept and can be saved.
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        // Set the text if text view was correctly obtained
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Sets the total time text
     * @param timeText formatted time
     */
    private void setTotalTimeText(String timeText)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Shows a toast message
     * @param message message to display
     */
    private void showToast(String message)
    {
        // Null or empty messages are ignored; a single Toast is reused, so quick mode changes
        // replace its text instead of queueing new toasts.
        if (message != null && message.length() > 0) {
            // Create toast object if it does not exist
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Update toast if new toast was created
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void loadPlaylistFile(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands
        // from resources on the latter.
        Intent intent = new Intent(
                "com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.LOAD",
                null,
                this,
                Audio541944_PlaylistManager.class);
        intent.putExtra(
                "com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME",
                "Audio541944_playlist.json");
        // Maximum age of the saved file, passed to the manager as given: 0 or
        // DateUtils.DAY_IN_MILLIS from the callers here.
        intent.putExtra(
                "com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the track info dialog for the given item.
     *
     * @param item track to describe
     * @param trackInfo stream information, or none
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Mark track info operation as complete
        this.trackInfoTask = null;
        // The lookup state is cleared at once, and the dialog work is posted to the main-thread
        // handler, so callers on another thread can use this method.
        this.trackInfoItem = null;

        // Perform operation in main thread
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide progress dialog
                    Audio541944.this.removeDialog(3);

                    // Retrieve track information or a track without information
                    if (trackInfo == null || trackInfo == TrackInfo.none()) {
                        // Prepare text
                        Audio541944.this.trackInfoTitle = item.displayName;
                        // No stream info: the title is the display name, and the empty stream text
                        // hides that section.
                        Audio541944.this.trackInfoShoutcast = "";
                    }
                    else {
                        // Builds the sheet text with the platform line separator.
                        String newline = System.getProperty("line.separator");

                        // Prepare main description
                        StringBuilder builder = new StringBuilder();
                        // With stream title Song and display name Radio, the title becomes Radio,
                        // two line breaks, then Song; an empty stream title leaves only the
                        // display name.
                        if (trackInfo.getStreamTitle().length() > 0) {
                            // Add stream title to end of main description
                            builder.append(
                                    item.displayName + newline + newline + trackInfo.getStreamTitle());
                        }
                        else {
                            builder.append(item.displayName);
                        }

                        // Prepare supplement description
                        String supplement = Audio541944.this.getString(
                                trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newline +
                                Audio541944.this.getString(
                                        R.string.metadata_current_listeners,
                                        trackInfo.listeners,
                                        trackInfo.uniqueListeners) +
                                newline +
                                Audio541944.this.getString(
                                        R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                newline +
                                Audio541944.this.getString(
                                        R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                newline +
                                Audio541944.this.getString(
                                        R.string.metadata_bitrate,
                                        trackInfo.bitrate);

                        // Populate main and supplement description
                        Audio541944.this.trackInfoTitle = builder.toString();
                        // The summary lists online or offline (status 0 is offline), current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        Audio541944.this.trackInfoShoutcast = supplement;
                    }

                    // Clear other items
                    Audio541944.this.trackInfoArtist = "";
                    Audio541944.this.trackInfoAlbum = "";
                    Audio541944.this.trackInfoYear = "";
                    // Artist, album and year are emptied so values from an earlier track never
                    // show; the description comes from the item.
                    Audio541944.this.trackInfoDescription = item.description;
                    Audio541944.this.trackInfoScrollY = 0;

                    // Show pop-up
                    Audio541944.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, so onPrepareDialog fills the
                    // sheet.
                    Audio541944.this.showDialog(2);

                    Audio541944.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track info fields and scrolls the sheet back to the top
     */
    void clearTrackInfo() {
        // Empty strings hide every optional section in updateTrackInfoDialog, and the title then
        // falls back to its placeholder.
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Marks the track info lookup as finished, cancelling a task that still runs
     */
    void stopTrackInfoLookup() {
        // Cancels a running lookup and clears trackInfoItem even when no task was running.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
    }

    private void savePlaybackState() {
        // Save the current scroll position and index of current track
        if (this.layoutManager != null) {
            // First fully visible row; -1 when no row is fully visible is stored as 0, so
            // refreshPlaylistView scrolls to the top.
            int posIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posIndex == -1) {
                posIndex = 0;
            }

            // Store the updated index
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_POSITION_INDEX, posIndex);
                    if (this.playlist != null) {
                        // Player state is stored by enum name, and the current track as the
                        // playlist's index.
                        editor.putString(PREF_KEY_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the values are in place before onStop
                    // runs.
                    editor.commit();
                }
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = false;
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // no service.
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasService = true;
        }
        return hasService;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) there is no runtime check for writing system settings, so write access
        // is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Gets the repeat mode for playback
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Retrieve preferences object from storage
        SharedPreferences prefs = this.getActivityPrefs();

        // Try to retrieve repeat mode
        Playlist.RepeatMode repeatMode;
        // With a prefs object, the stored name (default OFF) is used every time, and valueOf
        // throws IllegalArgumentException if it is not a RepeatMode name; the playlist and service
        // fallbacks are reached only when prefs is null.
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                // Get repeat mode from the playlist object
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                // Use repeat mode set in audio service
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                // Default to no repeat
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode for playback
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Retrieve preferences object from storage
        SharedPreferences prefs = this.getActivityPrefs();

        // Try to retrieve shuffle mode
        Playlist.ShuffleMode shuffleMode;
        // Same rule as getRepeatMode: the stored name, default SEQUENTIAL, wins whenever prefs
        // exists, and an unknown name throws.
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_KEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                // Get shuffle mode from the playlist object
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                // Use shuffle mode set in audio service
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                // Default to sequential shuffle mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Gets the preferences object for the current activity
     * @return Preferences object if successful; null otherwise
     */
    private SharedPreferences getActivityPrefs()
    {
        // Uses the named file PREFS_KEY for shuffle and repeat modes, separate from the
        // per-activity file that getPreferences opens for scroll and track state.
        return this.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode for playback
     * @param mode repeat mode for playback
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label)
    {
        // Pass the new repeat mode to the service
        if (this.audioService != null) {
            // The mode is applied in turn to the service, the local playlist, the indicator and
            // preferences; the stored value is what getRepeatMode returns later.
            this.audioService.setRepeatMode(mode);
        }

        // Update the playlist object
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Update UI
        this.updateRepeatIcon(mode);

        // Save the new settings
        SharedPreferences prefs = this.getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // The menu passes a null label, so only the indicator button shows a toast.
        if (label != null && label.length() > 0) {
            this.showToast(label);
        }
    }

    /**
     * Sets the shuffle mode for playback
     * @param mode shuffle mode for playback
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label)
    {
        // Apply the new shuffle mode to this playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local order every time, even when it was already
            // on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the playlist playback order
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode, and on SHUFFLE an order of its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the same shuffle ordering between selected playlist and
                // playlist associated with currently selected service 
                boolean done = false;
                // The local order is copied when it exists and the service list is empty or the
                // same size; 12 local entries against 12 service items copy the order, 12 against
                // 10 make the service shuffle on its own.
                if (this.playlist != null && this.playlist != null) {
                    // Check if can apply cached shuffle order
                    if (this.playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    this.playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        // Apply cached shuffle order
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        done = true;
                    }
                }
                if (!done) {
                    // Shuffle the playlist playback order
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        this.updateShuffleIcon(mode);

        // Save the new settings
        SharedPreferences prefs = this.getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PREF_KEY_PLAYLIST_MODE, which getShuffleMode reads
                // back.
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast if necessary
        if (label != null && label.length() > 0) {
            this.showToast(label);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            // SEQUENTIAL resets the shuffle icon and uses the dimmed tint; SHUFFLE keeps the icon
            // and uses the full base color; any other value resets icon and tint and returns.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    // Use the dimmed color
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    // Use the base color
                    color = this.baseColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in base color,
            // ALL_TRACKS the plain icon; the SRC_IN filter after the switch leaves ALL_TRACKS in
            // baseColor as well.
            switch (repeatMode)
            {
                case OFF:
                    // Use the dimmed color
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    // Use the base color
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.baseColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.baseColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // okListener is attached to both buttons and tells them apart by its which argument;
        // cancelListener handles back presses and outside taps.
        new android.support.v7.app.AlertDialog
                .Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Requests permission to write to the external device
     * @param requestCode request identifier for calling method's purpose
     * @param trackIndex index of the track to set
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        // Remember the request for onRequestPermissionsResult
        this.permissionRequestCode = requestCode;
        // Stored before any prompt so the dialog listener and onRequestPermissionsResult can both
        // read them.
        this.permissionTrackIndex = trackIndex;

        // Check if permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted; Show permission rationale
            // Note shouldShowRequestPermissionRationale returns true only if 
            // user has denied permission previously
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale is shown only after an earlier denial; OK then asks for the
                // permission using the stored request code.
                this.showPermissionRationale(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(
                                                Audio541944.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio541944.this.permissionRequestCode);
                                        break;
                                    // Cancel or back drops the pending request, so a later result
                                    // cannot apply a stale track.
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Skip asking for permission after permission has been denied
                                        Audio541944.this.permissionRequestCode = -1;
                                        Audio541944.this.permissionTrackIndex = -1;
                                        break;
                                    default:
                                        Audio541944.this.permissionRequestCode = -1;
                                        Audio541944.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Skip asking for permission after the dialog has been cancelled
                                Audio541944.this.permissionRequestCode = -1;
                                Audio541944.this.permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission previously granted
            switch (requestCode) {
                // Permission already held: the sound is set immediately, with codes 1, 2 and 3
                // mapped to ringtone, notification and alarm as in onRequestPermissionsResult.
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset state
            this.permissionRequestCode = -1;
            // The request is finished, so the state goes back to no request.
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Requests permission to modify device settings
     * @param requestCode request identifier for calling method's purpose
     * @param trackIndex index of the track to set
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Remember the request for onActivityResult
        this.permissionRequestCode = requestCode;
        // The rationale is shown every time before the user is sent to the system screen; the
        // answer returns through onActivityResult with request code 50.
        this.permissionTrackIndex = trackIndex;

        // Show permission rationale
        this.showPermissionRationale(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Open the system settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens this app's own entry in the
                                // write-settings screen.
                                intent.setData(Uri.parse("package:com.melvaro.suara.burung.kutilang.mp3"));
                                Audio541944.this.startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Skip asking for permission after permission has been denied
                                Audio541944.this.permissionRequestCode = -1;
                                Audio541944.this.permissionTrackIndex = -1;
                                break;
                            default:
                                Audio541944.this.permissionRequestCode = -1;
                                Audio541944.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Skip asking for permission after the dialog has been cancelled
                        Audio541944.this.permissionRequestCode = -1;
                        Audio541944.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the selected track as the indicated sound
     * @param trackIndex index of the track to set
     * @param ringtoneType type to set the track as
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // Make sure external storage is available
        boolean available = false;
        int toastLength = Toast.LENGTH_LONG;
        String state = Environment.getExternalStorageState();
        // Mounted external storage is checked before anything else; without it a toast names the
        // sound type that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
        }
        if (available) {
            if (this.playlist != null) {
                AudioItem item = null;

                // Retrieve the item from the playlist
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound, so a toast names the sound type
                    // instead.
                    if (item.type.isStream()) {
                        // Report that a live stream cannot be used
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(ringtoneType)),
                                toastLength).show();
                    }
                    else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Start the service that sets the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Ringtones need phone service, while notification and alarm sounds do
                        // not; the service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
						// Device has no phone service, so no ringtone can be set
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								toastLength).show();
                    }
                }
                else {
                    // Report that audio resource is not available
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            toastLength).show();
                }
            }
            else {
                // Report that playlist does not exist in the player activity
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        toastLength).show();
            }
        }
        else {
            // Report that external storage is not available
            Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeLabel(ringtoneType)),
                    toastLength).show();
        }
    }

    /**
     * Gets the display label for a sound type
     * @param ringtoneType sound type
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int labelId;
        // Only the three RingtoneManager types used here have labels; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default: // Unknown type
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(labelId);
    }

    /**
     * Starts the progress animation
     */
    private void startRefreshAnimation()
    {
        // With the menu built, the refresh button is replaced by a progress view; before that, the
        // request is recorded for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Stops the progress animation
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        // Cleared even without a menu item, so a spinner requested earlier does not start later.
        this.startProgressWhenReady = false;
    }

    /**
     * Starts blinking the current time text
     */
    private void startBlinking()
    {
        // The started flag keeps the blink task from being posted twice; the first toggle runs
        // after intervalMillis.
        if (this.blinkController != null) {
            BlinkController controller = this.blinkController;
            if (!controller.started) {
                controller.handler.postDelayed(controller.blinkTask, controller.intervalMillis);
                controller.started = true;
            }
        }
    }

    /**
     * Stops blinking and shows the current time text
     */
    private void stopBlinking()
    {
        // Leaves the time label visible, since blinking may stop while it is hidden; does nothing
        // before the label has been looked up.
        if (this.blinkController != null && this.currentTimeView != null) {
            BlinkController controller = this.blinkController;
            controller.handler.removeCallbacks(controller.blinkTask);
            controller.started = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks if the audio service is playing this playlist
     * @return boolean value
     */
    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds a playlist that matches this one, whether it is playing,
        // paused or stopped.
        boolean isPlayingThisPlaylist = (this.audioService != null &&
            this.playlist != null &&
            this.playlist.matches(this.audioService.getPlaylist()));
        return isPlayingThisPlaylist;
    }

    /**
     * Checks whether the URL differs from the last one that returned bad HTML
     * @param url stream URL
     */
    private boolean isNewBadHtml(String url)
    {
        // A null URL returns false; any other URL returns true unless it equals lastBadHtml, so
        // with lastBadHtml null every URL counts as new.
        boolean isNewBadHtml = false;
        if (url != null && !url.equals(this.lastBadHtml)) {
            isNewBadHtml = true;
        }
        return isNewBadHtml;
    }

    /**
     * Carries the current track and player state over to a new playlist
     * and hands it to the audio service
     * @param newPlaylist playlist to pass to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly delivered playlist to the service while keeping the service on the same
        // track and player state; without a service or a new playlist nothing happens.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                Playlist current = this.playlist;
                boolean same = true;
                // same stays true when the local and service playlists are one object or all ten
                // compared fields are equal; a null local playlist counts as different.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.createdTime, current.createdTime)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.modifiedTime, current.modifiedTime)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the two differ, the service's playlist must still match the new one;
                    // otherwise the method returns and the service keeps its current playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the index of the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex:
                    {
                        // The service's own index is kept if its item is the one the service
                        // reports as current; otherwise the new playlist is searched, first by
                        // equals and then by URI ignoring case.
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem:
                                {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    // Reached only when no equals match broke out of findItem.
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Fall back to matching by URI
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            // break findIndex skips the resets, leaving index at
                                            // the matching position.
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    }
                                    else {
                                        index = -1;
                                    }
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                    }
                    // An index still at -1, or out of range, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service already held a playlist.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Also reached when the service held no playlist, which then receives the new one
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.pendingIndex = 0;
        }
    }

    //***************************
    // Inner classes
    //***************************

    /**
     * Class for interacting with the main interface of the service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Event listener for service connection
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the audio service; get the service instance
            LocalBinder binder = (LocalBinder) service;
            // The LocalBinder holds a reference to the service; the cast expects this connection
            // to be used only for AudioService binds.
            Audio541944.this.audioService = (AudioService) binder.serviceReference.get();
            // From here on serviceBound is true, so playTrackAt updates the UI instead of binding
            // again.
            Audio541944.this.serviceBound = true;

            // Update the player UI with current playing track
            Audio541944.this.updatePlayerUi();

            // Activate blinking if paused
            if (Audio541944.this.audioService != null &&
                    Audio541944.this.isPlayingThisPlaylist() &&
                    Audio541944.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                // A paused service on this playlist starts the time label blinking.
                Audio541944.this.startBlinking();
            }

            if (Audio541944.this.playlist != null && Audio541944.this.audioService != null) {
                Playlist playlist = Audio541944.this.audioService.getPlaylist();
                // An empty service receives this playlist without auto-play; a matching one
                // replaces the local object, so the activity and service share one instance from
                // then on.
                if (playlist == null || playlist.size() == 0) {
                    // Set playlist and reset index for preparing
                    Audio541944.this.audioService.setPlaylist(Audio541944.this.playlist);
                    Audio541944.this.audioService.pendingIndex = 0;
                    Audio541944.this.audioService.setAutoPlay(false);
                }
                else if (Audio541944.this.playlist.matches(playlist)) {
                    // Reuse the existing playlist to synchronize the state for 
                    // audio service and player activity
                    Audio541944.this.playlist = playlist;

                    // Reset index for preparing
                    Audio541944.this.audioService.pendingIndex = 0;
                    // pendingIndex and auto-play are reset for the shared playlist as well, and
                    // the adapter is pointed at it.
                    Audio541944.this.audioService.setAutoPlay(false);

                    // Update adapter view
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio541944.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play the track if necessary
                if (Audio541944.this.autoPlayTrack >= 0) {
                    // Start playing the track
                    Audio541944.this.playTrackAt(Audio541944.this.autoPlayTrack);
                    // An explicit track from the intent takes precedence over autoPlayFirst; both
                    // are consumed here so refreshPlaylistView does not play again.
                    Audio541944.this.autoPlayTrack = -1;
                    Audio541944.this.autoPlayFirst = false;
                }
                else if (Audio541944.this.autoPlayFirst) {
                    // Auto-play first track
                    Audio541944.this.playTrackAt(0);
                    Audio541944.this.autoPlayFirst = false;
                }
            }

            // Reflect service settings in this activity
            Audio541944.this.updateShuffleIcon(Audio541944.this.getShuffleMode());
            // Icons are refreshed from the stored modes after the playlist is settled.
            Audio541944.this.updateRepeatIcon(Audio541944.this.getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its value.
            serviceBound = false;
        }
    };

    /**
     * Class for interacting with the main interface of the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Event listener for service connection
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the cache service; get the service instance
            LocalBinder binder = (LocalBinder) service;
            // The cache service instance comes from the same LocalBinder type as the player's.
            Audio541944.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio541944.this.cacheServiceBound = true;

            // Enable the default cache
            AudioCacheService cacheService = Audio541944.this.audioCacheService;
            // Switches the service to audio_cache.dat: a different named cache already in memory
            // is registered and saved first, a cache with no file name switches with true, and no
            // cache at all initializes with false.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Switch to the default cache file if another one is in use
                if (cacheService.currentCache != null) {
                    if (!cacheFilename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
                            // Save any pending changes to current cache file in memory
                            AudioCacheService.registerCacheMap(cacheService.currentFile, cacheService.currentCache);
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.switchToFile(cacheFilename, false);
                        }
                        else {
                            // Switch to the new cache file
                            cacheService.switchToFile(cacheFilename, true);
                        }
                    }
                }
                else {
                    // Initialize the default cache
                    cacheService.switchToFile(cacheFilename, false);
                }
            }

            // Load the stored cache for the playlist
            String playlistCacheFileName = "Audio541944_cache.dat";
            // The playlist's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE
            // set, unless isNotFound reports it or it is already the current file.
            if (playlistCacheFileName.length() > 0) {
                // Load the cache file
                if (!AudioCacheService.isNotFound(cacheService, playlistCacheFileName) &&
                        !playlistCacheFileName.equals(cacheService.currentFile) ) {
                    // Launch task to load the cache file
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.FILENAME", playlistCacheFileName);
                    intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // Refresh the list's cache state
            Audio541944.this.cacheTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this activity reference, so it
            // must be set before execute.
            Audio541944.this.cacheTask.activity = Audio541944.this;
            Audio541944.this.cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // pendingLoader is also cleared on disconnect.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Task for refreshing the cache for the current playlist only
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; every read in doInBackground goes through it.
         */
        Audio541944 activity;

        /**
         * Empty override; a cancelled task does nothing further.
         */
        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on a worker thread: matches each playlist item's cache entry against the file
         * system and the service state, and returns whether any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Check if playlist or cache service exists
            AudioItem currentItem;
            // Without a playlist or cache service there is nothing to check, and the list is not
            // redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Check if storage is available and if auto-download is enabled
            String state = Environment.getExternalStorageState();
            // Read-only mounted storage also counts; when storage is unavailable, every file check
            // below treats the file as deleted.
            boolean writable = (
                    Environment.MEDIA_MOUNTED.equals(state) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            boolean autoCache = NetworkUtils.canAutoDownload();

            // Check if playlist matches the background audio service
            if (activity.audioService != null) {
                boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                // Prepare playing status
                if (isPlayingThisPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // rather than the service's item.
                    currentItem = AudioItem.empty();
                }

                // Update the cache for this playlist only
                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {
                    // Cancellation is checked before each item, so onStop's cancel stops the loop
                    // between items.
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    CacheItem cacheItem = null;

                    // Check if this is the track loaded in the service
                    boolean sameTrack = false;
                    if (item != null &&
                            item.uri != null &&
                            currentItem != null &&
                            currentItem.uri != null)
                    {
                        // URIs are compared after normalizeUri and ignoring case.
                        sameTrack = (
                                AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri)));
                    }

                    // Check if the item is in the cache
                    if (activity.audioCacheService.hasItem(uri)) {
                        cacheItem = activity.audioCacheService.getItem(uri);

                        // Check if the item is locked
                        if (cacheItem.keep) {
                            // Check if file was deleted
                            boolean deleted = (
                                    !writable ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());

                            // Unlock deleted files
                            if (deleted) {
                                // A kept entry whose file is missing, or whose storage cannot be
                                // read, is unlocked.
                                activity.audioCacheService.setLocked(uri, false);
                                changed = true;
                            }
                        }
                        else {
                            // A downloaded entry that is not kept becomes kept if its file still
                            // exists, or goes back to NONE if the file is gone.
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Check if the file was deleted
                                boolean deleted = (
                                        !writable ||
                                                activity.audioCacheService == null ||
                                                cacheItem.fileName == null ||
                                                cacheItem.fileName.length() <= 0 ||
                                                !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());

                                // Lock the file if it still exists
                                if (deleted) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                else {
                                    activity.audioCacheService.setLocked(uri, true);
                                }
                                changed = true;
                            }
                        }

                        // Check if the item was queued and autocache is enabled
                        CacheItem.Status itemStatus = cacheItem.status;
                        // With auto-download allowed, a queued item that is streamable and not a
                        // live stream is queued again.
                        if (autoCache && itemStatus == CacheItem.Status.QUEUED) {
                            // Check if the item is streamable and downloadable
                            if (item.isStreamable() && !item.type.isStream()) {
                                // Restart the queued download
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        }
                        else {
                            // An entry still marked PLAYING or STREAMING is set to STOPPED unless
                            // the service is playing this exact track of this playlist.
                            if (itemStatus == CacheItem.Status.PLAYING ||
                                    itemStatus == CacheItem.Status.STREAMING)
                            {
                                // Make sure app is still playing the file
                                if (!isPlayingThisPlaylist || !sameTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // Update the status of the item being played or paused
                    if (isPlayingThisPlaylist && sameTrack) {
                        // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                        // live service state.
                        if (activity.audioService.isPlaying()) {
                            // Change the status of the item being played
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                            }
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            // Change the status of the item paused
                            activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Check if the files have been deleted
                int n = activity.playlist.size();
                // Without a service only the file checks run; playback statuses are left
                // unchanged.
                for (int i = 0; i < n; i++) {
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;

                    // Check if the item is in the cache
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // Check if the item is locked
                        if (cacheItem.keep) {
                            // Check if the file was deleted
                            boolean deleted = (
                                    !writable ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 || 
                                            !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());

                            // Unlock deleted files
                            if (deleted) {
                                activity.audioCacheService.setLocked(uri, false);
                                changed = true;
                            }
                        }
                        else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Check if the file was deleted
                                boolean deleted = (
                                        !writable ||
                                                activity.audioCacheService == null ||
                                                cacheItem.fileName == null ||
                                                cacheItem.fileName.length() <= 0 || 
                                                !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());

                                // Lock the file if it still exists
                                if (deleted) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                else {
                                    activity.audioCacheService.setLocked(uri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the list is redrawn only for a task that was not cancelled and
         * reported a change.
         */
        @Override
        protected void onPostExecute(Object changed) {
            // Refresh the list only if there are pending changes and task has not been cancelled
            if (!this.isCancelled() && ((Boolean)changed).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver subclass for registering for and receiving service updates
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action from intent
            String action = intent.getAction();

            // Only handle updates while the service is playing this playlist
            if (!Audio541944.this.isPlayingThisPlaylist()) {
                // Every broadcast is ignored while the service does not hold this playlist.
                return;
            }

            // Update controls based on player state
            if ("com.melvaro.suara.burung.kutilang.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.STATE");
                intent.getIntExtra("com.melvaro.suara.burung.kutilang.mp3.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the service must send a PlayerState
                // constant name in the STATE extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the seek bar and time to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            Audio541944.this.setTrackTitle(audioService.getTrackTitle());
                        }
                        Audio541944.this.updateControlButtons(true);

                        // Clear any blink status
                        Audio541944.this.stopBlinking();

                        // Set the current time to 0 if preparing
                        if (Audio541944.this.seekBar != null) {
                            Audio541944.this.seekBar.setProgress(0);
                        }
                        Audio541944.this.setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        if (Audio541944.this.seekBar == null) {
                            Audio541944.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Set seek bar's progress to 0
                        if (Audio541944.this.seekBar != null) {
                            Audio541944.this.seekBar.setProgress(0);
                        }

                        // Reset the time text
                        Audio541944.this.setCurrentTimeText("0:00");

                        // Update control buttons
                        Audio541944.this.updateControlButtons(false);

                        // Clear any blink status
                        Audio541944.this.stopBlinking();

                        // Clears the title only when a real title was showing; the no_track text
                        // stays.
                        if (Audio541944.this.statusText != null &&
                                !Audio541944.this.statusText.equals(Audio541944.this.getString(R.string.no_track)))
                        {
                            // Clear the track title
                            Audio541944.this.setTrackTitle("");
                        }

                        break;
                    // updatePlayerUi restarts the progress updater and refreshes times before the
                    // buttons are set.
                    case Playing:
                        // Update the player UI
                        Audio541944.this.updatePlayerUi();

                        Audio541944.this.updateControlButtons(true);

                        // Clear any blink status
                        Audio541944.this.stopBlinking();

                        break;
                    // Pause shows the play button and starts the time label blinking.
                    case Paused:
                        // Update control buttons
                        Audio541944.this.updateControlButtons(false);

                        // Start blinking
                        Audio541944.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Audio541944.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update timing display
            else if ("com.melvaro.suara.burung.kutilang.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0; the same value feeds the seek bar and the time
                // label, in the units that setMax received from getDuration.
                if (Audio541944.this.seekBar != null) {
                    int progress = intent.getIntExtra("com.melvaro.suara.burung.kutilang.mp3.extra.SEEK_POSITION", 0);
                    Audio541944.this.seekBar.setProgress(progress);
                    Audio541944.this.setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            // Now playing text changed
            else if ("com.melvaro.suara.burung.kutilang.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String streamTitle = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and a real title was showing.
                if (streamTitle == null || streamTitle.length() == 0) {
                    streamTitle = Audio541944.this.getString(R.string.no_track);
                }
                else {
                    // Clear the title if stopped and a status message is shown
                    if (Audio541944.this.audioService != null &&
                            Audio541944.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            Audio541944.this.statusText != null &&
                            !Audio541944.this.statusText.equals(Audio541944.this.getString(R.string.no_track)))
                    {
                        streamTitle = "";
                    }
                }

                Audio541944.this.setTrackTitle(streamTitle);
            }

            // Current track has changed
            else if ("com.melvaro.suara.burung.kutilang.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Error occurred in the audio service
            else if ("com.melvaro.suara.burung.kutilang.mp3.broadcast.ERROR".equals(action)) {
                // Show error string returned from audio service
                String errorString = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (errorString != null) {
                    Audio541944.this.setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Broadcast receiver subclass for cache service updates
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver subclass for ringtone setting service updates
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action from intent
            String action = intent.getAction();
            if (!"com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver subclass for playlist manager updates
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlayingThisPlaylist is computed before this.playlist is replaced, so it compares
            // against the old local playlist; it is also true when the service holds no playlist.
            if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service holds no playlist or this one
                boolean isPlayingThisPlaylist = (
                        Audio541944.this.audioService != null &&
                                (Audio541944.this.audioService.getPlaylist() == null ||
                                        Audio541944.this.audioService.getPlaylist().matches(Audio541944.this.playlist)));

                // Take over the loaded playlist
                Playlist.RepeatMode loadRepeatMode = Audio541944.this.getRepeatMode();
                // Modes are read from preferences before the swap and applied to the loaded
                // playlist, so the user's settings take precedence over the values in the file.
                Playlist.ShuffleMode loadShuffleMode = Audio541944.this.getShuffleMode();
                Playlist playlist = Audio541944_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio541944.this.playlist = playlist;
                    Audio541944.this.playlist.repeatMode = loadRepeatMode;
                    Audio541944.this.playlist.shuffleMode = loadShuffleMode;

                    // Update the service's playlist object, and restore track index and player state
                    Audio541944.this.syncServicePlaylist(Audio541944.this.playlist);

                    // Update UI and refresh saved file
                    Audio541944.this.refreshPlaylistView();
                    // Icons are refreshed after the playlist view is rebuilt.
                    Audio541944.this.updateShuffleIcon(Audio541944.this.getShuffleMode());
                    Audio541944.this.updateRepeatIcon(Audio541944.this.getRepeatMode());
                    // Saved at once so the file keeps the modes just applied.
                    savePlaylist();

                    // Load the playlist into the audio service
                    if (isPlayingThisPlaylist) {
                        // The service receives the new object only if it held no playlist or the
                        // old local one.
                        Audio541944.this.audioService.setPlaylist(Audio541944.this.playlist);
                        Audio541944.this.audioService.pendingIndex = 0;
                    }

                    // Update UI buttons
                    Audio541944.this.updatePlayerUi();

                    // Activate blinking if paused
                    if (Audio541944.this.audioService != null &&
                            Audio541944.this.isPlayingThisPlaylist() &&
                            Audio541944.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        // A paused service on this playlist starts the blinking again after the UI
                        // refresh.
                        Audio541944.this.startBlinking();
                    }
                }
            }

            // Error occurred while loading playlist; Expand new one
            else if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the resources
                Audio541944.this.expandPlaylist();
            }

            // Playlist expanded successfully
            else if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service holds no playlist or this one
                boolean isPlayingThisPlaylist = (
                        Audio541944.this.audioService != null &&
                                (Audio541944.this.audioService.getPlaylist() == null ||
                                        Audio541944.this.audioService.getPlaylist().matches(Audio541944.this.playlist)));

                // Take over the expanded playlist
                Playlist.RepeatMode loadRepeatMode = Audio541944.this.getRepeatMode();
                // Same takeover as for a loaded playlist, without a save, since expandPlaylist
                // sent SAVE_AFTER_EXPANDING to the manager; the spinner stops at the end.
                Playlist.ShuffleMode loadShuffleMode = Audio541944.this.getShuffleMode();
                Playlist playlist = Audio541944_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio541944.this.playlist = playlist;
                    Audio541944.this.playlist.repeatMode = loadRepeatMode;
                    Audio541944.this.playlist.shuffleMode = loadShuffleMode;

                    // Update the service's playlist object, and restore track index and player state
                    Audio541944.this.syncServicePlaylist(Audio541944.this.playlist);

                    // Update UI
                    Audio541944.this.refreshPlaylistView();
                    Audio541944.this.updateShuffleIcon(Audio541944.this.getShuffleMode());
                    Audio541944.this.updateRepeatIcon(Audio541944.this.getRepeatMode());

                    // Load the playlist into the audio service
                    if (isPlayingThisPlaylist) {
                        Audio541944.this.audioService.setPlaylist(Audio541944.this.playlist);
                        Audio541944.this.audioService.pendingIndex = 0;
                    }
                }

                // Stop the refresh animation
                Audio541944.this.stopRefreshAnimation();
            }

            // Playlist saved successfully
            else if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }

            // Error occurred
            else if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            Audio541944.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // The manager builds the tracks from the resource IDs in this intent and, with
        // SAVE_AFTER_EXPANDING set, is asked to save afterwards.
        Intent intent = new Intent(
                "com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio541944_PlaylistManager.class);

        // Create a new playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same playlist id as the one onCreate builds from resources.
        builder.id = "Audio541944/playlist_983400_622955_541944";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // A playlist with id, modes and owner but no items is placed in the manager's static slot
        // before the EXPAND intent is sent.
        Playlist playlist = builder.build();

        // Set the current playlist for the playlist manager
        Audio541944_PlaylistManager.setCurrentPlaylist(playlist);

        // Pass the track resources to expand
        int filesId = R.array.Audio541944_track_files;
        // Resource IDs are sent rather than the arrays, so the manager reads the same four
        // parallel arrays.
        int titlesId = R.array.Audio541944_track_titles;
        int descriptionsId = R.array.Audio541944_track_descriptions;
        int typesId = R.array.Audio541944_track_types;
        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        intent.putExtra(
                "com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME",
                "Audio541944_playlist.json");
        intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts as soon as the request is sent.
        this.startService(intent);

        // Start the refresh animation
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Abort if recycler has not been initialized
        if (this.recyclerView == null) {
            // Without the recycler there is nothing to update, and auto-play is skipped too.
            return;
        }

        // Create the adapter if not available
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context and both listeners; later
            // calls only swap its playlist.
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(this, this, this, this.playlist);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Open the preferences file and restore the position index
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // Restores the row saved by savePlaybackState, defaulting to the top.
        if (prefs != null) {
            // Load the list index
            int posIndex = prefs.getInt(PREF_KEY_POSITION_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(posIndex);
            }
        }

        // Start an auto-play if requested
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // An intent-requested track plays when the service is active, or when it is paused
                // on another playlist; either way the request is consumed.
                Playlist playlist = this.audioService.getPlaylist();

                // Start playing the track
                if (this.audioService.isActive()) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                else if (this.audioService.isPaused() &&
                        !this.playlist.matches(playlist))
                {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    // With no auto-play request, the method returns here and leaves autoPlayFirst
                    // unchanged.
                    return;
                }
                Playlist playlist = this.audioService.getPlaylist();

                // Auto-play first track
                if (this.audioService.isActive()) {
                    this.playTrackAt(0);
                }
                else if (this.audioService.isPaused() &&
                        !this.playlist.matches(playlist))
                {
                    this.playTrackAt(0);
                }
            }
            // Reached only after an auto-play request was handled.
            this.autoPlayFirst = false;
        }
    }

    private void applyThemeColor(int textColor)
    {
        // Choose the proper color scheme if necessary
        if (textColor == -1) {
            // Select high or low contrast scheme
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // -1 means pick from the toolbar theme: baseColor becomes the contrast color for that
            // theme, and stays as it was if the theme attribute resolves to 0.
            if (styleId != 0) {
                textColor = ThemeUtils.pickContrast(ThemeUtils.getThemeFor(this, styleId));
                this.baseColor = textColor;
            }
        }
        else {
            // An explicit color from onToolbarSwatchReady becomes the base color directly.
            this.baseColor = textColor;
        }

        // Update glyph colors based on theme
        this.tintColor = this.baseColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // tintColor starts equal to baseColor and is derived from the theme only when the toolbar
        // theme resolves.
        if (styleId != 0) {
            // Update tint based on dark or light theme
            this.tintColor = ThemeUtils.applyTint(ThemeUtils.getThemeFor(this, styleId), this.baseColor);
        }

        // Update play button color
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            // Play, pause, prev, next and the text labels use baseColor; the shuffle and repeat
            // indicators use tintColor.
            imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        // Update pause button color
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        // Update title text color
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.baseColor);
        }

        // Update current time text color
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.baseColor);
        }

        // Update previous button color
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        // Update next button color
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle indicator color
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // The indicators start with the dimmed tint; updateShuffleIcon and updateRepeatIcon
            // later set the color that matches their mode.
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Update repeat indicator color
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Update total time text color
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.baseColor);
        }
    }

    //***************************
    // Runnable subclasses
    //***************************

    /**
     * Blinks the current time text while playback is paused
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips the time label between visible and invisible; BlinkController holds the
        // handler, interval and started flag that startBlinking and stopBlinking use.
        public void run() {
            // Change visibility
            if (Audio541944.this.currentTimeView != null) {
                // Make the view visible or hidden
                if (Audio541944.this.blinkVisible) {
                    Audio541944.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio541944.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggle the show/hide flag
                Audio541944.this.blinkVisible = !Audio541944.this.blinkVisible;
            }
        }
    });

    /**
     * Handler to update the seek bar with the current position
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Posts itself again every 1000 ms only while the service reports playing, so the loop
            // ends on its own when playback stops.
            if (Audio541944.this.audioService != null) {
                if (Audio541944.this.seekBar != null) {
                    int position = Audio541944.this.audioService.getPosition();
                    if (position != -1) {
                        Audio541944.this.seekBar.setProgress(position);
                        Audio541944.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        // A position of -1 goes to setProgress, which clamps it to 0, and the
                        // label shows 0:00.
                        Audio541944.this.seekBar.setProgress(position);
                        Audio541944.this.setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (Audio541944.this.audioService.isPlaying()) {
                        Audio541944.this.seekBar.postDelayed(Audio541944.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.displayName;
            // A title, artist Band and album Live give "title (Band, Live)"; with no artist, album
            // or year the title stands alone.
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                // Add extra data fields to end of title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the fields present are joined with ", ", in artist, album, year order,
                // inside one pair of parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    // Close the parenthesis
                    nowPlayingText += ")";
                }

                // Append the URI for named items
                if (item.isNamed()) {
                    // A named item's URI is appended after a space.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // With no title, the URI alone is used, or the text stays empty when there is no
                // URI.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Prepare "Listening to ..." string
        nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    //***************************
    // Class constants
    //***************************

    // Preference keys for saving settings
    private static final String PREF_KEY_POSITION_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Holds the ShuffleMode constant name; this key and the repeat key live in the PREFS_KEY file.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File opened by getActivityPrefs; the position, player-state and current-track keys above are
     * written to the per-activity file from getPreferences instead.
     */
    private static final String PREFS_KEY = "com.melvaro.suara.burung.kutilang.mp3.AudioActivity";
}
