/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, reporting
 * every outcome through local broadcasts whose action names start with ACTION_PREFIX. Each step is
 * recorded in SharedPreferences through setStatus, so the static query helpers can report progress
 * from any component without a live service. A load reads a file through Playlist.Loader and can
 * reject it as too old. An expand merges string-array resources into the static currentPlaylist
 * through Playlist.Expander and may then save the result. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488915_PlaylistManager extends IntentService {

    /**
     * Prefix for the outgoing broadcast actions built in savePlaylist, broadcastError and
     * onHandleIntent; getActionPrefix exposes it so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.";
    private static final String LOAD_PLAYLIST_ACTION = "com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.action.CANCEL";

    /**
     * Extra keys are shared between incoming requests and outgoing broadcasts; for example,
     * FILENAME_EXTRA names the file in a load request and again in the PLAYLIST_LOADED broadcast.
     */
    private static final String FILENAME_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TYPES_RES_ID_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding only STATUS_KEY, so the last status outlives this service instance
     * and can be read by the static getStatus.
     */
    private static final String SHARED_PREFERENCES = "com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Used when a load intent carries no max-age extra; createLoadIntent always supplies 0
     * instead.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so it survives the service stopping once its queue empties. Successful loads and
     * expands replace it, as does setCurrentPlaylist, and the expand and save requests read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read this field. It is volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader loader;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager; // local broadcasts

    public Audio488915_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio488915_PlaylistManager");
    }

    // Creates an intent asking this service to load the playlist stored under fileName;
    // a max age of 0 means the saved playlist never counts as stale.
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(Audio488915_PlaylistManager.LOAD_PLAYLIST_ACTION,
                null, context, Audio488915_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        // Without this extra, onHandleIntent would fall back to the one-day default.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it loads and is young enough. It returns null on cancel, error,
     * stale data or a missing file, setting the matching status in every case but cancel. A new
     * Loader is stored in the field on each call so that onStartCommand and onDestroy cancel the
     * current one.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        this.loader = new Playlist.Loader();
        Playlist result = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((this.loader.isCancelled()) || (this.loader.hasError())) {
                    // A cancel returns without changing the status, so it stays LOADING and
                    // onHandleIntent decides what to report. An error is recorded here.
                    if (this.loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long age = now - this.loader.lastModified;
                // Example with the one-day default of 86,400,000 ms: a file modified two days
                // earlier gives an age of 172,800,000, so it is STALE. A negative age means the
                // modification time lies in the future, which is also treated as stale. A max age
                // of 0 skips this check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                } else {
                    result = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when no status has been written. valueOf
     * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) { Audio488915_PlaylistManager.currentPlaylist = playlist; }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise it sets ERROR_SAVING and
     * broadcasts an error. SAVING is set before the Loader is replaced, so onDestroy leaves a save
     * in progress alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Loader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(PLAYLIST_SAVED_ACTION);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(FILENAME_EXTRA, fileName);
                    // Sent only after save returns without an IOException, so receivers can rely
                    // on the file being written.
                    this.broadcastManager.sendBroadcast(playlistIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first for same-instance readers. commit() then writes synchronously on
     * the calling thread, so the static queries see the new status before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened, for example
     * CANCELLED_LOADING or ERROR_EXPANDING. The file name and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) { errorIntent.putExtra(FILENAME_EXTRA, filename); }
        if (playlistId != null) { errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId); }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio488915_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast in onHandleIntent and the helpers goes through it, and
        // onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is left running so a save isn't cut short. Otherwise, a running
        // or pending loader is marked CANCELLED and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING
                && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.Loader.State.CANCELLED;
        }
        if ((this.expander != null) && (expander.isRunning() || expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        long maxAgeMillisecs = MAX_AGE_MILLISECS_DEFAULT;
        String fileName;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(FILENAME_EXTRA);
                maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, maxAgeMillisecs);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns and takes priority over
                    // any result. It comes either from the cancelled flag set in onStartCommand or
                    // from a cancelled loader or expander.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(PLAYLIST_LOADED_ACTION);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            Audio488915_PlaylistManager.currentPlaylist = newPlaylist;
                            playlistIntent.putExtra(FILENAME_EXTRA, fileName);
                            playlistIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // Reached when loading returned null without a cancel. STATUS_EXTRA then
                        // carries the status loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                        final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
                        Intent somethingWentWrong = new Intent();
                        somethingWentWrong.setAction(PLAYLIST_NOT_LOADED);
                        somethingWentWrong.addCategory(Intent.CATEGORY_DEFAULT);
                        somethingWentWrong.putExtra(STATUS_EXTRA, this.status.name());
                        somethingWentWrong.putExtra(FILENAME_EXTRA, fileName);
                        this.broadcastManager.sendBroadcast(somethingWentWrong);

                    }
                } else {
                    // A missing or empty file name is reported as a load error without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                // Expanding starts from the shared currentPlaylist; baseId stays null, and the
                // error broadcast carries no id, when there is none.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandeePlaylist = Audio488915_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String baseId = null;
                if (expandeePlaylist != null) {
                    baseId = expandeePlaylist.id;
                    // Each of the four resource ids must name a string array, because a missing
                    // extra leaves 0, which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int typesResId = intent.getIntExtra(TYPES_RES_ID_EXTRA, 0);
                    String saveToFileName = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the target name is not the empty string, so
                    // an empty name means no save after expanding.
                    if (!"".equals(saveToFileName)) saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, saveAfterExpanding);
                    // A cancel that arrived before this request is reported at once, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandeePlaylist.id);

                    } else if (expandeePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Expander(expandeePlaylist.id, expandeePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expander is given the current playlist's folder, file names,
                                // titles, types and screen class name, which the built playlist keeps.
                                expander.folder = expandeePlaylist.folder;
                                expander.fileNames = expandeePlaylist.fileNames;
                                expander.titles = expandeePlaylist.titles;
                                expander.types = expandeePlaylist.types;
                                expander.activityClassName = expandeePlaylist.activityClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // An expander cancelled during expand() is reported as CANCELLED_EXPANDING
                    // even if a playlist was built.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio488915_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, and its
                        // SAVING and SAVED statuses overwrite EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveToFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here covers the gap before the
                // call.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio488915_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if ((CANCEL_ACTION.equals(action))) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

}
