/*
 * Drives AudioService under Robolectric with PlaybackTest's helpers, using the same intents and
 * static calls the screens and playlist managers use. setUp starts the service and records every
 * local ERROR broadcast. remotePlaylist and play build and start a playlist of remote files, and
 * sendDownloadAndPlay fires an autoplay intent through a PendingIntent. The tests cover shuffled
 * playback to the end, a track that fails to open, a reloaded copy of the playing list, and
 * download and play with and without a saved playlist.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** AudioService's own rules, driven by the intents and calls the screens and managers use. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String PREFIX = "com.sampleapps.ringtonewallpaperfreefire.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> errors = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp()
    {
        service = PlaybackTest.startAudioService();
        IntentFilter errorFilter = new IntentFilter(PREFIX + "broadcast.ERROR");
        // An IntentFilter accepts an intent only if it lists all of the intent's categories, so
        // this filter matches ERROR broadcasts sent with CATEGORY_DEFAULT.
        errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // Kept in arrival order; the tests read errors.get(0) for the first message.
                errors.add(intent);
            }
        }, errorFilter);
    }

    /** A playlist of remote files, as the Expander builds it from a screen's arrays. */
    private Playlist remotePlaylist(String id, int tracks)
    {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++)
        {
            // Each track gets its own URI, from "track0.mp3" upward, so tests can tell tracks
            // apart by uri.
            files[i] = "http://127.0.0.1:9/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.Expander expander = new Playlist.Expander(id, id);
        expander.activityClassName = Audio488915.class.getName();
        return expander.expand(files, titles, titles, types).build();
    }

    private void play(Playlist playlist, int index)
    {
        service.setPlaylist(playlist);
        // TRACK_INDEX picks the track; flags 0 and start id 1 make this an ordinary first start.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        PlaybackTest.run(service, 100);
    }

    /**
     * Fires the autoplay intent as Audio488915's "download and play" builds it, for track 1, the
     * way the cache service fires it when the download ends. Returns the load intent the service
     * then sends to the playlist manager.
     */
    private Intent sendDownloadAndPlay(String playlistId) throws Exception
    {
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", playlistId);
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio488915_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "Track 1");
        Intent load = Audio488915_PlaylistManager.createLoadIntent(context, "Audio488915_playlist.json");
        // Each PendingIntent gets a fresh request code from IdGenerator; with flags 0, an earlier
        // PendingIntent for an equal intent would otherwise be reused with its old extras.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), load, 0));
        PendingIntent.getService(context, IdGenerator.nextId(), play, 0).send();
        // filterEquals ignores extras, so the load intent is found among the intents run returns
        // by its action, data, type, component and categories.
        for (Intent sent : PlaybackTest.run(service, 100))
        {
            if (load.filterEquals(sent))
                return sent;
        }
        throw new AssertionError("no playlist load intent sent");
    }

    @Test
    public void aShuffledPlaylistPlaysEveryTrackOnceThenStops()
    {
        Playlist playlist = remotePlaylist("shuffled", 10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        play(playlist, 0);
        List<String> played = new ArrayList<>();
        List<String> listOrder = new ArrayList<>();
        for (int i = 0; i < 10; i++)
        {
            assertTrue(service.isPlaying());
            assertTrue(service.isStreaming());
            played.add(service.getCurrentItem().uri);
            listOrder.add(playlist.getItem(i).uri);
            // Running for a whole track length lets the current track end and the service move to
            // the next one.
            PlaybackTest.run(service, PlaybackTest.TRACK_MILLIS);
        }
        // Ten distinct URIs in ten plays means no track repeated and none was skipped.
        assertEquals(10, new HashSet<>(played).size());
        assertNotEquals("shuffled, not in list order (1 in 9! to fail by chance)", listOrder, played);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInAnError()
    {
        Playlist playlist = remotePlaylist("broken", 2);
        // Opening track 1's URI through ShadowMediaPlayer now throws, which the service must turn
        // into an ERROR broadcast naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("refused"));
        play(playlist, 1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(context.getString(R.string.error_unable_to_play, "Track 1"),
                errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aLoadedCopyOfThePlayingPlaylistKeepsTheTrackPlaying()
    {
        play(remotePlaylist("same", 3), 2);
        Playlist copy = remotePlaylist("same", 3);
        // A copy with the playing list's id is taken over; the next list, with another id, is not.
        AudioService.onPlaylistLoaded(copy);
        AudioService.onPlaylistLoaded(remotePlaylist("other", 3));
        PlaybackTest.run(service, 100);
        // Identity check: the service now holds the loaded copy, which has taken over index 2 and
        // the Playing state.
        assertTrue(copy == service.getPlaylist());
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, copy.playbackState);
        assertTrue(service.isPlaying());
    }

    /**
     * Download and play: the cache service fires the screen's autoplay intent once the file is
     * in the cache. The service, busy with another playlist, loads the screen's playlist first
     * through the given load intent and then plays the track from the cached file.
     */
    @Test
    public void downloadAndPlayLoadsTheScreensPlaylistThenPlaysTheCachedFile() throws Exception
    {
        play(remotePlaylist("other", 1), 0);
        Playlist screenList = remotePlaylist("Audio488915/playlist_921715_714185_488915", 3);
        new Playlist.Loader(screenList).save(context, "Audio488915_playlist.json");
        String uri = screenList.getItem(1).uri;
        // The cache map is set up by hand: track 1's URI maps to a file in the cache directory and
        // is marked cached, so no download runs.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCache("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        File cached = new File(map.getDirectory(), "track1.mp3");
        map.setPath(uri, cached.getPath());
        map.setCached(uri, true);

        Intent load = sendDownloadAndPlay(screenList.id);
        // Until the manager answers, the service stays on the playlist it was playing.
        assertEquals("other", service.getPlaylist().id);

        // The manager answers the load intent the service sent
        Robolectric.buildIntentService(Audio488915_PlaylistManager.class, load).create().handleIntent();
        PlaybackTest.run(service, 100);

        assertEquals(screenList.id, service.getPlaylist().id);
        assertEquals(uri, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // isStreaming false shows the track came from the cached path, not the remote URI.
        assertFalse("played from the cache", service.isStreaming());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void downloadAndPlayWithoutASavedPlaylistEndsInAnError() throws Exception
    {
        play(remotePlaylist("other", 1), 0);
        // Nothing was saved as Audio488915_playlist.json in this test, so the manager has no
        // playlist to load.
        Intent load = sendDownloadAndPlay("Audio488915/playlist_921715_714185_488915");
        Robolectric.buildIntentService(Audio488915_PlaylistManager.class, load).create().handleIntent();
        PlaybackTest.run(service, 100);
        // The failed load leaves the earlier playlist in place and reports the track by its title.
        assertEquals("other", service.getPlaylist().id);
        assertEquals(context.getString(R.string.error_unable_to_play, "Track 1"),
                errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
