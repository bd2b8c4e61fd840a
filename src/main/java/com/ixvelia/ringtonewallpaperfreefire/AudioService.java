/*
 * All state lives in instance fields touched on the main thread: the MediaPlayer, its
 * PlaybackState, the prepared flag, the current Playlist and item, and any waiting play request. A
 * play intent either plays at once or, when it names another screen's playlist, sends that
 * screen's load intent and waits; the static instance lets onPlaylistLoaded reach the running
 * service. play() builds a fresh MediaPlayer per track and prepares it asynchronously, then
 * onPrepared starts it, onCompletion asks the playlist for the next track and onError stops. Every
 * state change goes through setState.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets from the playlist's folder,
 * files the download cache holds, and remote files or streams by their URL. The screens bind to it
 * to read its state and send it the play, pause, stop, previous and next actions as started-service
 * intents. Every change goes out as a local broadcast. While a track plays the service runs in the
 * foreground with a notification that reopens the screen the playlist belongs to.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped holds before the first play and after a stop or an error; Preparing lasts from
     * prepareAsync until onPrepared.
     */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Every action, broadcast and extra name shares this prefix, and receivers must use the same
     * strings.
     */
    private static final String PREFIX = "com.sampleapps.ringtonewallpaperfreefire.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; see broadcast().
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Carries PlaybackState.name(), so a receiver parses it back with valueOf.
     */
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    /**
     * setState always puts 0 here.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * The prefix of the manager's own broadcasts; loadPlaylistThenPlay appends
     * "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR" to it.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * A PendingIntent that makes the owning screen load its playlist.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The cache the screens select; a track it holds is played from the file. */
    private static final String AUDIO_CACHE_NAME = "audio_cache.dat";
    /**
     * Created in onCreate on Android O and later, at low importance so the notification makes no
     * sound.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 0x488900;

    /**
     * handOver posts on this main-looper handler, so the playlist is swapped on the thread the
     * service's other methods run on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The running service, for the playlist managers' static calls
    private static AudioService instance;

    /** Where the next prepared track starts, in ms, when restorePosition is set. */
    public int startPosition;
    /**
     * Once set, it applies to every track prepared while it stays set, and startPosition is not
     * reset after use.
     */
    private boolean restorePosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and releasePlayer; the position, duration and seek calls depend
     * on it.
     */
    private boolean prepared;
    /**
     * Set by setDataSource when the item is played from its URL.
     */
    private boolean streaming;
    /**
     * Null until a screen sets it or a waiting request is answered; until then play and the next
     * and previous actions do nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;

    // A play request that waits for its screen's playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means no index, which play() reads as the playlist's current track.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    public static void onPlaylistLoaded(Playlist playlist)
    {
        // Both callbacks lead to handOver, and callers may be on any thread.
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    // The managers call from their worker thread, so the playlist is handed over on the main thread.
    private static void handOver(final Playlist newPlaylist)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // instance is null when the service was destroyed before the post ran, and the
                // playlist is then dropped.
                if ((instance != null) && (newPlaylist != null))
                    instance.takePlaylist(newPlaylist);
            }
        });
    }

    /**
     * A loaded playlist that a waiting play request asked for starts that request. A playlist
     * that is the same as the one playing replaces it, keeping the track and the state.
     */
    private void takePlaylist(Playlist newPlaylist)
    {
        // A waiting request wins: the new playlist replaces any other, playing or not.
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id))
        {
            int index = pendingTrackIndex;
            clearPendingPlay();
            playlist = newPlaylist;
            // A requested track starts at 0 even when restorePosition is set.
            startPosition = 0;
            play(index);
            return;
        }
        // A playlist that is neither waited for nor the same as the current one is ignored.
        if ((playlist == null) || !playlist.isSamePlaylist(newPlaylist))
            return;
        if (currentItem != null)
        {
            // The track's uri is looked up again because the new playlist may order its tracks
            // differently; if isValidIndex rejects the result, the new playlist keeps its own
            // current index.
            int index = newPlaylist.indexOfUri(currentItem.uri);
            if (newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
        }
        // Copies the live state, so screens reading the new playlist see the real state instead of
        // whatever the playlist held.
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Published for handOver; onDestroy clears it only while it still points at this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregisters any waiting manager receiver, so it cannot fire on a destroyed service.
        clearPendingPlay();
        releasePlayer();
        stopForeground(true);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent does nothing and just returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // -1 when absent, which play() reads as the current track. The load path is taken only
            // when both the id and the load intent are present and the id differs from the
            // playlist held; otherwise the index plays on the playlist already held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A request from another screen's download waits for that screen's playlist.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
                loadPlaylistThenPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action))
        {
            pause();
        } else if (ACTION_STOP.equals(action))
        {
            stop();
        } else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                // play then takes whatever index the playlist reports as current after the manual
                // move.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted if its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Sends the screen's load intent and waits: the manager hands the playlist over through
     * onPlaylistLoaded. If it answers that the playlist could not be loaded, the request ends with
     * an error.
     */
    private void loadPlaylistThenPlay(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent)
    {
        // Any earlier waiting request is dropped, and its receiver unregistered, before the new
        // one is recorded.
        clearPendingPlay();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        // Without a prefix no failure is listened for, and the request waits until a playlist with
        // that id arrives or another request replaces it.
        if (managerPrefix != null)
        {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Read before clearPendingPlay, which nulls pendingTitle.
                    String title = pendingTitle;
                    clearPendingPlay();
                    broadcastError(title);
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try
        {
            // Sent only after the receiver is registered, so a failure broadcast that comes right
            // away is still caught.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e)
        {
            // A cancelled PendingIntent ends the request at once with the error broadcast.
            clearPendingPlay();
            broadcastError(title);
        }
    }

    private void clearPendingPlay()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        if (managerReceiver != null)
        {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the track at index, or the playlist's current track for -1. The track that is paused
     * resumes where it was.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;
        // -1 becomes the current index; an index that isValidIndex rejects then falls back to
        // track 0, and if 0 is rejected too nothing plays.
        if (index == -1)
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index))
            index = 0;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        // Recorded before playback starts, so the bold row moves even if preparing then fails.
        playlist.setCurrentIndex(index);
        // Resuming needs all three conditions: paused, still prepared, and the same uri and title;
        // anything else prepares the track anew, even the same track after a stop.
        if ((state == PlaybackState.Paused) && prepared && item.isSameItem(currentItem))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released before the new one is built, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = item;
        // Sent before preparing, so it goes out even for a track that then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        player = new MediaPlayer();
        // The stream type must be set before preparing to take effect.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            setDataSource(item);
        } catch (IOException e)
        {
            // A data source failure takes the same path as a player error: release, Stopped, and
            // an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // Asynchronous, so a slow stream does not block the main thread; onPrepared or onError
        // follows.
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException
    {
        // Reset for every track, so an asset or cached track that follows a stream reads as not
        // streaming.
        streaming = false;
        if (item.isAsset())
        {
            // For example, playlist folder "music" and uri "a.mp3" open the asset "music/a.mp3".
            AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try
            {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally
            {
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                afd.close();
            }
            return;
        }
        // Null when that cache has not been loaded; the track is then played from its URL even if
        // a downloaded file exists.
        AudioCacheMap cacheMap = AudioCacheService.getMap(AUDIO_CACHE_NAME);
        if ((cacheMap != null) && cacheMap.isCached(item.uri))
        {
            // The path is rebuilt by the cache map from the file name it stores.
            player.setDataSource(cacheMap.getFilePath(item.uri));
            return;
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // Only positions above 0 cause a seek.
        if (restorePosition && (startPosition > 0))
            mp.seekTo(startPosition);
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on as the playlist's repeat and shuffle modes say: the same track again for ONE_TRACK,
     * past the last track to the first for ALL_TRACKS, and a stop after the last track for OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The result of next decides between playing on and stopping.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Read first, so the error text names the track that failed.
        String title = getNowPlayingText();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(title);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause()
    {
        // Only a playing track pauses; a pause while preparing or stopped is ignored.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // While screens are still bound, the service stays alive after stopSelf until they unbind.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so getCurrentPosition and getDuration return -1.
        prepared = false;
    }

    /**
     * Records the state in the playlist, tells the screens, and keeps the notification: in the
     * foreground while preparing or playing, left in place while paused, removed when stopped.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // Every change is broadcast, even one to the same state.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        switch (newState)
        {
            case Preparing:
            case Playing:
                // Called on each Preparing and Playing change; the same id updates the one
                // notification.
                startForeground(NOTIFICATION_ID, buildNotification());
                break;
            case Paused:
                // The notification stays up, and notify redraws it with the pause icon and as not
                // ongoing, so the user can swipe it away.
                stopForeground(false);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
                break;
            default:
                // Stopped removes both the foreground state and the notification.
                stopForeground(true);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                break;
        }
    }

    private Notification buildNotification()
    {
        Intent screenIntent = new Intent();
        // Without a playlist class name the intent names no screen.
        if ((playlist != null) && (playlist.activityClassName != null))
            screenIntent.setClassName(this, playlist.activityClassName);
        // The extra tells the reopened screen that it came from the notification.
        screenIntent.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP reuses
        // the screen when it is already on top.
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from Android M, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, flags))
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
    }

    private void broadcastError(String title)
    {
        // A null title gives the message with an empty title.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play, (title != null) ? title : "")));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * The track that plays, is paused or was played last; the empty item before the first one.
     */
    public AudioItem getCurrentItem()
    {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes from its URL rather than from an asset or the cache. */
    public boolean isStreaming()
    {
        // Stopped always reads as not streaming, whatever the flag kept from the last track.
        return streaming && (state != PlaybackState.Stopped);
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    /** The position in the track in ms, or -1 when no track is prepared. */
    public int getCurrentPosition()
    {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in ms, or -1 when no track is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    /** The current track's title, or its uri when it has none; "" with no track. */
    public String getNowPlayingText()
    {
        if (currentItem == null)
            return "";
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position)
    {
        // Before preparation there is nothing to seek, and no POSITION_CHANGED goes out.
        if (!prepared)
            return;
        player.seekTo(position);
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    public void setRestorePosition(boolean restore)
    {
        restorePosition = restore;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is not kept, and getRepeatMode then reads OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return ((playlist != null) && (playlist.shuffleMode != null)) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters let a screen build its intents without repeating the strings.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
