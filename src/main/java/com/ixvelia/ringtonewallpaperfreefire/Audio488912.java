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

import com.ixvelia.ringtonewallpaperfreefire.AudioService.PlaybackState;
import com.ixvelia.ringtonewallpaperfreefire.CacheItem.CacheStatus;
import com.ixvelia.ringtonewallpaperfreefire.Playlist.AdvanceReason;
import com.ixvelia.ringtonewallpaperfreefire.Playlist.PlaylistBuilder;
import com.ixvelia.ringtonewallpaperfreefire.Playlist.PlaylistSource;
import com.ixvelia.ringtonewallpaperfreefire.Playlist.RepeatMode;
import com.ixvelia.ringtonewallpaperfreefire.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, its own row click listener
 * for the track list, and its own context-menu source for long-pressed rows, so the adapter built
 * in refreshList receives this instance for all three roles.
 */
public class Audio488912 extends AndromoActivity implements View.OnClickListener, ItemClickListener, AudioListAdapter.ItemContextListener
{
    /**
     * Index into AppLabels; -1 means it has not been looked up yet. onCreate fills it once, and
     * the share actions use it to build the fallback "listening to" text when a track yields no
     * text of its own.
     */
    int labelIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Several places
     * compare it with the no_track string to decide whether the title may be replaced, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Static, so one helper is shared by every instance of this activity; it answers
     * isParentReachable for the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound type (TYPE_RINGTONE, TYPE_NOTIFICATION_SOUND or TYPE_ALARM_SOUND) waiting on a
     * permission or settings result; -1 means nothing is pending. The same value is used as the
     * permission request code in setItemAs.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType; -1 when nothing is pending. Every permission path
     * resets both fields together once it finishes or is declined.
     */
    private int pendingIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's current playlist. It is null until it is built in onCreate or delivered by
     * the playlist manager, and it may later be replaced by the service's own copy in
     * onServiceConnected, so code must not hold an old reference.
     */
    private Playlist playlist;

    /**
     * One Toast instance reused by showToast, so a new message replaces the text of the same toast
     * rather than creating another one.
     */
    private Toast toast = null;
    /**
     * Tint for the control buttons, times, title and active mode indicators; the initial value
     * only holds until applyThemeColors runs at the end of onCreate.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors first copies
     * activeColor into it and then derives a secondary color when a toolbar theme exists.
     */
    private int inactiveColor = -536870913;

    /**
     * Background color from onToolbarSwatchReady, applied to the music controls bar; it is only
     * written when the swatch color is not -1.
     */
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isParentReachable() { return parentHelper.isParentReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Reference taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every
     * use checks it for null, because the bind is asynchronous and the activity may act before the
     * connection arrives.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * decide whether it must bind first.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued, so onStart does not bind twice while a connection is still on its
     * way. It stays true after the connection arrives and is only cleared in onStop, which unbinds
     * when either this or serviceBound is set.
     */
    private boolean serviceStarting = false;
    /**
     * The refresh menu item, or null when the menu has not been created or refresh is not offered.
     * start/stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Cache service taken from the binder; null until the cache connection arrives and again after
     * onStop.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService in onStart and is set again on connect, then cleared on
     * disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * Each receiver field is created and registered with the local broadcast manager in onStart
     * and unregistered and nulled in onStop, so a null field means that receiver is not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags gate which context-menu and options-menu entries are added and whether a chosen
     * entry is acted on; all start true here.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;
    /**
     * True when the track resources need expansion by the playlist manager. It decides between
     * building the playlist directly and loading it through the manager, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not started from the notification; consumed once, either in
     * onServiceConnected or in refreshList, whichever finds both a playlist and a service first.
     */
    private boolean autoStartPending;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retaining;
    // Icon blinking
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; metadata callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache reconciliation pass; one is started per cache connection and onStop
     * cancels it.
     */
    private CacheSyncTask syncTask;
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Kept so refreshList can scroll to the saved row and savePlaybackState can read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. When set, it
     * takes precedence over autoStartPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The inflated track info layout; onCreateDialog creates it and onPrepareDialog fills its
     * sections.
     */
    private View trackInfoView;
    /**
     * The metadata fetch in progress, or null. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfo clears it when a result arrives.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream whose metadata came back empty, so the next request for that
     * stream skips the fetch. It is volatile, so a write on any thread is seen by later reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. Example: with
     * lastBadHtml "u", passing "u" gives false and the fetch is skipped, while "v" gives true;
     * null always gives false.
     */
    private boolean isChangedHtml(String html )
    {
        if (html == null) return false;
        return !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps the name to. A null or empty name returns false without touching the
     * file system.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (cacheService != null)
                && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getCachePath(fileName))).exists();
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state, then redraws the list if anything changed. The activity field must be set
     * before execute, because every step reads the activity's playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio488912 activity;
        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist plist = activity.playlist;
            boolean changed = false;
            if (plist != null && activity.cacheService != null)
            {
                // The network policy is read once per pass, so every track in this pass is judged
                // against the same answer.
                boolean caching_allowed = NetworkChecker.canCache();
                boolean queue_allowed = NetworkChecker.canDownloadQueued();
                if (activity.audioService != null)
                {
                    // Only when the service plays this same playlist is its current item used to
                    // mark a row as selected; otherwise the comparison target is an empty item
                    // that matches no track.
                    boolean use_svc_plist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem svc_aud_item = (use_svc_plist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int num_tracks = activity.playlist.size();
                    int track_num = 0;
                    while (track_num < num_tracks)
                    {
                        // Checked once per track, so cancel(true) from onStop ends the pass
                        // between tracks rather than in the middle of updating one.
                        if (isCancelled()) break;
                        AudioItem aud_item = activity.playlist.getItem(track_num);
                        if (aud_item != null)
                        {
                            String from = aud_item.uri;
                            boolean is_selected = aud_item.isSameItem(svc_aud_item);
                            {
                                if (activity.cacheService.isTracked(from))
                                {
                                    CacheItem cache_item = activity.cacheService.getItem(from);
                                    if (cache_item.cached)
                                    {
                                        // A record marked cached is unmarked when caching is not
                                        // allowed right now or its file is gone. Example: the file
                                        // was deleted outside the app, so setCached(false) runs
                                        // and the row is redrawn.
                                        if (!(caching_allowed && activity.cacheFileExists(cache_item.fileName)))
                                        {
                                            activity.cacheService.setCached(from, false);
                                            changed = true;
                                        }
                                    } else if (cache_item.state == CacheStatus.DOWNLOADED)
                                    {
                                        // A record in DOWNLOADED state that is not yet marked
                                        // cached becomes cached if its file is present and caching
                                        // is allowed; otherwise its status is reset to NONE.
                                        // Either way the list is flagged for a redraw.
                                        if (caching_allowed && activity.cacheFileExists(cache_item.fileName))
                                            activity.cacheService.setCached(from, true);
                                        else
                                            activity.cacheService.setStatus(from, CacheStatus.NONE);
                                        changed = true;
                                    }
                                    CacheStatus cache_state = cache_item.state;
                                    // Queued entries are only handed to the download queue when
                                    // queued downloads are permitted and the item is cacheable and
                                    // not a live stream; a live stream therefore stays QUEUED.
                                    if (queue_allowed && cache_state == CacheStatus.QUEUED)
                                    {
                                        if (aud_item.isCacheable())
                                        {
                                            if (!aud_item.type.isLiveStream())
                                            {
                                                activity.cacheService.download(aud_item.uri);
                                            }
                                        }
                                    } else if (cache_state == CacheStatus.PLAYING || cache_state == CacheStatus.STREAMING)
                                    {
                                        // A record still showing PLAYING or STREAMING that is not
                                        // the service's current item of this playlist is moved to
                                        // STOPPED, so a stale playing indicator from an earlier
                                        // session is cleared.
                                        if (!use_svc_plist || !is_selected)
                                        {
                                            activity.cacheService.setStatus(from, CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // For the service's current item the record mirrors the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused. Any
                                // other state gives null and leaves the record untouched.
                                if (use_svc_plist && is_selected)
                                {
                                    CacheStatus playback_state;
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                            playback_state = CacheStatus.STREAMING;
                                        else
                                            playback_state = CacheStatus.PLAYING;
                                    } else if (activity.audioService.isPaused())
                                        playback_state = CacheStatus.PAUSED;
                                    else
                                        playback_state = null;
                                    if (playback_state != null)
                                    {
                                        activity.cacheService.setStatus(from, playback_state);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        ++track_num;
                    }
                } else
                {
                    // Without a playback service only the cached flag and DOWNLOADED state are
                    // reconciled; no downloads are started and no playback statuses are changed.
                    int num_tracks = activity.playlist.size();
                    int track_num = 0;
                    while (track_num < num_tracks)
                    {
                        if (isCancelled()) break;
                        AudioItem aud_item = activity.playlist.getItem(track_num);
                        if (aud_item != null)
                        {
                            String from = aud_item.uri;
                            if (activity.cacheService.isTracked(from))
                            {
                                CacheItem cache_item = activity.cacheService.getItem(from);
                                if (cache_item.cached)
                                {
                                    if (!(caching_allowed && activity.cacheFileExists(cache_item.fileName)))
                                    {
                                        activity.cacheService.setCached(from, false);
                                        changed = true;
                                    }
                                } else
                                {
                                    if (cache_item.state == CacheStatus.DOWNLOADED)
                                    {
                                        if (caching_allowed && activity.cacheFileExists(cache_item.fileName))
                                            activity.cacheService.setCached(from, true);
                                        else
                                            activity.cacheService.setStatus(from, CacheStatus.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        ++track_num;
                    }
                }
            }

            // The result is boxed because the task uses raw Object parameters; onPostExecute
            // unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The adapter is only notified when the pass changed something and was not cancelled;
            // a cancelled task must not touch the views of an activity that has been stopped.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private AudioCacheInterface cacheInterface;
    /**
     * Connection to the playback service. The connect callback decides who owns the playlist and
     * whether auto-start runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object; the null checks below cover a
            // reference that yields null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist sync below, so they first reflect
            // whatever the service is already doing.
            updateControls();
            // Reconnecting to a paused session of this playlist resumes the blinking time label,
            // which onStop stopped.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == PlaybackState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist svc_plist = audioService.getPlaylist();
                if ((svc_plist != null) && (svc_plist.size() != 0))
                {
                    // The service already plays this playlist, so take over its copy
                    if (playlist.isSamePlaylist(svc_plist))
                    {
                        // Adopting the service's object keeps its current index and playback
                        // state, so the list highlights the track the service is on; the adapter
                        // is switched to the same object.
                        playlist = svc_plist;
                        // A start position of 0 with restore turned off means the next play starts
                        // from the beginning rather than a saved position.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svc_plist);
                    }
                } else
                {
                    // The service has no playlist, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                // An explicit track from the launch intent wins over a plain auto-start. Neither
                // restarts a session that is already playing or paused on this playlist. Both
                // flags are cleared so that a later refreshList does not start playback a second
                // time.
                boolean busy = !audioService.isStopped() && playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (!busy)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending)
                {
                    if (!busy)
                        playTrack(0);
                    autoStartPending = false;
                }
            }
            // Indicators are refreshed from the saved preferences whether or not a playlist or
            // service is present.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder cacheBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and passes the activity-specific cache file name to
            // requestMergeAndDelete, both before the sync task starts reading records.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio488912_cache.dat");
            // A new sync task is started for each cache connection and stored so that onStop can
            // cancel it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio488912.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again; cacheService itself keeps its
            // reference until onStop.
            cacheBound = false;
            cacheInterface = null;
        }
    };

    // Brings the new playlist in line with the service's playlist and selected track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service holds some other
        // playlist that is not the same playlist as the new one, the method returns before handing
        // anything to the service, so the service keeps playing its own list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist svc_plist = audioService.getPlaylist();
            if (svc_plist != null)
            {
                Playlist.beginSync();
                // When the service already holds exactly the current playlist object, no index
                // mapping is needed and only the playback state is copied.
                if (!svc_plist.isIdentical(playlist))
                {
                    if (!svc_plist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's current index is trusted only if it still points at the
                    // service's current item; otherwise the item is searched in the new playlist.
                    // Example: the service sits at index 2 but its current item is at index 5 in
                    // the new list, so the search yields 5.
                    int cur_track = svc_plist.getCurrentIndex();
                    if ((cur_track == -1) || (!AudioItem.areSame(svc_plist.getItem(cur_track), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            cur_track = newPlaylist.indexOfItem(item);
                            // Fall back to matching by URI
                            if (cur_track == -1)
                                cur_track = newPlaylist.indexOfUri(item.uri);
                        } else
                        {
                            cur_track = -1;
                        }
                    }
                    // An index of -1, from a failed search or a missing current item, leaves the
                    // new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(cur_track))
                        newPlaylist.setCurrentIndex(cur_track);
                }
                // The playback state is copied whenever the service has a playlist, so the list
                // shows the right state for the selected row.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the early return above was not taken; the service then plays from
            // this new playlist starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts for this activity and installs the playlist it
     * loaded or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actualAction = intent.getAction();
            // A loaded playlist replaces the current one, takes the saved shuffle and repeat
            // modes, is synced with the service, shown, and written back through requestSave.
            if ("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actualAction))
            {
                // The service only gets the new playlist if it has none or already plays this one.
                boolean updateService = true;
                // Decided against the playlist that is about to be replaced: the service is
                // updated only if it exists and either has no playlist or plays the same one.
                // Example: the service plays another activity's list, so it is left alone.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager publishes its result through a static current playlist; a null
                // result leaves the old playlist and controls untouched.
                Playlist plist = Audio488912_PlaylistManager.getCurrentPlaylist();
                if (plist != null)
                {
                    playlist = plist;
                    // The stored modes override whatever modes the file carried, so the user's
                    // last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    requestSave();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused session of this playlist restarts the blinking time label.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actualAction))
            {
                // Loading failed or found no usable saved playlist, so the tracks are expanded
                // from resources instead.
                expandPlaylist();
            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actualAction))
            {
                // Nothing to do.
            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actualAction))
            {
                // The service only gets the new playlist if it has none or already plays this one.
                boolean updateService = true;
                // Same rule as for a loaded playlist, decided before the playlist field is
                // replaced.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist plist = Audio488912_PlaylistManager.getCurrentPlaylist();
                if (plist != null)
                {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.ERROR".equals(actualAction))
            {
                // A status name that is not a PlaylistStatus constant makes valueOf throw; only an
                // expansion error stops the refresh animation.
                String status = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actualAction = intent.getAction();
            if ("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.RINGTONE_SET".equals(actualAction))
            {
            } else if ("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.ERROR".equals(actualAction))
            {
            }
        }
    }

    /**
     * Declared with an empty handler; nothing in this class registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playback service's broadcasts and updates the controls and rows for this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped before the action is examined, so a
            // second audio screen does not disturb this one.
            if (!isPlayingPlaylist()) return;
            if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.STATE_CHANGED".equals(action))
            {
                String state_name = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.STATE");
                intent.getIntExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws for any other
                // name or for null.
                PlaybackState state = PlaybackState.valueOf(state_name);
                switch (state)
                {
                    case Stopped:
                    {
                        // Reset the seek bar and the play time
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        // Set the play/pause button to "play"
                        updatePlayButtons(false);
                        // Stop the timer
                        stopBlink();
                        // The title is cleared unless it already shows the no-track text, which is
                        // left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    case Preparing:
                        // Set the track name
                    {
                        // While preparing, the new track's text is shown and the pause button
                        // appears, so the user can see which track is loading.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        // Stop the timer
                        stopBlink();
                        // Reset the progress bar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }

                    break;

                    case Playing:
                    {
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                    }
                    break;

                    // Pausing swaps back to the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.POSITION_CHANGED".equals(action))
            {
                // Set the seek bar
                if (seekBar != null)
                {
                    // The position arrives in the same units the seek bar's maximum was set from,
                    // so it can be used as progress directly.
                    int seek_position = intent.getIntExtra("com.sampleapps.ringtonewallpaperfreefire.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setCurrentTime(TimeFormatter.format(seek_position));
                }
            } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String now_playing_text = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text clears
                // the title instead, unless the title already shows no_track.
                if ((now_playing_text == null) || (now_playing_text.length() == 0))
                {
                    now_playing_text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // While stopped, the title is cleared instead of showing the new text.
                    now_playing_text = "";
                }
                setTrackTitle(now_playing_text);
            } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.sampleapps.ringtonewallpaperfreefire.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the service's message; a broadcast without a
                // message changes nothing.
                String err_msg = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ERROR_MESSAGE");
                if (err_msg != null)
                    setTrackTitle(err_msg);
            }
        }
    }

    /**
     * Each tick of the blink timer toggles the current time label between visible and invisible;
     * nothing happens until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service, then reposts itself every 1000 ms
     * while the service is playing; the chain ends on its own once playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seek_time = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (seek_time != -1)
                    {
                        seekBar.setProgress(seek_time);
                        setCurrentTime(TimeFormatter.format(seek_time));
                    } else
                    {
                        seekBar.setProgress(seek_time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The track whose info is being fetched; it is saved in instance state, so after recreation
     * onPrepareDialog runs the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Clears the fetch state, then posts the dialog swap to the handler, so the progress dialog is
     * replaced by the info dialog on the handler's thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;

                    // StreamInfo.empty() is compared by reference, so only that exact instance counts
                    // as having no metadata.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes the item title, a blank
                        // line and the stream title. Example: "Radio" and "Song" give "Radio", an
                        // empty line, then "Song"; an empty stream title leaves just "Radio".
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ? item.title + newLine + newLine + info.getStreamTitle() : item.title;

                        // A status of 0 is shown as offline. Any other value is shown as
                        // online.
                        int resId = (info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        // This local shadows the statusText field, so the control bar's title text
                        // is not changed here.
                        String statusText = getString(resId);
                        // Each status line is appended after a line separator; the listener and
                        // bitrate numbers are passed into the format strings.
                        statusText += (newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        statusText += (newLine + getString(R.string.metadata_peak_listeners, info.peakListeners));
                        statusText += (newLine + getString(R.string.metadata_max_listeners, info.maxListeners));
                        statusText += (newLine + getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = statusText;
                    } else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top; only a restored dialog
                    // uses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Publishes a placeholder playlist, built without calling loadTracks, as the manager's current
     * playlist, then asks the manager to expand the tracks from the resource arrays and save the
     * result. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent svc_intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488912_PlaylistManager.class);
        PlaylistBuilder plist_builder = (new PlaylistBuilder(this));
        plist_builder.folder = "Audio488912/playlist_921715_714185_488912";
        plist_builder.source = PlaylistSource.AUTOMATIC;
        plist_builder.shuffleMode = getSavedShuffleMode();
        plist_builder.repeatMode = getSavedRepeatMode();
        plist_builder.activityClassName = getClass().getName();
        Audio488912_PlaylistManager.setCurrentPlaylist(plist_builder.build());
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488912_track_files);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488912_track_titles);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488912_track_descriptions);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488912_track_types);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILENAME", "Audio488912_playlist.json");
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh animation runs until the receiver sees the expanded playlist or an expansion
        // error.
        startService(svc_intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is no older than
     * maxPlaylistAge; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent svc_intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.action.LOAD", null, this, Audio488912_PlaylistManager.class);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILENAME", "Audio488912_playlist.json");
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(svc_intent);
    }

    /**
     * The playlist to save travels through the manager's static current playlist, so it is set
     * before the SAVE intent is sent.
     */
    private void requestSave()
    {
        Intent svc_intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.action.SAVE", null, this, Audio488912_PlaylistManager.class);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.PlaylistManager.extra.FILENAME", "Audio488912_playlist.json");
        Audio488912_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc_intent);
    }

    /**
     * Selects the track, hands the playlist to the service, and sends a play intent carrying the
     * track index. Without a service, or without an adapter row at that index, only the playlist's
     * current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent svc_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TRACK_INDEX", index);
            startService(svc_intent);
            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            titleView = null;
            // Without a bound service, the same intent is used to bind, and the connect callback
            // refreshes the controls; with one, they are refreshed at once.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(svc_intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateControls();
            }
        }
    }

    /**
     * True only when a service exists, there is a playlist, and the service plays that same
     * playlist; most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Records the requested sound action, then checks storage write permission. Without it, the
     * action continues in onRequestPermissionsResult after the prompt; with it, the sound is set
     * at once and the pending values are cleared.
     */
    private void setItemAs(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        {
            int checkVal = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // If we don't have permission, then let's see about getting it.
            if (checkVal != PackageManager.PERMISSION_GRANTED)
            {
                // When the platform advises showing a rationale, a confirmation dialog explains it
                // first and only OK triggers the request; otherwise the request is made directly.
                boolean mayAskForPermission = ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (mayAskForPermission)
                {
                    String openPrefs = getString(R.string.file_save_permission_request);
                    showConfirmDialog(openPrefs, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // The sound type is the request code, so
                                    // onRequestPermissionsResult knows which sound to set; the
                                    // track index stays in pendingIndex.
                                    ActivityCompat.requestPermissions(
                                            Audio488912.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
                } else
                {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
                }
                // Returns here in every no-permission branch; the pending values are left for the
                // permission result, or already cleared by the dialog's cancel path.
                return;
            }
        }
        // If we're here, then we've got permission.
        // The type determines the type of item that we want to set.
        // A type outside the three sound types does nothing but reset the pending values.
        switch (type)
        {
            case TYPE_RINGTONE:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case TYPE_NOTIFICATION_SOUND:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case TYPE_ALARM_SOUND:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Refuses, with a toast for each case, when external storage is not mounted, there is no
     * playlist, the index is invalid, the item is a live stream, or a ringtone is requested on a
     * device without telephony. Otherwise the item, its folder and the RingtoneManager type go to
     * SetRingtoneService.
     */
    private void setSystemSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // No telephony available
        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent svc_intent = new Intent(this, SetRingtoneService.class);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.AUDIO_ITEM", item);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.RINGTONE_TYPE", type);
        startService(svc_intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other type;
     * callers in this class only pass those three.
     */
    private String getTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Before Android M no special permission is needed, so the answer is true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device with no TelephonyManager is treated as having a phone; only an explicit
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhoneAvailable()
    {
        boolean isPhoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            isPhoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhoneAvailable;
    }

    /**
     * statusText is stored even when the title view is missing, so the text survives into saved
     * state and later comparisons.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Shows exactly one of play and pause. The player counts as active only if the caller says so
     * and the service plays this playlist, so a session on another list still shows play.
     */
    private void updatePlayButtons(boolean isPlayerActive)
    {
        isPlayerActive = (isPlayerActive && isPlayingPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayerActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayerActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The blink is only stopped once the time label has been looked up; the label is then left
     * visible.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            if (currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks the seek bar up every time because onStop clears it. For this playlist it syncs max,
     * progress, times, title and the seek listener; for no service or another playlist it resets
     * everything to the no-track state.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar accepts input only while the service plays this playlist.
            seekBar.setEnabled((audioService != null) && isPlayingPlaylist());
            if ((audioService != null) && isPlayingPlaylist())
            {
                if (audioService.isPrepared())
                {
                    // The maximum is the track duration, so a position from the service maps
                    // directly to progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet, no text, or the
                    // no-track text; a title set by a broadcast is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seek_time = audioService.getCurrentPosition();
                    if (seek_time != -1)
                    {
                        seekBar.setProgress(seek_time);
                        setCurrentTime(TimeFormatter.format(seek_time));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total_time = audioService.getDuration();
                    String timeString = "0:00";
                    if (total_time != -1)
                        timeString = TimeFormatter.format(total_time);
                    setTotalTime(timeString);

                    // Starts a progress chain while playing; the runnable keeps reposting itself
                    // until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on every update.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only seek the service when it plays this playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else
            {
                // Reset for no service or another playlist: disabled bar, zero times, no-track
                // title, no blink, and rows redrawn so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved row and runs a pending auto-start if a playlist and service are both present.
     * Returns at once when the list view does not exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio488912));
        } else
        {
            AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The row saved by savePlaybackState in the activity's own preferences; 0 when nothing
            // was saved.
            int start_index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(start_index);
        }

        // Start the requested track unless the service is busy with this playlist.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean same_plist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback is started only if the service is stopped, or paused on a different
                // playlist. Example: paused on this playlist, nothing restarts; paused on another,
                // the requested track plays.
                if (audioService.isStopped() || (audioService.isPaused() && !same_plist))
                {
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared whether or not playback started, so auto-start runs at
                // most once.
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending)
            {
                boolean same_plist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_plist))
                {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the track index and its group
     * id names the action, which onContextItemSelected reads back. Invalid indexes get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the row has an item; otherwise a generic header
                // is used.
                menu.add(MENU_GROUP_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setSystemSound.
            if (showRingtone && isPhoneAvailable())
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotification)
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarm)
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShare)
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // On a simple click, just play it.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need a service; previous and next go
     * to the service only when it plays this playlist, and otherwise just move the local
     * selection.
     */
    @Override
    public void onClick(View button)
    {
        if (button == null)
            return;
        switch (button.getId())
        {
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
                // the playlist's field.
                ShuffleMode mode = getSavedShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    mode = ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    mode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                RepeatMode repeat = getSavedRepeatMode();
                switch (repeat)
                {
                    case OFF:
                        repeat = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeat = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeat = RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            case R.id.play:
                if (audioService != null)
                {
                    Intent svc_intent;
                    // The playlist is handed over before play, so the service plays from this
                    // playlist at its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    svc_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
                    startService(svc_intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent svc_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc_intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent svc_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc_intent);
                }
                break;

            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent svc_intent;
                    svc_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc_intent);
                } else
                {
                    // Without this playlist playing, previous only moves the selection and redraws
                    // the rows; nothing is played.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent svc_intent;
                    svc_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc_intent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Menu group ids identify context actions; the TYPE_ values double as permission request
     * codes; the DIALOG ids are used with showDialog and onCreateDialog. The groups and dialog ids
     * are separate id spaces, so their shared values do not collide.
     */
    private static final int
            MENU_GROUP_RINGTONE = 1,
            MENU_GROUP_NOTIFICATION = 2,
            MENU_GROUP_ALARM = 3,
            MENU_GROUP_SHARE = 4,
            MENU_GROUP_GET_TRACK_INFO = 6,
            MENU_GROUP_DOWNLOAD_CACHE = 11,
            MENU_GROUP_QUEUE_DOWNLOAD = 12,
            MENU_GROUP_CANCEL_DOWNLOAD = 13,
            MENU_GROUP_PLAY = 14,
            MENU_GROUP_PLAY_TRACK = 15,
            MENU_GROUP_PAUSE_TRACK = 16,
            MENU_GROUP_STOP_TRACK = 17,
            MENU_GROUP_RESET_SAVED_POSITION = 18,
            MENU_GROUP_DELETE_CACHE = 19,
            MENU_ITEM_NO_OPTION = -1,
            TYPE_RINGTONE = 1,
            TYPE_NOTIFICATION_SOUND = 2,
            TYPE_ALARM_SOUND = 3,
            RC_WRITE_SETTINGS = 50,
            DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Content of the track info dialog, filled by showTrackInfo and saved across recreation so
     * onPrepareDialog can show it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Dispatches a context action by group id with the track index taken from the item id. Unknown
     * groups and the no-option id go to the superclass; every handled group returns true, even
     * when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == MENU_ITEM_NO_OPTION) return super.onContextItemSelected(item);
        AudioItem audioTrack;
        Intent shareIntent = null;

        switch (item.getGroupId())
        {
            case MENU_GROUP_RINGTONE:
                if (showRingtone)
                {
                    // If the app may write system settings the sound is set now; otherwise the
                    // user is first sent to the system settings screen and the action resumes in
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        setItemAs(TYPE_RINGTONE, trackIndex);
                    } else
                    {
                        requestWriteSettings(TYPE_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (showNotification)
                {
                    if (canWriteSettings())
                    {
                        setItemAs(TYPE_NOTIFICATION_SOUND, trackIndex);
                    } else
                    {
                        requestWriteSettings(TYPE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (showAlarm)
                {
                    if (canWriteSettings())
                    {
                        setItemAs(TYPE_ALARM_SOUND, trackIndex);
                    } else
                    {
                        requestWriteSettings(TYPE_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    audioTrack = playlist.getItem(trackIndex);
                    if (audioTrack != null)
                    {
                        audioTrack.type.isLiveStream();
                        // The progress dialog is shown first; onPrepareDialog reads trackInfoItem
                        // and starts the matching fetch.
                        trackInfoItem = audioTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            case MENU_GROUP_SHARE:
                if (showShare)
                {
                    if (playlist != null)
                    {
                        audioTrack = playlist.getItem(trackIndex);
                        if (audioTrack != null)
                        {
                            // The share text is built from the item's title, details and shareable
                            // URI.
                            String content = getNowPlayingText(audioTrack);
                            if (content.length() == 0)
                            {
                                content = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_CACHE:
            {
                if (playlist == null) break;
                audioTrack = playlist.getItem(trackIndex);
                if (audioTrack == null) break;
                if (!audioTrack.isCacheable() || audioTrack.type.isLiveStream()) break;
                // A play intent for this track is wrapped in a PendingIntent and handed to the
                // cache service, which can use it to start playback after the download. Request
                // codes come from IdGenerator because PendingIntents whose intents differ only in
                // extras would otherwise be treated as the same one.
                int requestCode = IdGenerator.nextId();
                Playlist plist = playlist;
                String title = audioTrack.title;
                Intent streamIntent = new Intent("com.sampleapps.ringtonewallpaperfreefire.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                streamIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TRACK_INDEX", trackIndex);
                streamIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
                if (plist != null)
                    streamIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYLIST_ID", plist.id);
                streamIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYLIST_MANAGER_PREFIX", Audio488912_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                    streamIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TITLE", title);

                // A pending load intent for the saved playlist file travels along with the play
                // intent.
                Intent plistIntent = Audio488912_PlaylistManager.createLoadIntent(this, "Audio488912_playlist.json");
                streamIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), plistIntent, 0));

                PendingIntent pending = PendingIntent.getService(this, requestCode, streamIntent, 0);
                if (pending == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With a bound cache service the download is started directly; otherwise an intent
                // starts the cache service with autoplay set.
                if (cacheService != null)
                {
                    cacheService.startDownload(audioTrack.uri, false, true, pending);
                } else
                {
                    Intent intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", audioTrack.uri);
                    intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", true);
                    intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY_INTENT", pending);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case MENU_GROUP_QUEUE_DOWNLOAD:
            {
                if (playlist == null) break;
                audioTrack = playlist.getItem(trackIndex);
                if (audioTrack == null) break;
                // Queuing has the same guards as a direct download but never autoplays.
                if (!audioTrack.isCacheable() || audioTrack.type.isLiveStream()) break;
                if (cacheService != null)
                {
                    cacheService.download(audioTrack.uri);
                } else
                {
                    Intent intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", audioTrack.uri);
                    intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the action does nothing.
                if ((playlist == null) || (cacheService == null))
                    break;
                audioTrack = playlist.getItem(trackIndex);
                if (audioTrack == null) break;
                cacheService.cancelDownload(audioTrack.uri);
                break;

            case MENU_GROUP_DELETE_CACHE:
            {
                if (playlist == null) break;
                audioTrack = playlist.getItem(trackIndex);
                if (audioTrack == null) break;
                // Deletion goes through the bound service when there is one, otherwise through an
                // intent.
                if (cacheService != null)
                {
                    cacheService.deleteCached(audioTrack.uri);
                } else
                {
                    Intent intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", audioTrack.uri);
                    startService(intent);
                }
            }
            break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_TRACK:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE_TRACK:
                if ((audioService != null) && (playlist != null))
                {
                    // Pause and stop only act when the long-pressed row is the service's current
                    // track of this same playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_GROUP_STOP_TRACK:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_GROUP_RESET_SAVED_POSITION:
            {
                // For the service's current track the player also seeks to 0. The rows are redrawn
                // only if a saved position was actually reset, which needs either that track or a
                // bound cache service.
                boolean positionReset = false;
                if ((audioService != null) && (playlist != null))
                {
                    // For the service's current track, the player also seeks to 0. The rows are
                    // redrawn only if a saved position was actually reset.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                        positionReset = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                        positionReset = true;
                    }
                }
                if (positionReset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending action and asks the user to open the system write-settings screen for
     * this package. OK starts that screen with RC_WRITE_SETTINGS; cancel or dismiss clears the
     * pending values.
     */
    private void requestWriteSettings(int pendingActionType, int pendingActionParam)
    {
        pendingType = pendingActionType;
        pendingIndex = pendingActionParam;

        String openPrefs = getString(R.string.write_settings_permission_request);
        showConfirmDialog(openPrefs, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio488912.class.getPackage().getName()));
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code is the sound type set in setItemAs, and pendingIndex supplies the track.
     * The pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case TYPE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TYPE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TYPE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * A named preference file holds the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.sampleapps.ringtonewallpaperfreefire.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffles the local playlist for SHUFFLE, then applies the mode to the service's playlist and
     * reshuffles it only if its order differs from the local one. Example: when both are the same
     * object, the local shuffle already reordered it, so it is not shuffled twice. The mode is
     * then saved and the message shown.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svc_plist = null;
        if (audioService != null)
            svc_plist = audioService.getPlaylist();
        if (svc_plist != null)
        {
            svc_plist.shuffleMode = mode;
            boolean shouldRebuild = false;
            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                    shouldRebuild = !svc_plist.hasSameOrder(playlist);
                else
                    shouldRebuild = true;
                if (shouldRebuild)
                    svc_plist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Reads the saved mode, defaulting to SEQUENTIAL, so the fallback chain below only runs when
     * no preferences are available. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and saves it;
     * an empty or null message skips the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same fallback rules as the shuffle mode, with OFF as the default.
     */
    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            } else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    private void showToast(String message)
    {
        if (message != null)
        {
            if (message.length() > 0)
            {
                if (this.toast == null)
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (this.toast != null)
                {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
     * apart by their tint.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the info dialog around a freshly inflated layout, and an indeterminate progress
     * dialog whose cancel aborts the running fetch. Both the OK button and cancel on the info
     * dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                d = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only cleans up while a task is running; removing the dialog
                        // makes the next showDialog build a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                d = prog;
                break;

            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * For the info dialog, fills the title and shows each optional section only when its text is
     * non-empty. For the progress dialog, starts the fetch that matches the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout; a restored dialog
                                // returns to the offset saved in onSaveInstanceState.
                                final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null)
                                {
                                    scrollview.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                // With no item to fetch, the progress dialog is removed on a later turn of the
                // handler rather than inside dialog preparation.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else if (item.type.isLiveStream())
                {
                    // Live streams skip a URL whose metadata page failed before
                    if (isChangedHtml(item.uri))
                    {
                        MetadataTask.Callback callback = new MetadataTask.Callback()
                        {
                            @Override
                            public void onMetadataReady(StreamInfo result)
                            {
                                // An empty result, compared by reference, marks this stream's URI
                                // as bad; any other result clears the mark.
                                lastBadHtml = (result == StreamInfo.empty()) ? item.uri : null;
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else
                {
                    MetadataTask.Callback callback = new MetadataTask.Callback()
                    {
                        @Override
                        public void onMetadataReady(StreamInfo result)
                        {
                            showTrackInfo(item, result);
                        }
                    };

                    // Assets are opened under the playlist folder when it is non-empty. Example:
                    // folder "F" and file "a.mp3" open "F/a.mp3"; an empty folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            String fullFilename = ((folder != null) && !("".equals(folder))) ?
                                    folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
                        } catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still appears with the
                            // title and description only.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Any other item is treated as a remote file and fetched by URI.
                        RemoteFileInfoTask task = new RemoteFileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Cancels a running fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the options menu, keeps or removes the share action, and keeps the refresh item
     * only when refreshNeeded. A refresh animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu items)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, items);
        if (showShareAction)
        {
            MenuItem shareItem = items.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            items.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = items.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshItem = null;
            items.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, items, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu items)
    {
        MenuItem modeItem = items.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null)
            {
                ShuffleMode mode = getSavedShuffleMode();
                int item_checked = R.id.shuffle_mode_on;
                switch (mode)
                {
                    case SEQUENTIAL:
                        item_checked = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        item_checked = R.id.shuffle_mode_on;
                        break;

                    default:
                        break;
                }
                modeItem = modeMenu.findItem(item_checked);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        modeItem = items.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null)
            {
                RepeatMode mode = getSavedRepeatMode();
                int item_checked = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        item_checked = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        item_checked = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                modeItem = modeMenu.findItem(item_checked);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean dispatchedResult = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dispatchedResult = true;
                break;

            case R.id.refresh:
            {
                // The list position and playback state are saved before the playlist is rebuilt
                // from resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                dispatchedResult = true;
                break;
            }

            case R.id.share:
            {
                // Share the playing item if there is one, else the selected one.
                String content = "";
                // While the service has a prepared track, the share text is "listening to" plus
                // its title, followed by its URI when shareable. Example: title "Song" with a
                // shareable URI gives the formatted "Song" text, a space, then the URI.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        content = getString(R.string.listening_to, title);
                    AudioItem audioTrack = audioService.getCurrentItem();
                    if (audioTrack != null && audioTrack.hasShareableUri())
                    {
                        if (content.length() > 0)
                            content = content + " ";
                        content += audioTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    content = getNowPlayingText(playlist.getCurrentItem());
                }

                if (content.length() == 0)
                {
                    content = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                }

                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    startActivity(intent);
                }
                dispatchedResult = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                dispatchedResult = true;
                break;
            }

            // These shuffle entries leave dispatchedResult false, so the superclass also receives
            // the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are ignored without a playlist and then fall through to the
                // superclass.
                if (playlist == null)
                    break;
                setRepeatMode(RepeatMode.OFF, null);
                dispatchedResult = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist == null)
                    break;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                dispatchedResult = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist == null)
                    break;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                dispatchedResult = true;
                break;

            default:
                break;
        }

        if (dispatchedResult)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, then appends the URI when
     * shareable. Example: title T, no album, artist A, year Y gives "T (A, Y)". Without a title
     * the URI alone is used, and a null item gives an empty string; the result is always wrapped
     * in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String content = "";
        {
            if (item != null)
            {
                if ((item.title != null) && (item.title.length() > 0))
                {
                    content = item.title;
                    String album = item.album;
                    String artist = item.artist;
                    String year = item.year;
                    boolean hasAlbum = (album != null && album.length() > 0);
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasYear = (year != null && year.length() > 0);
                    if (hasAlbum || hasArtist || hasYear)
                    {
                        content += " (";
                        if (hasAlbum)
                        {
                            content += album;
                            if (hasArtist)
                            {
                                content += (", " + artist);
                            }
                            if (hasYear)
                            {
                                content += (", " + year);
                            }
                        } else
                        {
                            if (hasArtist)
                            {
                                content += artist;
                                if (hasYear)
                                {
                                    content += (", " + year);
                                }
                            } else if (hasYear)
                            {
                                content += year;
                            }
                        }
                        content += ")";
                    }
                    if (item.hasShareableUri())
                    {
                        if (content.length() > 0)
                        {
                            content += " ";
                        }
                        content += item.uri;
                    }
                } else if ((item.uri != null) && (item.uri.length() > 0))
                {
                    content = item.uri;
                }
            }
        }
        content = getString(R.string.listening_to, content);
        return content;
    }

    @Override
    protected void onRestoreInstanceState(Bundle in)
    {
        super.onRestoreInstanceState(in);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's state and
     * current track, into the activity's own preferences. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startPosition == RecyclerView.NO_POSITION)
                startPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", startPosition);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the pending fetch item, the bad stream URI, the refresh flags
     * and the title text. The dialog's scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        if (trackInfoItem != null)
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    out.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", refreshNeeded);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * Marks the animation as pending first, so a call before the menu exists is replayed by
     * onCreateOptionsMenu; with the item present it starts at once and the mark is cleared.
     */
    private void startRefreshAnimation()
    {
        // Without the menu item yet, remember to start once it exists
        progressPending = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    /**
     * Clears the pending mark even without a menu item, so a later menu creation does not start
     * the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returning from the write-settings screen retries the parked sound action only if writing is
     * now allowed and both pending values are set; setItemAs then checks storage permission as
     * well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RC_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingIndex != -1))
                    {
                        setItemAs(pendingType, pendingIndex);
                    }
                } else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the playback service with a START intent unless a bind is already bound or in flight,
     * binds the cache service, and registers the three receivers on the local broadcast manager.
     * The controls are refreshed at the end with whatever service state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!serviceStarting)
            {
                serviceStarting = true;
                Intent svc_intent = new Intent("com.sampleapps.ringtonewallpaperfreefire.audio.action.START", null, this, AudioService.class);
                svc_intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PLAYER_TYPE", 0);
                bindService(svc_intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter remote_filter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.broadcast.STATE_CHANGED");
            remote_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.NOW_PLAYING_TEXT_CHANGED");
            remote_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.POSITION_CHANGED");
            remote_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.TRACK_CHANGED");
            remote_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.broadcast.ERROR");
            remote_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, remote_filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter service_filter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.RINGTONE_SET");
            service_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.ERROR");
            service_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, service_filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter plist_filter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plist_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plist_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plist_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plist_filter.addAction("com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.ERROR");
            plist_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, plist_filter);
        }

        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already saving it.
        if (playlistExpandable)
        {
            if (!Audio488912_PlaylistManager.isSaving(this))
            {
                requestSave();
            }
        }

        // The sync pass is cancelled because it reads the services that are unbound just below.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is unbound as well, so the
        // next onStart binds again.
        if (serviceBound || serviceStarting)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The blink stops with the screen; onServiceConnected starts it again if still paused.
        stopBlink();
        // The cache service reference is dropped with the binding, so later code sees null and
        // falls back to sending intents.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * With -1 the active color comes from the toolbar theme's text color, otherwise from the given
     * accent. The inactive color starts equal to it and becomes the theme's secondary text color
     * when a toolbar theme exists. All control icons and texts are then tinted.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else
        {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme), activeColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; the text color is passed
     * on to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, contentLayout);
    }

    /**
     * For an expandable playlist, an EXPANDED status triggers a fresh expansion, while a SAVED
     * status reloads the saved file if it is at most one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdBannerHelper.refresh();
            PlaylistStatus plist_status = Audio488912_PlaylistManager.getStatus(this);
            if (plist_status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (plist_status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio488912_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the control bar, the list, restored state and the playlist. An expandable playlist
     * is loaded through the manager and arrives later by broadcast; otherwise it is built from the
     * resource arrays at once and shown. Auto-start waits for both a playlist and a service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Network state is initialised first; CacheSyncTask reads it on every pass.
        NetworkChecker.init(getApplicationContext());
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488912_activity_title);

        // The control bar is inflated from a stub. With NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Use a layout manager
        recyclerView = findViewById(R.id.recycler);
        // The list view must exist in audio_main, since it is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelIndex == -1)
            labelIndex = AppLabels.getLabelIndex(this);

        // Set when the track info dialog is showing or being fetched.
        boolean trackInfoPending;

        // Restores the info dialog state, the refresh flags and the title. A saved fetch item also
        // counts as pending track info.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        // Auto-start only on a fresh launch that did not come from the notification.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start only on a fresh launch that did not come from the notification; an explicit
        // AutoPlayTrack still applies after recreation.
        autoStartPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading, no new load is started; its broadcast will deliver
        // the playlist, and only the flags are set here.
        boolean playlistManagerLoading = Audio488912_PlaylistManager.isLoading(this);
        if (!playlistManagerLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488912_track_types, R.array.Audio488912_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. 0 is passed instead
                // whenever the info dialog is showing or being fetched.
                long maxPlaylistAge = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo)
                    maxPlaylistAge = 0;
                else if (trackInfoPending)
                    maxPlaylistAge = 0;
                loadPlaylist(maxPlaylistAge);
            } else
            {
                // Not expandable, so build the playlist right away.
                PlaylistBuilder plist_builder = (new PlaylistBuilder(this));
                plist_builder.folder = "Audio488912/playlist_921715_714185_488912";
                plist_builder = plist_builder.loadTracks(this, R.array.Audio488912_track_files, R.array.Audio488912_track_titles, R.array.Audio488912_track_descriptions, R.array.Audio488912_track_types);
                plist_builder.source = PlaylistSource.AUTOMATIC;
                plist_builder.shuffleMode = getSavedShuffleMode();
                plist_builder.repeatMode = getSavedRepeatMode();
                plist_builder.activityClassName = getClass().getName();
                playlist = plist_builder.build();
                refreshList();
            }
        } else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this
                        , R.array.Audio488912_track_types
                        , R.array.Audio488912_track_files)
                ;
                refreshNeeded = playlistExpandable;
            }

            // An expansion still running resumes the refresh animation for the new instance.
            if (Audio488912_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, contentLayout);

        // Remember the display's rotation.
        WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // Colors start from the theme; onToolbarSwatchReady can later replace them with the swatch
        // colors.
        applyThemeColors(-1);
    }
}
