/*
 * Runs TrackInfo.read off the main thread, with a source that points the retriever at the first
 * url given. It then hands the result, which may be null, to the callback in onPostExecute.
 */
package com.Velsarel.SibadLagiTampan;

import android.media.MediaMetadataRetriever;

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
    protected TrackInfo doInBackground(final String... urls)
    {
        return TrackInfo.read(new TrackInfo.Source()
        {
            @Override
            public void setOn(MediaMetadataRetriever retriever)
            {
                // This overload takes a network url with request headers. No headers are added,
                // and only the first url is read.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }
}
