/*
 * Implemented by users of RemoteMetadataTask, which calls it from onPostExecute.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * Told on the main thread of the tags a lookup read; null when it read none.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
