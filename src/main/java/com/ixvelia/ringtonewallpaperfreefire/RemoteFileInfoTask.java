/*
 * Reads a remote file's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the first URL and hands it to readTags from MetadataTask. The retriever is always released. A
 * source that cannot be opened yields the shared StreamInfo.empty() rather than null.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a remote file from its URL.
 */
public class RemoteFileInfoTask extends MetadataTask<String>
{
    public RemoteFileInfoTask(Callback callback)
    {
        super(callback);
    }

    public RemoteFileInfoTask(TaskListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only urls[0] is used, and the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e)
        {
            // The URL cannot be reached or is not a media file.
            e.printStackTrace();
            return StreamInfo.empty();
        } finally
        {
            release(retriever);
        }
    }
}
