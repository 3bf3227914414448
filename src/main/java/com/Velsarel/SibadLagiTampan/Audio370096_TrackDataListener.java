/*
 * Links one LiveMetadataTask to the Audio370096 screen for one item. Data received goes to
 * showStreamMetadata with that item, and errors only record the text they carry.
 */
package com.Velsarel.SibadLagiTampan;

/** 
 * Handles the callback when trying to retrieve
 * track info.
 *
 */
final class Audio370096_TrackDataListener implements LiveMetadataTask.DataListener {

    final Audio370096 mActivity;
    final AudioItem audioItem;

    Audio370096_TrackDataListener(Audio370096 activity,
            AudioItem item) {
        mActivity = activity;
        audioItem = item;
    }

    @Override
    public final void onDataReceived(ShoutcastInfo dataResult) {
        mActivity.showStreamMetadata(audioItem, dataResult);
    }

    @Override
    public final void onDataError(String metaData, int dataCode) {
        // Only ERROR_BAD_PAGE and ERROR_REQUEST_FAILED store metaData in lastHtml. Any other code
        // leaves it as it was.
        switch (dataCode) {
            case LiveMetadataTask.ERROR_BAD_PAGE: 
            case LiveMetadataTask.ERROR_REQUEST_FAILED:
                mActivity.lastHtml = metaData;
                break;
        }
    }
}
