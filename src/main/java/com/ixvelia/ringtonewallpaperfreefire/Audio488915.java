/*
 * Shows one playlist of audio tracks, hands it to a bound playback service, and mirrors that
 * service's state in play/pause buttons, a seek bar, time labels and a title line. The playlist is
 * either built at once from resource arrays or loaded or expanded by a separate playlist manager
 * service, whose results come back as local broadcasts and replace the list. onStart binds the
 * playback and cache services and registers three broadcast receivers; onStop undoes all of it, so
 * code that uses audioService or cacheService checks them for null. Row context menus set a track
 * as ringtone, notification or alarm sound after permission checks, share it, show a track info
 * dialog filled by async metadata tasks, and drive downloads. Shuffle and repeat modes are kept in
 * shared preferences and read back on every query.
 */
package com.ixvelia.ringtonewallpaperfreefire;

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
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the control buttons, the row click listener and the
 * row context menu source: refreshAdapter passes this three times to the adapter.
 */
public class Audio488915 extends AndromoActivity
        implements View.OnClickListener, ItemClickListener, AudioListAdapter.ItemContextListener {
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; the binder's
     * reference can yield null, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and set to null in onStop after unbinding.
     */
    private AudioCacheService cacheService;

    /**
     * Obtained in onCreate; onStart registers the receivers on it and onStop unregisters them, so
     * broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only between onStart and onStop, and null doubles as the
     * "not registered" flag that keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background color reported by onToolbarSwatchReady, also applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when the view is missing; compared with the no_track
     * string to decide whether later updates may overwrite the title, and saved across recreation.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate asks AppLabels for an index; the share actions pass it to
     * AppLabels.getLabel for their fallback text.
     */
    int labelIndex=-1;
    /**
     * Hold a set-as-sound request across the write-settings screen and the storage permission
     * prompt; -1 in either means nothing is pending. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm.
     */
    private int pendingRequestCode=-1, pendingTrackIndex=-1;

    /**
     * The list this screen shows; replaced by the playlist manager's result or by the service's
     * own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so showToast replaces the visible message instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors in onCreate and again when the toolbar swatch arrives; the
     * repeat and shuffle icons are tinted from these two.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;

    /**
     * playbackBound turns true only in onServiceConnected, while bindRequested marks a bind that
     * has been issued; together they keep onStart and playTrackAt from binding the playback
     * service twice. cacheBound holds bindService's result.
     */
    private boolean cacheBound, playbackBound=false, bindRequested=false;
    /**
     * Each starts true and is only read: they decide which context menu entries appear and whether
     * the share action stays in the options menu.
     */
    private boolean ringtoneEnabled=true, notificationEnabled=true, alarmEnabled=true, shareEnabled=true, shareMenuEnabled=true;

    /**
     * Static, so every instance shares it; isParentReachable asks it about the parent screen.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    private static boolean defaultEnabled = true;

    /**
     * Both created in onCreate; the layout manager's first fully visible row is saved in
     * savePlaybackState and restored in refreshAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by the setters; trackTitleView and seekBar are cleared in onStop so they
     * are found again after a restart.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Filled by showTrackInfoDialog, shown by onPrepareDialog for dialog 2, and saved and restored
     * with the instance state so the dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info the loading dialog (id 3) is fetching; saved as a parcelable so an
     * unfinished request is resumed after recreation.
     */
    AudioItem pendingItem;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured on save and reapplied after the dialog is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * refreshProgress remembers a refresh indicator requested before the menu existed; needRefresh
     * decides whether the refresh item stays in the menu; autoPlayPending asks for playback from
     * track 0 once the service is available.
     */
    private boolean retainingInstance, refreshProgress, needRefresh, playlistExpandable, autoPlayPending;
    private ProgressTracker cacheRequest;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
     * onServiceConnected or refreshAdapter and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Metadata task behind the loading dialog; cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose query finished without a StreamInfo; hasNewHtml compares
     * against it so that stream is not queried again until a later query succeeds.
     */
    volatile String lastBadHtml;
    /**
     * Started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the info dialog should be visible; cleared by its OK button or by cancelling it,
     * and used in onCreate to restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Set only when the menu is built with needRefresh true; while null, showRefreshAction records
     * the request in refreshProgress instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped on each blink tick. Starting from false, the first tick hides the elapsed time and
     * sets it true, the second shows it again, and so on while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts from metadata task callbacks run their dialog work on
     * this thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Runs each tick of the blink timer, which is started whenever playback of this playlist is
     * paused and stopped by stopBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to the playback service; on connect it synchronises the playlist and runs any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() may return null, which is why
            // the following steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playbackBound = true;
            // Refresh the seek bar, times and buttons first, so the controls reflect the service
            // before the playlist handoff below.
            updateServiceState();

            // Resume blinking if the service is already paused on this screen's playlist, for
            // example after the screen was recreated.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist yet, it takes this screen's list without starting
                // playback. startPosition and auto-play are reset so the service does not resume
                // an earlier position on its own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    // Same playlist already in the service: this screen adopts the service's
                    // instance, so both share one current index and playback state, and the
                    // adapter is rebound to it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index passed in the launch intent wins over the generic auto-play flag.
                // Neither restarts a session already playing or paused on this playlist. Both are
                // cleared after one use so a later reconnect does not restart playback.
                boolean busy = !audioService.isStopped() && playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (!busy) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (!busy) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored modes once the service is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playbackBound = false;
        }
    };

    /**
     * Connection to the cache service; each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The service is pointed at one cache file by name and then given a second file name
            // through requestMergeAndDelete, before the sync task reads any record.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio488915_cache.dat");
            // The task needs the activity for its playlist and both services, so the field is set
            // before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio488915.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Reconciles cache records with files on disk and with the playback service, off the main
     * thread. doInBackground returns true when any record changed, and only then does
     * onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {
        Audio488915 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or one that changed nothing leaves the rows as they are.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Set to true by every branch that writes a record, so one changed track out of many
            // is enough for a redraw.
            boolean result = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Two NetworkChecker answers decide the work: canCache gates keeping files marked
                // cached, canDownloadQueued gates starting queued downloads.
                boolean wifiAvailable = NetworkChecker.canCache();
                boolean mobileAvailable = NetworkChecker.canDownloadQueued();
                if (activity.audioService != null) {
                    boolean samePlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in, so no
                    // row here counts as the current item.
                    AudioItem audioItem = samePlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItem = item.isSameItem(audioItem);
                            // Only tracks the cache service already tracks are checked; untracked
                            // tracks skip straight to the playback status step.
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A record marked cached is unmarked when canCache is false or its
                                // file no longer exists. Example: cached file deleted from
                                // storage, so setCached false and the row is redrawn.
                                if (cacheItem.cached) {
                                    boolean skip = !wifiAvailable;
                                    if (!skip) {
                                        skip = !activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (skip) {
                                        activity.cacheService.setCached(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.state;
                                // A queued track starts downloading only when canDownloadQueued is
                                // true and the item is cacheable and not a live stream.
                                if (mobileAvailable && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!samePlaylistPlaying || !currentItem) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and any other state leaves the record untouched via continue.
                            if (samePlaylistPlaying && currentItem) {
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(fromUri, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Audio service down, just update download status.
                    int count = activity.playlist.size();
                    // Same cached and downloaded checks as above, without the playback status
                    // steps, since no service state is available.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean cachedOk = wifiAvailable
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cachedOk) {
                                        activity.cacheService.setCached(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedOk = wifiAvailable
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (cachedOk) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Polls the service once a second; it reposts itself only while the service is playing, so the
     * loop ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes into the seek bar, but the label shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts from the playback service; every action is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.STATE");
                    intent.getIntExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
                    // The state extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other name and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing: title from the service, pause button shown, blink stopped and
                        // progress reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateServiceState();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused: play button shown and the time label starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped: seekBar may have been cleared by onStop, so it is looked up
                        // again; the title is blanked unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their per-track indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 and drives both the seek bar and the
                        // elapsed label, e.g. 65000 becomes whatever TimeFormatter makes of it.
                        int timeValue = intent.getIntExtra("com.sampleapps.ringtonewallpaperfreefire.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timeValue);
                        setCurrentTimeText(TimeFormatter.format(timeValue));
                    }
                } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track string; while the service is
                    // stopped, a non-empty text is blanked unless the title already shows the
                    // no-track string.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and through setTrackTitle also
                    // statusText.
                    String message = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Handles results from the playlist manager service; the loaded or expanded list is read from
     * its static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new list when it has
                // none or holds the same playlist as the old one.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist clientPlaylist = audioService.getPlaylist();
                    updateService = (clientPlaylist == null) || clientPlaylist.isSamePlaylist(playlist);
                }
                // Modes are read first so the incoming list gets this screen's stored repeat and
                // shuffle settings.
                Playlist.RepeatMode playMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio488915_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Preserve view's play mode and shuffle mode.
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the list to the service and keeps its current track when possible,
                    // then rebinds the rows and redraws the icons.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The just-loaded list goes back through the manager's SAVE action.
                    savePlaylist();
                    // updateService can be true only when audioService was non-null, so this call
                    // cannot hit a null service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    // After a reload the time label resumes blinking if the service is paused on
                    // this playlist.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as a load, but without saving here, since expandPlaylist asks the
                // manager to save after expanding; the refresh indicator is hidden at the end.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist clientPlaylist = audioService.getPlaylist();
                    updateService = (clientPlaylist == null) || clientPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode playMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio488915_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Preserve view's play mode and shuffle mode.
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen, by hiding the refresh indicator; the
                // status extra must name a PlaylistStatus constant or valueOf throws.
                String stateText = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginSync() runs before the comparison below; keep that order.
                Playlist.beginSync();
                // The comparison is with the playlist field, which both callers have just set to
                // newPlaylist; an identical list skips the position work and only takes over the
                // playback state.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different playlist in the service returns early, so it is not handed the
                    // new list either.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Not same playlist, nothing more to do.
                        return;
                    }
                    // Preserve current position if there is one.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem clientAudioItem = audioService.getCurrentItem();
                        if (clientAudioItem != null) {
                            position = newPlaylist.indexOfItem(clientAudioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(clientAudioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's state so rows drawn from the new list show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service takes the new list and starts from position 0 whenever the early return
            // above was not taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise the name is resolved to
     * a path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Gives "audio_event": "Audio" has no spaces to remove, "Audio_event" is built, then
     * lowercased.
     */
    private static String getEventName() {
        return (("Audio".replace(" ", "") + "_" + "event").toLowerCase());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A request to show the playing state is downgraded when this playlist is not the service's;
     * afterwards exactly one of play and pause is visible when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if (playing) {
            if (isCurrentPlaylistPlaying()) {
                playing = true;
            } else {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title and type reported to the analytics base class.
        return getString(R.string.Audio488915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // On return the pending set-as-sound request continues to the storage permission check if
        // writing is now allowed, and is dropped otherwise.
        if (reqCode == 50) {
            if (canWriteSettings()) {

                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The control bar's buttons all route here; each branch is a no-op when its precondition
     * fails, apart from the no-playlist toasts for prev and next.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (R.id.play == id) {
                // Play hands this playlist to the service and asks it to start at the list's
                // current index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            } else if (R.id.pause == id) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(startIntent);

                    return;
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(startIntent);

                    return;
                }
            } else if (R.id.prev == id) {
                // When the service holds this playlist, prev and next are sent to it; otherwise
                // only the list's cursor moves and the rows are redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (R.id.next == id) {
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (R.id.indicator_shuffle == id) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL switches to
                // SHUFFLE.
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
            } else if (R.id.indicator_repeat == id) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setAsSound makes
            // again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called from metadata task callbacks; the work is posted to the handler, which closes the
     * loading dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    final String lineSeparator = System.getProperty("line.separator");
                    // No info or the empty sentinel gives a title-only dialog; an empty stream
                    // section is hidden later by onPrepareDialog.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream title follows the track title after a blank line, e.g. "Radio"
                        // then two separators then "Song"; an empty stream title leaves the track
                        // title alone.
                        trackInfoTitle = (info.getStreamTitle().length() > 0)
                                ? (item.title + lineSeparator + lineSeparator + info.getStreamTitle()) : item.title;
                        StringBuilder sb = new StringBuilder();
                        // Non-zero status reads as online, zero as offline; listeners, peak,
                        // maximum and bitrate follow, one per line, the bitrate line last without
                        // a separator.
                        sb.append(getString(
                                info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSeparator);
                        sb.append(
                                getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A suggested color of -1 means none, so the text color of the toolbar theme is used; the
     * secondary color is derived from the primary through the theme, when the theme resolves.
     */
    private void applyThemeColors(int suggestedColor) {
        if (suggestedColor == -1) {
            // Fall back to the toolbar theme's color.
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, primaryColor keeps its earlier value.
            if (resid != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            primaryColor = suggestedColor;
        }
        secondaryColor = primaryColor;

        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resid), primaryColor);
        }

        // Play, pause, prev, next, title and times get the primary color; shuffle and repeat get
        // the secondary one until their update methods recolour them by mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // NetworkChecker gets the application context before anything else runs; CacheSyncTask
        // queries it later.
        NetworkChecker.init(getApplicationContext());
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488915_activity_title);

        // The controls come from a stub inflated with music_controls; with NO_ID as inflated id
        // the inflated root keeps its own id, and the stub is hidden if nothing is inflated.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsInflatedView = controls.inflate();

            if (controlsInflatedView == null) {
                // Unable to inflate layout for controls.

                controls.setVisibility(View.GONE);
            }
        }
        // Every control button found in the layout reports clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; later code uses it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no label chosen yet, so the default label id is used. The same id later picks
        // the share fallback label.
        if (labelIndex == -1) {
            labelIndex = AppLabels.getLabelIndex(this);

        }

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoPending is true when the info dialog, or a pending info request, has to
            // come back after recreation.
            trackInfoPending = showingTrackInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title text at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Track the launching intent asks to auto-play, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // A new load or expansion starts only when the manager is not already busy with one for
        // this screen.
        if (!Audio488915_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488915_track_types,
                    R.array.Audio488915_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu for expandable playlists.
                needRefresh = true;
                // Loads the saved list with a maximum age of one day, 1000*60*60*24 = 86,400,000
                // ms, but passes 0 when the track info dialog has to come back.
                loadPlaylist(
                        (showingTrackInfo || trackInfoPending) ? 0L : (1000 * 60 * 60 * 24)); // 1 day
            } else {
                // A plain playlist is built at once from the four resource arrays, with the stored
                // modes, and shown without any service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio488915/playlist_921715_714185_488915";
                Playlist.PlaylistBuilder tracksBuilder = builder.loadTracks(this, R.array.Audio488915_track_files,
                        R.array.Audio488915_track_titles,
                        R.array.Audio488915_track_descriptions,
                        R.array.Audio488915_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else { // Playlist is already being loaded or expanded, just restore the UI.
            // While the manager is busy, only the flags are restored; the list itself arrives
            // later through the playlist broadcasts.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488915_track_types,
                        R.array.Audio488915_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio488915_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Current rotation recorded at creation.
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colors until the swatch reports its own.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 3 is the indeterminate loading dialog shown while metadata is fetched.
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling it also cancels the metadata task and forgets the pending item, so no
                // late result reopens the info dialog.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop getting metadata.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = loadingDialog;
                break;
            // Dialog 2 is the track info dialog; both closing paths clear showingTrackInfo so it
            // is not restored after recreation.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon, or removed when sharing is
        // disabled.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata task so it does not post into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // Saves scroll and playback state, then rebuilds the list from resources through
                // the manager.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // A prepared service supplies the text: "listening to" with its now-playing title
                // unless it is the no-track string, followed by the current item's uri when it is
                // shareable.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else {
                    // Without a prepared service, the list's current item is described instead,
                    // but only when it has a current index.
                    if (playlist != null) {
                        int playPosition = playlist.getCurrentIndex();
                        if(playPosition != -1) {
                            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // When nothing could be described, the app label chosen by labelIndex is shared.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, labelIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave processed false, so the base class also sees these
                // selections.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            default:
                break;
        }

        // Anything not handled here goes to the base class.
        return processed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current track every time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;

    }

    /**
     * True when a uri is given and differs from the last stream that gave no info.
     */
    private boolean hasNewHtml(String currentHtml) {
        return ((currentHtml != null) && !currentHtml.equals(lastBadHtml));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section of the info dialog (artist, album, year, stream info, description) is
            // hidden when its text is null or empty and shown with that text otherwise.
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows a "no title" string instead of a blank line.
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription == null)
                            || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text; otherwise the saved offset could exceed the current
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Preparing the loading dialog starts the fetch: live streams use StreamInfoTask,
            // assets AssetInfoTask on an opened file descriptor, anything else RemoteFileInfoTask.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream that already failed once skips the query and shows the
                        // title-only dialog at once.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataTask.TaskListener htmlReceiver = new MetadataTask.TaskListener() {
                                @Override
                                public void onResult(Object result, boolean complete) {
                                    if (result instanceof StreamInfo) {
                                        lastBadHtml = null;
                                        showTrackInfoDialog(item, (StreamInfo) result);
                                    } else if (complete) {
                                        // Remember the stream so it is not queried again.
                                        lastBadHtml = item.uri;
                                        showTrackInfoDialog(item, StreamInfo.empty());
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(htmlReceiver);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        showTrackInfoDialog(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    MetadataTask.TaskListener streamReceiver = new MetadataTask.TaskListener() {
                        @Override
                        public void onResult(Object result, boolean complete) {
                            if (result instanceof StreamInfo) {
                                lastBadHtml = null;
                                StreamInfo info = (StreamInfo) result;
                                // Partial results already open the dialog; the pending item is
                                // cleared only on completion, so the request stays resumable until
                                // then.
                                if (complete) {
                                    pendingItem = null;
                                }
                                showTrackInfoDialog(item, info);
                            } else if (complete) {
                                // Nothing could be read: the title-only dialog is shown.
                                showTrackInfoDialog(item, StreamInfo.empty());
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(streamReceiver);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset path: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or
                            // empty folder uses the uri alone.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = (folder != null) && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteFileInfoTask urlTask = new RemoteFileInfoTask(streamReceiver);
                    infoTask = urlTask;
                    urlTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, so the loading dialog is closed
                // again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries matching the stored modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS ticks the "off" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists only: an EXPANDED status rebuilds the list, a SAVED one reloads
        // it with a one-day maximum age.
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Audio488915_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An unfinished info request is saved only when one exists, so restore sees null
        // otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise no offset is
        // saved and restore falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither connected nor already requested; the bind intent carries the
        // START action and player type 0.
        if (!playbackBound && !bindRequested) {
            bindRequested = true;
            Intent playbackIntent = new Intent("com.sampleapps.ringtonewallpaperfreefire.audio.action.START", null,
                    this, AudioService.class);
            playbackIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees after unregistering.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs even before any service connects; with no service the controls show the stopped,
        // no-track state.
        updateServiceState();
    }

    /**
     * Builds "listening to" text for sharing. Title "T", album "A", year "Y" give "T (A, Y)";
     * artist "R" alone gives "T (R)"; a shareable uri is appended after a space. Without a title
     * the uri is used; the result is always wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else { // has year only
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio488915_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling keeps the sync task from touching services that are about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again. A bind still connecting,
        // or one whose service disconnected, is unbound as well.
        if (playbackBound || bindRequested) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }
        // stopBlink stops the blinker and shows the time; onServiceConnected starts the blink
        // again if still paused.
        stopBlink();
        // cacheService is cleared with the flag so no stale service is used after unbinding.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // All three receivers are unregistered and nulled, so onStart registers fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again later; the refresh indicator is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int primaryTextColor) {
        // A background of -1 means no swatch color, so the controls bar keeps its own; the text
        // color goes to applyThemeColors, where -1 again means the theme's color.
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Content layout of this screen.
        setContentView(R.layout.audio_main);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the request, then checks storage write permission. If missing, either a rationale
     * dialog or a direct system prompt follows, and onRequestPermissionsResult finishes the job;
     * if granted, the sound is set at once and the pending request cleared.
     */
    private void checkPermissionThenSet(int reqCode, int index) {
        this.pendingRequestCode = reqCode;
        this.pendingTrackIndex = index;
        boolean allowed = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            allowed = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If user previously denied, show rationale.
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Uses pendingRequestCode as the permission request code,
                                        // so the result comes back as 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio488915.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default: // do nothing
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        }
        if (allowed) {

            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
            // sets nothing.
            switch (reqCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 set the sound for pendingTrackIndex when the first result is granted; the
        // pending request is cleared afterwards in every case.
        switch (reqCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks whether to open the system write-settings screen; OK opens it
     * with request code 50, any other choice or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri is built from this class's package name.
                                intent.setData(Uri.parse("package:"
                                        + Audio488915.class.getPackage().getName()));
                                startActivityForResult(intent, 50);
                                break;
                            default: // do nothing
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Write-settings permission exists from Android M on; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Writes to this activity's own preferences: first fully visible row (0 when none), playback
     * state name and current track. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file holding the repeat and shuffle modes, separate from the
     * per-activity preferences used for scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sampleapps.ringtonewallpaperfreefire.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this list, redraws the icon, stores it and shows the
     * toast when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Shuffles this list when SHUFFLE is chosen; the service's list is shuffled only when its
     * order differs from this one, or when this screen has no list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the button, keeping whatever icon it shows; other modes reset the
     * shuffle icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws if the stored text is not a
     * RepeatMode name. The list and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved list file, no older than maxAgeMS; the answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.action.LOAD", null,
                this, Audio488915_PlaylistManager.class);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILENAME",
                "Audio488915_playlist.json");
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.action.SAVE", null,
                this, Audio488915_PlaylistManager.class);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILENAME",
                "Audio488915_playlist.json");
        // The list to save is placed in the manager's static slot before the service starts, since
        // the intent carries only the file name.
        Audio488915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.Audio488915.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488915_PlaylistManager.class);
        // An empty list with this screen's folder and modes goes into the manager's static slot;
        // the manager fills it from the resource arrays, saves it and reports PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio488915/playlist_921715_714185_488915";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio488915_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488915_track_files);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488915_track_titles);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488915_track_descriptions);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488915_track_types);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILENAME",
                "Audio488915_playlist.json");
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh indicator spins until an expansion result or error hides it.
        showRefreshAction();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio488915));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by savePlaybackState, or row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only with a service and a list, and only when the service is stopped or
        // paused on another playlist. Example: service paused on this same list, so nothing
        // starts.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Neither request pending, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Moves the list's cursor, gives the service this list from position 0 and sends the play
     * action for the index. The bound adapter must hold an item there; otherwise nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(
                index) : null;
        if ((audioItem != null) && (audioService != null)) {
            // set playlist in service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Dropping the cached view makes the next title update look it up and overwrite it.
            trackTitleView = null; // force refresh
            // When not yet bound, the play intent also binds, and onServiceConnected then
            // refreshes the controls; when bound, they are refreshed now.
            if (!playbackBound) {
                bindRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a valid row, not a live stream, and for ringtones
     * a phone radio. Each failure shows a toast; success hands item, folder and type to
     * SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position)
                    : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.AUDIO_ITEM", audioItem);
                setIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Runs only once the time view has been found; otherwise the timer is left alone.
     */
    private void stopBlink() {
        // Stopping the blinker also makes the time visible, so the next blink starts from a
        // shown state.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateServiceState() {
        // The seek bar is looked up again on every call, since onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Service on this playlist: seek bar enabled, and when prepared its maximum, position,
            // times and title come from the service; a duration of -1 shows "0:00".
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet, no status text
                    // exists, or it is the no-track placeholder, so an error message stays
                    // visible.
                    if ((trackTitleView == null) || (statusText == null) || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    setTotalTimeText((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates only while the service is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist; the elapsed label
                // follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Otherwise the controls reset to a disabled, no-track state and the rows are
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * statusText is kept even when the view cannot be found, so the text can be saved and shown
     * later.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * With the refresh item available its action view is expanded at once; otherwise
     * refreshProgress asks onCreateOptionsMenu to do it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem choice) {
        // Item id is the row position and group id the action; an id of -1 goes to the base class.
        int id = choice.getItemId();
        if (id != -1) {
            int groupId = choice.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 1: // Set as ringtone

                    if (ringtoneEnabled) {
                        // Sound actions check write-settings permission first on Android M and
                        // later, and go through requestWriteSettingsPermission when it is missing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            checkPermissionThenSet(1, id);
                        } else {
                            if (Settings.System.canWrite(this)) {
                                checkPermissionThenSet(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }

                        return true;
                    }
                    break;
                case 2: // Set as notification sound

                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            checkPermissionThenSet(2, id);
                        } else {
                            if (Settings.System.canWrite(this)) {
                                checkPermissionThenSet(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        return true;
                    }
                    break;
                case 3: // Set as alarm sound

                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            checkPermissionThenSet(3, id);
                        } else {
                            if (Settings.System.canWrite(this)) {
                                checkPermissionThenSet(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        return true;
                    }
                    break;
                case 4: // Share...

                    if (shareEnabled) {
                        if (playlist != null) {
                            // Share builds the same text as the options menu share for this row;
                            // since buildNowPlayingText always wraps its text, the label fallback
                            // applies only to an empty result.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            AppLabels.getLabel(this, labelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6: // Track info

                    // Track info stores the item and opens the loading dialog, whose preparation
                    // starts the metadata fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play

                    // Download and play: a PendingIntent that will start playback of this track,
                    // carrying the playlist id, the manager prefix and a pending load intent, is
                    // given to the cache service to fire after the download. Each PendingIntent
                    // gets its own IdGenerator request code so they are not merged.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestId = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent("com.sampleapps.ringtonewallpaperfreefire.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TRACK_INDEX", id);
                                serviceIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    serviceIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                serviceIntent.putExtra(
                                        "com.sampleapps.ringtonewallpaperfreefire.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio488915_PlaylistManager
                                                .getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    serviceIntent.putExtra(
                                            "com.sampleapps.ringtonewallpaperfreefire.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio488915_PlaylistManager
                                        .createLoadIntent(this,
                                                "Audio488915_playlist.json");
                                serviceIntent.putExtra(
                                        "com.sampleapps.ringtonewallpaperfreefire.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent
                                        .getService(this, requestId, serviceIntent, 0);
                                if (pendingIntent != null) {
                                    // Without a bound cache service the same download is sent as a
                                    // DOWNLOAD intent with autoplay set.
                                    if (cacheService != null) {
                                        cacheService.startDownload(
                                                audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        serviceIntent = new Intent(
                                                "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra(
                                                "com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI",
                                                audioItem.uri);
                                        serviceIntent.putExtra(
                                                "com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra(
                                                "com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 12: // Download
                    // Download only; a bound cache service is called directly, otherwise the
                    // DOWNLOAD intent goes out with autoplay false. The selection counts as
                    // handled either way.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent(
                                            "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    return true;
                case 13: // Cancel download
                    // Cancels a download only when the cache service is bound.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;
                // Play and Playing both start the row's track.
                case 14: // Play
                case 15: // Playing
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                case 16: // Pause
                    // Pause and Stop act only on the service's current track of this playlist;
                    // other rows are still reported as handled.
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (samePlaylistTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(pauseIntent);
                            return true;
                        }
                    }

                    return true;
                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (samePlaylistTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(stopIntent);
                            return true;
                        }
                    }

                    return true;
                case 18: // Start over
                    // Start over seeks to 0 when the row is the current track, and resets its
                    // stored progress through the cache key whenever the cache service is bound.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateNeeded = false;
                        boolean samePlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (samePlaylistTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getCacheKey(id), 0);
                            }
                            updateNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getCacheKey(id), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    // Delete removes the cached copy, directly or through a DELETE intent when the
                    // cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(choice);
            }
            // Every group handled above ends here as consumed, even when its action did nothing.
            return true;
        }
        return super.onContextItemSelected(choice);
    }

}
