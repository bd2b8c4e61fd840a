/*
 * Holds build-time switches as static methods; the wallpaper switch returns a constant false, so
 * the option is offered.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * Switches fixed when the app is built.
 */
public final class FeatureFlags
{
    private FeatureFlags()
    {
    }

    /** The gallery offers "set as wallpaper" unless this is true. */
    public static boolean isWallpaperDisabled()
    {
        return false;
    }
}
