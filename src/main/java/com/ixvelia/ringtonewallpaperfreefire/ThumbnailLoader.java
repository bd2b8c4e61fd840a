/*
 * Keeps decoded asset images in an LRU cache sized to an eighth of the heap, shared through one
 * instance per application context. loadThumbnail answers a hit at once. On a miss it decodes on
 * AsyncTask's thread pool, caches a successful result and posts it, or null, to the callback on
 * the main thread.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads thumbnails from the app's assets off the main thread and keeps them in memory.
 */
public class ThumbnailLoader
{
    private static ThumbnailLoader instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, BitmapDrawable> cache;

    private ThumbnailLoader(Context context)
    {
        this.context = context;
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, BitmapDrawable value)
            {
                // Kilobytes, the same unit as cacheSize; a 100x100 ARGB_8888 bitmap counts 40000 /
                // 1024 = 39.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /** One loader per application. */
    public static synchronized ThumbnailLoader getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the loader and drops its cache.
        if (instance == null || instance.context != appContext)
        {
            instance = new ThumbnailLoader(appContext);
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail of assetPath, or null after starting to load it; the callback
     * then gets it on the main thread.
     */
    public BitmapDrawable loadThumbnail(final String assetPath, final ImageLoadCallback callback)
    {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null)
        {
            return cached;
        }
        // Nothing tracks loads in flight, so two misses for the same path each decode it and the
        // later put wins.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final BitmapDrawable drawable = decode(assetPath);
                // Failures are not cached, so the next call for the same path tries again.
                if (drawable != null)
                {
                    cache.put(assetPath, drawable);
                }
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onImageLoaded(drawable);
                    }
                });
            }
        });
        return null;
    }

    /** Reads an asset image, or null when it cannot be read; also used for the full-size photo. */
    BitmapDrawable decode(String assetPath)
    {
        InputStream in = null;
        try
        {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it cannot decode; that null is passed on, not
            // wrapped.
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // in stays null when open fails, so only an opened stream is closed.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
