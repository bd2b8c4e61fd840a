/*
 * Runs downloads into the audio cache end to end. AudioCacheService queues a URI, FileDownloader
 * fetches it from the fixture's server at fx.base, and the tests check the item state, the file
 * under the cache directory, the broadcasts recorded in fx.broadcasts and fx.received, and the
 * service's foreground state. The cases cover repeat requests answered from the cache, refusal
 * while offline, HTTP and HTML errors, cancelling a blocked fetch, deletion, and autoplay through
 * AudioService. Slow downloads run the downloader's queue on a separate thread, gated by the
 * fixture's slowStarted and slowRelease latches.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.ixvelia.ringtonewallpaperfreefire.CacheFixture.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads into the cache through AudioCacheService, FileDownloader and FileFetcher. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private final CacheFixture fx = new CacheFixture();
    /**
     * A new service from the fixture for every test; every download below goes through it.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        fx.start();
        cache = fx.newCache();
    }

    @After
    public void tearDown()
    {
        fx.stop();
    }

    private String downloadFully(String uri) throws Exception
    {
        // The item stays QUEUED until the downloader runs. The path is returned even when the
        // download fails, which checkError relies on.
        assertTrue(cache.download(uri));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(uri).state);
        fx.runNext(FileDownloader.class);
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadsTwoFilesIntoTheCache() throws Exception
    {
        // What the progress notification shows when the download reports its progress
        List<CharSequence> progressTexts = new ArrayList<>();
        // Each PROGRESS broadcast takes a snapshot of the download notification's text at that
        // moment.
        NotificationManager notifications = (NotificationManager) fx.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(fx.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                progressTexts.add(shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification))
                        .getContentText());
            }
        }, progress);

        String a = fx.base + "a.mp3";
        String pathA = downloadFully(a);
        // One file gives five broadcasts (QUEUED, two DOWNLOADING, two DOWNLOADED) and exactly one
        // progress report, whose notification text is the cached file's name.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), fx.broadcasts);
        assertEquals(Arrays.asList(new File(pathA).getName()), progressTexts);

        // The second one comes as the screens' started-service fallback sends it
        String b = fx.base + "b.ogg";
        // An explicit DOWNLOAD intent carries the URI in extra.FROM_URI and goes through
        // onStartCommand with start id 1, not through download().
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, fx.app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", b);
        cache.onStartCommand(intent, 0, 1);
        fx.runNext(FileDownloader.class);
        String pathB = cache.getFilePath(b);

        for (String uri : new String[] {a, b})
        {
            // Each entry must be cached and DOWNLOADED, with a file at getCachePath of its
            // fileName.
            CacheItem item = cache.getItem(uri);
            assertTrue(item.cached);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.state);
            assertTrue(new File(cache.getCachePath(item.fileName)).exists());
        }
        // Files are written to the audio folder of the app's cache directory and match the fixture
        // tones byte for byte.
        assertEquals(new File(fx.app.getCacheDir(), "audio").getPath(), new File(pathA).getParent());
        assertArrayEquals(CacheFixture.TONE_A, Files.readAllBytes(new File(pathA).toPath()));
        assertArrayEquals(CacheFixture.TONE_B, Files.readAllBytes(new File(pathB).toPath()));
        // The last received intent announces the second download, with its source URI and
        // destination path.
        Intent done = fx.received.get(fx.received.size() - 1);
        assertEquals(b, done.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(pathB, done.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Once the queue is empty the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsAnsweredFromTheCache() throws Exception
    {
        String a = fx.base + "a.mp3";
        String path = downloadFully(a);
        fx.broadcasts.clear();
        fx.received.clear();
        // A cached URI is still accepted, but no downloader starts. READY and ALREADY_IN_CACHE
        // arrive only after the main looper runs, and the second received intent carries the
        // existing path.
        assertTrue(cache.download(a));
        assertNull(fx.nextStarted(FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), fx.broadcasts);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(path, fx.received.get(1).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void offlineNothingIsQueued()
    {
        ConnectivityManager connectivity = (ConnectivityManager) fx.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and leaves no item behind.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(fx.base + "a.mp3"));
        assertFalse(cache.isTracked(fx.base + "a.mp3"));
        assertNull(fx.nextStarted(FileDownloader.class));
    }

    @Test
    public void anHttpErrorEndsInError() throws Exception
    {
        checkError(fx.base + "missing.mp3", "HTTP 404");
    }

    @Test
    public void anHtmlPageEndsInError() throws Exception
    {
        checkError(fx.base + "page.mp3", "text/html");
    }

    private void checkError(String uri, String message) throws Exception
    {
        // A failed download still has a path, but no file remains there. The item is ERROR and not
        // cached, and the last broadcast is ERROR with the message in extra.FILE.
        String path = downloadFully(uri);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(path).exists());
        Intent error = fx.received.get(fx.received.size() - 1);
        assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(PREFIX + "extra.FILE").contains(message));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception
    {
        String uri = fx.base + "slow.mp3";
        String b = fx.base + "b.ogg";
        // The slow URI blocks in its fetch while b waits in the queue behind it.
        assertTrue(cache.download(uri));
        assertTrue(cache.download(b));
        // startNext takes the slow URI's start, so the starts left over belong to b and then to
        // the cancel.
        ServiceController<FileDownloader> downloader = fx.startNext(FileDownloader.class);
        Thread worker = startSlowDownload(downloader);

        cache.cancelDownload(uri);
        // The first remaining start is b's, held back for later; the next one, the cancel, is
        // delivered at once as start id 2 while the fetch is still blocked.
        Intent queued = fx.nextStarted(FileDownloader.class);
        downloader.withIntent(fx.nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The downloader goes on to the download queued behind it (on a device, stopSelf would drop it)
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Releasing the latch lets the blocked read return so the worker can end the cancelled
        // download; join waits at most 60 seconds.
        fx.slowRelease.countDown();
        worker.join(60000);
        shadowOf(Looper.getMainLooper()).idle();

        // The cancelled item is not cached and its partial file is removed. The service stays in
        // the foreground because b is still pending.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(shadowOf(cache).isForegroundStopped());
        // b's held start is delivered as id 3 and run to the end on this thread, after which the
        // service leaves the foreground.
        downloader.withIntent(queued).startCommand(0, 3);
        CacheFixture.idle(downloader.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(b).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A cancel naming another download leaves the one under way; a cancel naming none stops it. */
    @Test
    public void aCancelNamingNoDownloadStopsTheOneUnderWay() throws Exception
    {
        String uri = fx.base + "slow.mp3";
        assertTrue(cache.download(uri));
        ServiceController<FileDownloader> downloader = fx.startNext(FileDownloader.class);
        Thread worker = startSlowDownload(downloader);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, fx.app, FileDownloader.class);
        // Both cancels arrive, as start ids 2 and 3, while the fetch is still blocked, so both are
        // seen before the slow read resumes.
        downloader.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, fx.base + "a.mp3")).startCommand(0, 2);
        downloader.withIntent(cancel).startCommand(0, 3);
        fx.slowRelease.countDown();
        worker.join(60000);
        CacheFixture.idle(downloader.get());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).state);
        // A cancelled download must not be reported as an error.
        assertFalse(fx.broadcasts.contains("ERROR"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    /**
     * Runs the downloader's queue on a thread of its own and waits until the slow file's request
     * has reached the server; the fetch then stays blocked on its first read until slowRelease.
     */
    private Thread startSlowDownload(ServiceController<FileDownloader> downloader) throws Exception
    {
        // Running the queue blocks on the slow fetch, so it cannot run on the test thread.
        Thread worker = new Thread(() -> {
            try
            {
                CacheFixture.idle(downloader.get());
            } catch (Exception e)
            {
                // A Runnable cannot throw checked exceptions, so any failure is rethrown unchecked
                // and ends the worker.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Fails the test if the request has not reached the server within ten seconds.
        assertTrue(fx.slowStarted.await(10, TimeUnit.SECONDS));
        return worker;
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception
    {
        String a = fx.base + "a.mp3";
        String path = downloadFully(a);
        // Deleting a URI that was never cached returns false.
        assertFalse(cache.deleteCached(fx.base + "b.ogg"));

        Intent intent = new Intent(PREFIX + "AudioCache.action.DELETE", null, fx.app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", a);
        cache.onStartCommand(intent, 0, 1);
        // settle is given the name of the broadcast this deletion should send.
        fx.settle("DELETED");

        Intent deleted = fx.received.get(fx.received.size() - 1);
        assertEquals(PREFIX + "AudioCache.broadcast.DELETED", deleted.getAction());
        assertEquals(path, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(a));
        // A deleted entry stays tracked and goes back to READY, so it can be downloaded again.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(a).state);
    }

    @Test
    public void aDownloadWithAutoplayPlaysTheCachedTrack() throws Exception
    {
        // The screen's saved playlist holds a remote file; the service holds no playlist yet
        String uri = fx.base + "b.ogg";
        // A two-track playlist, one asset and one remote URI, saved under the file name the
        // playlist manager will later load.
        Playlist.Expander expander = new Playlist.Expander("Audio488912/remote", "Audio488912/remote");
        expander.activityClassName = Audio488912.class.getName();
        Playlist playlist = expander.expand(new String[] {"a.mp3", uri}, new String[] {"Tone", "Remote tone"},
                new String[] {"", ""}, new String[] {"asset", "file"}).build();
        new Playlist.Loader(playlist).save(fx.app, "Audio488912_playlist.json");
        // Created but not started, so the player holds no playlist until the PLAY intent arrives.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioService player = service.get();
        cache.selectCache("audio_cache.dat");
        fx.runNext(AudioCacheLoader.class);

        // The autoplay intent as the screen's "download and play" builds it
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, fx.app, AudioService.class);
        // Index 1 is the remote entry, the second track in the playlist.
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio488912_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "Remote tone");
        // Since the player holds no playlist, this PendingIntent lets it load the saved one
        // through the playlist manager.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(fx.app, 1,
                Audio488912_PlaylistManager.createLoadIntent(fx.app, "Audio488912_playlist.json"), 0));
        // Request codes 1 and 2 keep the two PendingIntents apart; the PLAY one is handed over to
        // be fired once the file is cached.
        assertTrue(cache.startDownload(uri, false, true, PendingIntent.getService(fx.app, 2, play, 0)));
        fx.runNext(FileDownloader.class);
        String path = cache.getFilePath(uri);
        // The shadow media player must be told the cached path's media info (2000 ms) before it
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The PLAY start fired after the download reaches the player here; then the playlist
        // manager's load runs.
        player.onStartCommand(fx.nextStarted(AudioService.class), 0, 1);
        fx.runNext(Audio488912_PlaylistManager.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isPlaying());
        // isStreaming is false, so the track plays from the cached file and not from the URI.
        assertFalse(player.isStreaming());
        assertEquals(uri, player.getCurrentItem().uri);
        assertEquals(playlist.id, player.getPlaylist().id);
        service.destroy();
    }
}
