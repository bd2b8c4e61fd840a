/*
 * An IntentService that acts only on SET_DOWNLOADED; any other action returns at once, with no
 * broadcast. It enters the foreground in onCreate through AudioCacheSaver.enterForeground, and it
 * reuses AudioCacheLoader.read and AudioCacheSaver.write, so its file format is the same as
 * theirs.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache that is not the current one: the entry
 * KEY of the cache named in AUDIO_CACHE_FILENAME gets the file PATH, cached and DOWNLOADED, and
 * that cache is saved. The map registered under the name is used, else the one in its file, else
 * a new one. SAVED or ERROR then carries all the request's extras back.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUDIO_CACHE_FILENAME");
        final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.KEY");
        final String filePath = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PATH");
        String action;
        try
        {
            AudioCacheMap map = AudioCacheService.getMap(audioCacheName);
            // A registered map is changed in place, so the cache's live map and its status
            // listener see the update at once.
            if (map == null)
            {
                final File file = getFileStreamPath(audioCacheName);
                // A map read from the file, or created here, has no listeners and exists only for
                // this save.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            // Order matters: path and cached flag are set before the status, so a listener told
            // DOWNLOADED finds the entry complete.
            map.setPath(fromUri, filePath);
            map.setCached(fromUri, true);
            map.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            // If this write fails, a registered map keeps the changes in memory even though ERROR
            // is broadcast.
            AudioCacheSaver.write(this, audioCacheName, map);
            action = "com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e)
        {
            e.printStackTrace();
            action = "com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so a receiver gets KEY, PATH and
        // AUDIO_CACHE_FILENAME back along with anything else the sender added.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
