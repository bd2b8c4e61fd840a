/*
 * A MetadataTask whose background work points a MediaMetadataRetriever at one asset's byte range
 * and hands the retriever to readTags. A file the retriever cannot read yields StreamInfo.empty()
 * instead of an exception, and the retriever and the descriptor are released on every path.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of a bundled file.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetInfoTask(Callback callback)
    {
        super(callback);
    }

    public AssetInfoTask(TaskListener listener)
    {
        super(listener);
    }

    /**
     * The task owns the descriptor it is given and closes it.
     */
    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is used, and at least one must be passed.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length matter because an asset descriptor points into the packaged
            // app file, where the asset is one byte range among others.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e)
        {
            // The file is not a media file the retriever can read.
            e.printStackTrace();
            return StreamInfo.empty();
        } finally
        {
            // Runs on every path, after the return value has been computed.
            release(retriever);
            try
            {
                afd.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
