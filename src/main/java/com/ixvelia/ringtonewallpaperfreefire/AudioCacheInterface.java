/*
 * Every entry is keyed by the track uri passed as fromUri. AudioCacheMap offers the same per-entry
 * calls, and its setStatus is what drives StatusListener.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheInterface
{
    /** Told every change of an entry's status. */
    interface StatusListener
    {
        /**
         * AudioCacheMap.setStatus calls this synchronously on the caller's thread, and only when
         * the status really changes.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void selectCache(String audioCacheName);

    void requestMergeAndDelete(String audioCacheName);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    void setCached(String fromUri, boolean cached);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setProgress(String fromUri, int progress);
}
