package com.ixvelia.ringtonewallpaperfreefire;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            AssetFileDescriptor afd = files[0];
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e)
        {
            // The file is not a media file the retriever can read.
            e.printStackTrace();
            return StreamInfo.empty();
        }
        return readTags(retriever);
    }
}
