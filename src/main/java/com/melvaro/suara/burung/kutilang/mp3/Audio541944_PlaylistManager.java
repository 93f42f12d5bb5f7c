/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through readStatus, isBusy, isExpanding and isSaving. Each outcome is reported as a local
 * broadcast carrying the filename, playlist id or status. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which later EXPAND and SAVE requests work on, and AudioService is
 * told of it directly.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio541944_PlaylistManager extends IntentService {
	/**
	 * The volatile fields are used both by the worker thread and by the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Store playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by the worker thread and every caller of the static accessors,
	 * beyond any single service instance.
	 */
	private static Playlist currentPlaylist;

	public Audio541944_PlaylistManager() {
		super("Audio541944_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.LOAD", null, context, Audio541944_PlaylistManager.class);
		intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 lets loadPlaylist accept the stored playlist however old it is; without
		// this extra, onHandleIntent would use one day.
		intent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.playlistLoader = new Playlist.Store();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// towards the playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.Store.State.FAILED)) {
					final long playlistAge = now - playlistLoader.timestamp;
					// A non-positive limit accepts any age. Otherwise, a timestamp in the future
					// (a negative age) or one older than the limit makes the playlist STALE.
					// Example: with a one-day limit of 86,400,000 ms, a playlist saved two days
					// earlier has an age of about 172,800,000 ms and is rejected.
					if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
						result = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is rejected before any file is opened.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.Store(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.state = Playlist.Store.State.RUNNING;
					DataOutputStream out = null;
					try {
						// openFileOutput writes to the app's private files directory and replaces
						// any existing file of that name.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						if (out != null) {
							playlistLoader.write(out);
							this.playlistLoader.state = Playlist.Store.State.FINISHED;
						}
					} catch (IOException ioe) {
						// The Store is marked FAILED before the exception goes on to the outer
						// catch, which reports ERROR_SAVING.
						playlistLoader.state = Playlist.Store.State.FAILED;
						throw ioe;
					} finally {
						// Flush runs before close, and the inner finally closes the stream even if
						// flushing throws; an exception from either still reaches the outer catch.
						if (out != null) {
							try {
								out.flush();
							} catch (IOException e) {
								throw e;
							} finally {
								out.close();
							}
						}
					}
					// SAVED and its broadcast are reached only when writing, flushing and closing
					// all finished without an exception.
					setStatus(PlaylistStatus.SAVED);
					final Intent saveComplete = new Intent();
					saveComplete.setAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
					saveComplete.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(saveComplete);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}	
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is in place when this returns;
		// readStatus reads the same preferences file and key.
		SharedPreferences prefs = getSharedPreferences("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure occurred, so setStatus must be called
		// before this method.
		errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager", MODE_PRIVATE);
		if (prefs != null){
			if (prefs.contains("STATUS")) {
				// With no stored status the result stays UNKNOWN; a stored name that matches no
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving here, just as it counts as busy in isBusy.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the Store's state is left as it is; otherwise a pending or running load is
		// marked CANCELLED. A pending or running expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.state == Playlist.Store.State.PENDING) || (playlistLoader.state == Playlist.Store.State.RUNNING)) {
					playlistLoader.state = Playlist.Store.State.CANCELLED;
				}
			}
		}
		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isBusy reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME");
				// Without the extra, a stored playlist older than one day counts as stale.
				long maxAgeMillisecs = intent.getLongExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. The cancelled flag, a cancelled
					// Store, or an Expander left cancelled by an earlier expansion all give
					// CANCELLED_LOADING, even when loadPlaylist has already built a playlist and
					// told AudioService.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the one that later EXPAND and SAVE
							// requests use.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						notLoadedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works on the playlist from an earlier load or expansion; with none,
				// ERROR_EXPANDING is broadcast without an id.
				Playlist expandingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (expandingPlaylist != null) {
					playlistId = expandingPlaylist.id;
					int filesResId = intent.getIntExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					} else if (expandingPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.Expander(expandingPlaylist.id, expandingPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = expandingPlaylist.title;
								playlistExpander.summary = expandingPlaylist.summary;
								playlistExpander.category = expandingPlaylist.category;
								playlistExpander.options = expandingPlaylist.options;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// A cancel during expansion takes precedence over any result; otherwise a null
					// result gives ERROR_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// On success, the status, AudioService and currentPlaylist are updated
						// before the broadcast. The optional save then moves the status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if nothing has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because queued intents wait until the
		// worker finishes the current one. The flags it sets are checked by onHandleIntent once
		// the current step returns.
		if ((intent != null) && "com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.Store.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		} 
		// super.onStartCommand still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
