/*
 * Exercises how the cache's map of downloaded URIs is written to, and read back from, a named file
 * in the app's files directory. AudioCacheService is driven while the fixture steps the loader,
 * downloader, saver and updater services one start at a time. A test fills a cache and then clears
 * the in-memory entry with putMap(name, null), so the next openCache has to rebuild it from disk.
 * That reload is what proves the file holds the entries. The fixture is started before and stopped
 * after every test.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cache map saved and loaded through AudioCacheSaver / AudioCacheLoader / AudioCacheUpdater. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * A fresh fixture for each test instance, bracketed by start() and stop(); every step below
     * goes through it.
     */
    private final CacheFixture fx = new CacheFixture();

    @Before
    public void setUp() throws Exception
    {
        fx.start();
    }

    @After
    public void tearDown()
    {
        fx.stop();
    }

    /** A cache service as a screen binds it: it selects its cache, which the loader reads. */
    private AudioCacheService openCache(String name) throws Exception
    {
        AudioCacheService cache = fx.newCache();
        // Selecting a cache starts an AudioCacheLoader, and that loader has to run before the
        // service can answer isCached for entries stored on disk.
        cache.selectCache(name);
        fx.runNext(AudioCacheLoader.class);
        return cache;
    }

    private void download(AudioCacheService cache, String uri) throws Exception
    {
        // true means the URI was queued; without it there would be no downloader start to run.
        assertTrue(cache.download(uri));
        fx.runNext(FileDownloader.class);
    }

    @Test
    public void theCacheIsSavedAndLoadedAgain() throws Exception
    {
        String a = fx.base + "a.mp3";
        String b = fx.base + "b.ogg";
        AudioCacheService cache = openCache("audio_cache.dat");
        download(cache, a);
        download(cache, b);
        // The last download's end saves the changed map
        fx.runNext(AudioCacheSaver.class);
        assertTrue(fx.broadcasts.contains("SAVED"));
        assertTrue(new File(fx.app.getFilesDir(), "audio_cache.dat").exists());

        // A new process: the service is gone, nothing registered, the file is loaded
        cache.onDestroy();
        // The map is static and keyed by name, so it outlives the destroyed service; clearing it
        // forces openCache to read the file.
        AudioCacheService.putMap("audio_cache.dat", null);
        AudioCacheService again = openCache("audio_cache.dat");
        assertTrue(fx.broadcasts.contains("LOADED"));
        // Both entries come back cached, with their files present and in DOWNLOADED state, so the
        // saved map keeps path and status as well as the URI.
        for (String uri : new String[] {a, b})
        {
            assertTrue(again.isCached(uri));
            assertTrue(new File(again.getFilePath(uri)).exists());
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, again.getItem(uri).state);
        }
    }

    @Test
    public void selectCacheSavesTheCurrentOneAndSwitches() throws Exception
    {
        String a = fx.base + "a.mp3";
        AudioCacheService cache = openCache("audio_cache.dat");
        download(cache, a);
        fx.runNext(AudioCacheSaver.class);

        // Switching first saves the current map (one saver run) and then loads the new name (one
        // loader run), in that order.
        cache.selectCache("other.dat");
        fx.runNext(AudioCacheSaver.class);
        assertTrue(new File(fx.app.getFilesDir(), "audio_cache.dat").exists());
        fx.runNext(AudioCacheLoader.class);
        // The new cache starts without the first cache's entry.
        assertFalse(cache.isTracked(a));

        cache.selectCache("audio_cache.dat");
        // No loader runs before this check, so the entry is answered from what is still held for
        // that name.
        assertTrue(cache.isCached(a));
    }

    @Test
    public void anOldCacheIsMergedAndDeleted() throws Exception
    {
        String a = fx.base + "a.mp3";
        String b = fx.base + "b.ogg";
        // The old cache is filled, saved and then dropped from memory, so the merge has to read
        // its file.
        AudioCacheService old = openCache("Audio488912_cache.dat");
        download(old, a);
        fx.runNext(AudioCacheSaver.class);
        File oldFile = new File(fx.app.getFilesDir(), "Audio488912_cache.dat");
        assertTrue(oldFile.exists());
        AudioCacheService.putMap("Audio488912_cache.dat", null);

        AudioCacheService cache = openCache("audio_cache.dat");
        download(cache, b);
        fx.broadcasts.clear();
        // A loader run carries out the merge. Afterwards both a and b are cached, and a keeps the
        // path it had in the old cache.
        cache.requestMergeAndDelete("Audio488912_cache.dat");
        fx.runNext(AudioCacheLoader.class);
        assertTrue(fx.broadcasts.contains("LOADED"));
        assertTrue(cache.isCached(a));
        assertTrue(cache.isCached(b));
        assertEquals(old.getFilePath(a), cache.getFilePath(a));
        // Polls up to 500 × 10 ms, about five seconds, for the old file to disappear.
        for (int i = 0; i < 500 && oldFile.exists(); i++)
            Thread.sleep(10);
        assertFalse(oldFile.exists());
        assertNull(AudioCacheService.getMap("Audio488912_cache.dat"));

        // Once merged, and once found missing, a name is not asked for again
        cache.requestMergeAndDelete("Audio488912_cache.dat");
        // null means the repeated request queued no loader start.
        assertNull(fx.nextStarted(AudioCacheLoader.class));
        // A name with no file still costs one loader run the first time; asking again queues
        // nothing.
        cache.requestMergeAndDelete("gone.dat");
        fx.runNext(AudioCacheLoader.class);
        cache.requestMergeAndDelete("gone.dat");
        assertNull(fx.nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedThere() throws Exception
    {
        String a = fx.base + "a.mp3";
        AudioCacheService cache = openCache("audio_cache.dat");
        assertTrue(cache.download(a));
        // The download was queued under audio_cache.dat; the switch happens before the downloader
        // runs.
        cache.selectCache("other.dat");
        fx.runNext(AudioCacheLoader.class);

        fx.runNext(FileDownloader.class);
        // The finished download must not show up in other.dat, the cache now selected.
        assertFalse(cache.isTracked(a));
        fx.broadcasts.clear();
        // The updater records the finished download, and its DOWNLOADED broadcast shows that it
        // ran.
        fx.runNext(AudioCacheUpdater.class);
        assertTrue(fx.broadcasts.contains("DOWNLOADED"));

        // Written to the file of the cache the download was started for
        AudioCacheService.putMap("audio_cache.dat", null);
        // Reloading the first name from its file shows the entry was written there, not into the
        // selected cache.
        AudioCacheService later = openCache("audio_cache.dat");
        assertTrue(later.isCached(a));
        assertTrue(new File(later.getFilePath(a)).exists());
    }
}
