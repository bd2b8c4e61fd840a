/*
 * Single-method callback through which a track's tags are handed back.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * Receives a track's tags; null when there are none.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo t);
}
