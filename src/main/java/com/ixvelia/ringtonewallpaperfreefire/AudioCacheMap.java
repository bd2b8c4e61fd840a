/*
 * Each CacheItem holds a state, a cached flag, a saved playback position and the bare file name of
 * the download. An entry is created by the first setStatus, setCached or setPath for a uri.
 * setProgress and the getters never create one, so reads of an unknown uri return
 * CacheItem.empty()'s values. File paths are rebuilt on every read from the cache directory and
 * the stored name.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the track's uri. AudioCacheSaver writes it with
 * Java serialization and AudioCacheLoader reads it back; the listeners are not saved. It is read
 * and written from the main thread, the cache sync task and the saver's worker thread.
 */
public class AudioCacheMap implements Serializable
{
    /**
     * Kept fixed, so a saved file still reads back after changes that keep the fields compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Told the outcome of a deletion of a cached file. */
    public interface MapDeleteListener
    {
        void onDelete(String fromUri, String filePath, boolean result);
    }

    /** A shared map that stands for "no map"; AudioCacheService never attaches listeners to it. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap lets threads read and write entries without locks; it rejects null keys,
     * so a null uri throws NullPointerException.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Transient: a map read back from its file has both listeners null until they are set again.
     */
    public transient MapDeleteListener deleteListener;
    public transient AudioCacheInterface.StatusListener statusListener;

    public AudioCacheMap(MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create: a new entry starts with CacheItem's default values.
     */
    private CacheItem obtain(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Copies the other map's entries into this one; on the same uri the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other)
    {
        // putAll copies references, so after the merge both maps share the same CacheItem objects
        // for those uris; no listener is told.
        items.putAll(other.items);
    }

    /** Sets the saved playback position of a tracked uri. */
    public void setProgress(String fromUri, int progress)
    {
        // An untracked uri is ignored, so a position is never recorded before the track is
        // tracked.
        CacheItem item = items.get(fromUri);
        if (item != null)
            item.progress = progress;
    }

    /** Tracks the uri if needed; a change of status is told to the status listener. */
    public void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        CacheItem item = obtain(fromUri);
        // Setting the same status again does nothing more, so the listener hears only real
        // changes; the entry has still been created by obtain.
        if (item.state == status)
            return;
        item.state = status;
        // The listener runs synchronously, on whichever thread called setStatus.
        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    /** NONE for an uri that is not tracked. */
    public CacheItem.CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).state;
    }

    public boolean isTracked(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    public void setCached(String fromUri, boolean cached)
    {
        obtain(fromUri).cached = cached;
    }

    public boolean isCached(String fromUri)
    {
        // False for an untracked uri.
        return getItem(fromUri).cached;
    }

    /** The full path of the uri's file in the cache directory, or "" when it has none. */
    public String getFilePath(String fromUri)
    {
        String fileName = getItem(fromUri).fileName;
        // For example, after setPath(uri, "/any/dir/a.mp3") this returns the cache directory's
        // audio/a.mp3, whatever directory was given.
        if (fileName == null || fileName.length() == 0)
            return "";
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** The folder "audio" in the app's cache directory. */
    public String getDirectory()
    {
        // Rebuilt on every call and never created here, so a caller that writes files must create
        // the directory itself.
        return new File(NetworkChecker.appContext.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in the cache directory for the uri's download: the uri's hash, so that two uris
     * ending in the same name get two files, then the file name guessed from the uri.
     */
    public String makeTempPath(String fromUri)
    {
        // hashCode can be negative, but toHexString prints it unsigned, so the prefix is 1 to 8
        // hex digits with no minus sign; for example, a uri ending in /song.mp3 gives a name like
        // 1a2b3c4d_song.mp3.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Records the uri's file; only its name is kept, as files live in the cache directory. */
    public void setPath(String fromUri, String filePath)
    {
        // Only getName() is kept, so the file must sit in getDirectory() for getFilePath to find
        // it.
        obtain(fromUri).fileName = new File(filePath).getName();
    }

    /** The live entry, or CacheItem.empty() for an uri that is not tracked. */
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // The fallback is never put into items, so writing to it changes nothing in this map.
        return (item != null) ? item : CacheItem.empty();
    }
}
