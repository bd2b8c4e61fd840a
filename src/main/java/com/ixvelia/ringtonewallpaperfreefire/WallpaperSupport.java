/*
 * Gives fixed answers to the gallery's wallpaper questions: both checks return false, and
 * showFallback opens the system wallpaper picker with ACTION_SET_WALLPAPER.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.content.Intent;

/**
 * How the gallery sets a wallpaper. The app prefers no chooser on old platforms and has no fallback
 * screen of its own, so where no app takes the photo the gallery sets it through WallpaperManager.
 */
public final class WallpaperSupport
{
    private WallpaperSupport()
    {
    }

    /** Whether the ACTION_ATTACH_DATA chooser is used even before Gingerbread. */
    public static boolean isChooserPreferred()
    {
        // Constant, so the answer is the same on every platform.
        return false;
    }

    /** Whether showFallback is used when no app takes ACTION_ATTACH_DATA. */
    public static boolean isFallbackAvailable()
    {
        // Constant false, so showFallback is never chosen through this check.
        return false;
    }

    /** Opens the system's wallpaper picker. */
    public static void showFallback(Activity activity)
    {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
