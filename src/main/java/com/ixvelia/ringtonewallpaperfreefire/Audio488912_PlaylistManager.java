/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, handling
 * one queued intent at a time and reporting each outcome as a local broadcast. setStatus records
 * progress both in a volatile field and in private SharedPreferences, so static helpers such as
 * getStatus and isLoading can read it from other components without a service instance. A loaded
 * or expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is caught in onStartCommand on the main thread,
 * where it sets a flag and cancels the active loader or expander before later queued intents run.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488912_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD"; 
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL"; 

	static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; 

	static final String EXTRA_PREFIX = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * 1000*60*60*24 is 86,400,000 ms, one day, and fits in an int before widening to long; it is
	 * the age limit used when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;

	private static final String PLAYLIST_MANAGER_PREF_KEY = "com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; this is also the status that broadcastError and the NOT_LOADED broadcast
	 * report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// static so that it outlives the service instance
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile for the same reason: onStartCommand and onDestroy cancel these objects from the
	 * main thread while the worker thread uses them.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a CANCEL intent and stays set for the rest of this service instance, so every
	 * later LOAD or EXPAND on the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio488912_PlaylistManager() {
		super("Audio488912_PlaylistManager");
	}

	/**
	 * Pass the result to startService; the outcome arrives as BROADCAST_PLAYLIST_LOADED,
	 * BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio488912_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero disables the age check
		return loadIntent;
	}


	/**
	 * Returns null if the file is missing or unreadable, or if the playlist falls outside the age
	 * window. If the loader reports cancel, null is returned and the status is left as the caller
	 * set it; if it reports an error, the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null; // default if failed to load
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is captured before load(), so time spent reading does not count toward
				// the age. Example: maxAge 86,400,000 and lastModified 90,000,000 ms before
				// whenLoaded gives an age over the limit, so STALE is set and null is returned.
				long whenLoaded = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long playlistAge = whenLoaded - loader.lastModified;
					// don't load if playlist age older than maxAge (if zero this disables checking)
					// also don't load if playlistAge is negative
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// inform AudioService of the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	public static String getActionPrefix() {
		return PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING
		// through an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF_KEY, status.name());
				// commit writes synchronously, so a getStatus call made straight after this sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell causes apart. Filename and playlist id are added
		// only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		// EXPANDING counts as loading here and as saving below, because an expansion can end by
		// saving.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so an in-progress write is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.Loader.State.CANCELLED;
		}
		if( expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Omitting the extra gives the one-day limit; createLoadIntent supplies 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // playlist ID not known yet
				} else {
					// time consuming, not on UI thread
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// if OK to proceed then broadcast
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// get current playlist
				Playlist playlist = currentPlaylist;	

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured so error broadcasts name the source playlist even though
					// currentPlaylist may change later.
					String pendingPlaylistId = playlist.id;

					// get args from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename, "".equals(null) is false, so the flag alone decides;
					// if it is true, savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// time consuming, not on UI thread
					Playlist expandedPlaylist = null; // default if playlist not changed
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files
								= resources.getStringArray(filesResId);
								String[] titles
								= resources.getStringArray(titlesResId);
								String[] descriptions
								= resources.getStringArray(descriptionsResId);
								String[] trackTypes
								= resources.getStringArray(trackTypesArrayResId);
								// Copies the source metadata so the built playlist keeps version,
								// source, description, thumbnail and the screen's class name.
								Playlist.Expander currentExpander = expander;
								currentExpander.version = playlist.version;
								currentExpander.source = playlist.source;
								currentExpander.description = playlist.description;
								currentExpander.thumbnail = playlist.thumbnail;
								currentExpander.activityClassName = playlist.activityClassName;
								expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pendingPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// inform AudioService of the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source before the broadcast, so
							// later EXPAND or SAVE intents act on it.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pendingPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a loader or
	 * expander the worker thread is currently using.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// set cancelled before any queued action is handled
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Loader.State.CANCELLED;				
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass still queues every intent, including CANCEL, whose handling in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


}
