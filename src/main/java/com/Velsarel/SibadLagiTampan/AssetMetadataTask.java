/*
 * doInBackground reads tags from the first descriptor's byte range through TrackInfo.read, then
 * closes that descriptor. onPostExecute passes the result to the callback given at construction.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors)
    {
        TrackInfo trackInfo = TrackInfo.read(new TrackInfo.Source()
        {
            @Override
            public void setOn(MediaMetadataRetriever retriever)
            {
                // Offset and length limit reading to this asset's span, since an asset descriptor
                // can point into a larger file such as the app package.
                retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                        descriptors[0].getLength());
            }
        });
        try
        {
            // Only the first descriptor is used, and it is closed once read returns. A failed
            // close is ignored, and the tags already read are still returned.
            descriptors[0].close();
        }
        catch(IOException e)
        {
            // Nothing is left to do with it.
        }
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }
}
