/*
 * Delivers a loaded thumbnail to its ImageView only while the view's tag still equals the
 * requested path.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a thumbnail that ThumbnailLoader loaded into the view that asked for it, unless the view has
 * since been bound to another path (its tag names the path it waits for).
 */
public class ImageLoadCallback
{
    private final ImageView imageView;
    private final String path;

    public ImageLoadCallback(ImageView imageView, String path)
    {
        this.imageView = imageView;
        this.path = path;
    }

    /** Called on the main thread; drawable is null when the image could not be read. */
    public void onImageLoaded(BitmapDrawable drawable)
    {
        if (drawable != null && path.equals(imageView.getTag()))
        {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as served; a null drawable leaves both the image and
            // the tag untouched.
            imageView.setTag(null);
        }
    }
}
