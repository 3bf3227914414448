package com.Velsarel.SibadLagiTampan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on a server through its url.
 */
public class RemoteMetadataTask extends BackgroundTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        }
        catch(RuntimeException e)
        {
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch(IOException | RuntimeException e)
        {
            // Released or not, it is no longer used.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }
}
