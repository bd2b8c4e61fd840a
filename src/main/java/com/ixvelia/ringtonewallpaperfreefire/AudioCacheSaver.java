/*
 * An IntentService that saves one named map per request. It enters the foreground in onCreate,
 * before any intent is handled. It never reads the file or creates a map: the map must already be
 * registered in AudioCacheService, and an unknown name only produces ERROR. write() is shared with
 * AudioCacheUpdater.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered in AudioCacheService under the name given in FILENAME to the
 * file of that name in the app's files directory, then broadcasts SAVED, or ERROR when there is
 * no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, on the channel
     * AudioCacheService created.
     */
    static void enterForeground(android.app.Service service, int id)
    {
        // Each caller passes its own id, so the saver's and the updater's notifications are kept
        // apart.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Done in onCreate, before any intent is handled, so the foreground call follows
        // startForegroundService promptly, as Android requires of services started that way.
        enterForeground(this, 2);
    }

    static void write(Context context, String audioCacheName, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces the whole file, so an earlier save is overwritten, not appended
        // to.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(audioCacheName, Context.MODE_PRIVATE));
        try
        {
            // Only items is written; the listener fields are transient.
            out.writeObject(map);
        } finally
        {
            // Closing flushes the stream; the file is complete only once this returns.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(audioCacheName);
        // ERROR is the starting value, so both a missing map and a failed write end in ERROR.
        String action = "com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                write(this, audioCacheName, map);
                action = "com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed so a receiver can tell which cache the result is for.
        result.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
