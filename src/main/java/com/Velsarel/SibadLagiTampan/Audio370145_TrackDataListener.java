/*
 * Listener that ties a live metadata fetch to one item of Audio370145: received ShoutcastInfo goes
 * to showTrackInfo with that item, and an error may store its first argument in lastHtml.
 */
package com.Velsarel.SibadLagiTampan;

final class Audio370145_TrackDataListener implements LiveMetadataTask.DataListener {
    final Audio370145 activity;
    final AudioItem item;

    Audio370145_TrackDataListener(final Audio370145 pActivity, final AudioItem pItem) {
        activity = pActivity;
        item = pItem;
    }

    @Override
    public final void onDataReceived(final ShoutcastInfo msg) {
        activity.showTrackInfo(item, msg);
    }

    /**
     * Only ERROR_REQUEST_FAILED and ERROR_BAD_PAGE record the URL in lastHtml. All other codes are
     * ignored.
     */
    @Override
    public final void onDataError(final String pUrl, final int pStatus) {
        // Both kept codes share one branch by falling through; a code added as another case would
        // keep its text too.
        switch (pStatus) {
            case LiveMetadataTask.ERROR_REQUEST_FAILED:
            case LiveMetadataTask.ERROR_BAD_PAGE:
                activity.lastHtml = pUrl;
                break;

            default:
                break;
        }
    }
}
