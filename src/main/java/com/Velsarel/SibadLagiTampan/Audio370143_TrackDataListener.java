/*
 * Routes the outcome of a live metadata fetch back to Audio370143: data goes to showTrackInfo with
 * the bound item, and a failure can only store the response text.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * Binds one item to its owner so callbacks apply to the item that was requested.
 */
final class Audio370143_TrackDataListener implements LiveMetadataTask.DataListener
{
    final Audio370143 owner;

    final AudioItem item;

    Audio370143_TrackDataListener(Audio370143 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onDataReceived(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onDataError(String html, int errorCode)
    {
        // Only these error codes keep the received response
        if ((errorCode != LiveMetadataTask.ERROR_BAD_PAGE) && (errorCode != LiveMetadataTask.ERROR_REQUEST_FAILED))
            return;
        // lastHtml is overwritten, not appended, so the latest kept response wins.
        owner.lastHtml = html;
    }
}
