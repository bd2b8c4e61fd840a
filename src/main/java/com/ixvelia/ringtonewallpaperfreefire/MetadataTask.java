/*
 * Base for background tasks that produce a StreamInfo; the background work is left to subclasses.
 * Each task is made with either a Callback or a TaskListener, never both, and onPostExecute
 * reports to whichever one is set. The static helpers read the title and bitrate from a
 * MediaMetadataRetriever and release it.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches an item's metadata off the main thread. The result goes, on the main thread, to the
 * Callback or the TaskListener the task was made with.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo>
{
    public interface Callback
    {
        void onMetadataReady(StreamInfo result);
    }

    public interface TaskListener
    {
        void onResult(Object result, boolean complete);
    }

    public interface Listener
    {
        void onMetadata(StreamInfo info);

        void onError(String reason, int retCode);
    }

    private final Callback callback;
    private final TaskListener listener;

    MetadataTask(Callback callback)
    {
        this.callback = callback;
        this.listener = null;
    }

    MetadataTask(TaskListener listener)
    {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * A null result means nothing could be read: a Callback gets StreamInfo.empty(), a
     * TaskListener gets null.
     */
    @Override
    protected void onPostExecute(StreamInfo result)
    {
        if (callback != null)
        {
            callback.onMetadataReady((result != null) ? result : StreamInfo.empty());
        }
        if (listener != null)
        {
            // complete is passed as true because this is the task's final result.
            listener.onResult(result, true);
        }
    }

    /**
     * Reads the title and bitrate tags of the retriever's data source. With neither tag the result
     * is StreamInfo.empty(). The bitrate is given in kbps, as on a stream server's page.
     */
    static StreamInfo readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Only when both tags are missing is the result empty; one tag is enough for a filled
        // result.
        if ((title == null) && (bitrate == null))
        {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        // A file that could be read counts as online.
        info.status = 1;
        // A missing title becomes an empty string, so streamTitle is never null in a filled
        // result.
        info.streamTitle = (title != null) ? title : "";
        if (bitrate != null)
        {
            // The tag is in bits per second, so "128000" becomes 128; a missing tag leaves bitrate
            // unset.
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            // A failure to release is printed and swallowed, so callers need no try block.
            retriever.release();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
