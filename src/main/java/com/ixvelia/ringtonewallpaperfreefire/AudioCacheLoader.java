/*
 * An IntentService, so intents are handled one at a time on a worker thread, and the service stops
 * itself once its queue is empty. read() is shared with AudioCacheUpdater, and the map it returns
 * carries no listeners because those fields are transient. The caller learns the outcome only
 * through one of three local broadcasts.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named in FILENAME from the app's files directory, registers its map in
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. The results carry FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Every failure, including a file that holds something other than an AudioCacheMap, reaches
     * the caller as an IOException.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try
        {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(e);
        } finally
        {
            // Closing the object stream also closes the file stream beneath it.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
        // Carried unchanged into the result broadcast, so the receiver of LOADED learns what it
        // asked for.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.MERGE_AND_DELETE", false);
        // getFileStreamPath resolves the name inside the app's files directory, the same place
        // AudioCacheSaver's openFileOutput writes.
        final File file = getFileStreamPath(audioCacheName);
        String action;
        if (!file.exists())
            action = "com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        else
        {
            try
            {
                // The map is registered before LOADED goes out, so a receiver can look it up by
                // name at once.
                AudioCacheService.putMap(audioCacheName, read(file));
                action = "com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e)
            {
                e.printStackTrace();
                action = "com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent result = new Intent(action);
        // Because CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
        result.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.MERGE_AND_DELETE", mergeAndDelete);
        // Local broadcasts reach only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
