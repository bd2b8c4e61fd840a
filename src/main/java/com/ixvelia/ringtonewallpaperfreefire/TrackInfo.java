/*
 * Plain holder whose three tag strings stay null until set.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * Tags of a track shown in the track info dialog.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
