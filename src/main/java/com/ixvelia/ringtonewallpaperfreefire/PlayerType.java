/*
 * Enumerates the ways tracks can be played, with a single constant.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * How the audio screens play their tracks. Only streaming through AudioService exists.
 */
public enum PlayerType
{
    STREAM
}
