/*
 * Plain holder of stream or file metadata, filled in field by field by the tasks; counts start at
 * 0 and the title at "". empty() returns the same object on every call.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * Metadata of an item: a live stream's server counts and song title, or a file's title and
 * bitrate. The shared empty() instance stands for "no metadata".
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String streamTitle = "";

    public static StreamInfo empty()
    {
        return EMPTY;
    }

    public String getStreamTitle()
    {
        return streamTitle;
    }
}
