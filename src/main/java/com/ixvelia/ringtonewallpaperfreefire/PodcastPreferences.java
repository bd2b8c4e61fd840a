/*
 * Holds static accessors for player settings in a class that cannot be instantiated; the one
 * setting returns a fixed value whatever context is passed.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.Context;

/**
 * Player settings read by the audio screens when they start.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The app has a single player type, so every screen plays through the stream player.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
