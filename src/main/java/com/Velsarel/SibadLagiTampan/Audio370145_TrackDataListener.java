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
     * Only status codes -1 and -3 record the URL in lastHtml. All other codes are ignored.
     */
    @Override
    public final void onDataError(final String pUrl, final int pStatus) {
        switch (pStatus) {
            case -1:
            case -3:
                activity.lastHtml = pUrl;
                break;

            default:
                break;
        }
    }
}
