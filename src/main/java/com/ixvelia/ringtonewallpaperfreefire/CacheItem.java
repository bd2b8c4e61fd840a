/*
 * Holds the audio cache's record for one uri as public fields: the cached flag, the file name, a
 * status and a progress number. They default to false, an empty name, NONE and 0.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import java.io.Serializable;

/**
 * What the audio cache knows about one uri: whether its file is cached, the file's name inside
 * the cache directory, its status and the saved playback position.
 */
public class CacheItem implements Serializable
{
    /**
     * Fixed, so serialized items stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Download states set by AudioCacheService and playback states set by the screens' cache sync.
     * NONE is an item with nothing going on.
     */
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheStatus state = CacheStatus.NONE;
    public int progress;

    /** A new item, not cached and with no file: what is known of an untracked uri. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
