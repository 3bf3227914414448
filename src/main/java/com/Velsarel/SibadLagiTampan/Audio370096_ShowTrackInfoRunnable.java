/*
 * Writes straight into the screen's info fields, then asks it to refresh the views and show the
 * info dialog. The fields must be set before updateTrackInfoViews and showDialog run.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * Shows the info dialog with only title and description, leaving the other fields blank, after
 * stopping the pending request.
 */
final class Audio370096_ShowTrackInfoRunnable implements Runnable {

    final Audio370096 mActivity;
    final AudioItem audioItem;

    Audio370096_ShowTrackInfoRunnable(Audio370096 activity,
            AudioItem item) {
        mActivity = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        mActivity.removeDialog(Audio370096.DIALOG_GETTING_TRACK_INFO);
        mActivity.resetTrackInfo();
        mActivity.hideTrackInfoProgress();
        mActivity.infoTitle = audioItem.title;
        mActivity.infoArtist = "";
        mActivity.infoAlbum = "";
        mActivity.infoYear = "";
        mActivity.infoShoutcast = "";
        mActivity.infoDescription = audioItem.description;
        mActivity.updateTrackInfoViews();
        mActivity.showingTrackInfo = true;
        // showingTrackInfo is already true while showDialog prepares the info dialog.
        mActivity.showDialog(Audio370096.DIALOG_SHOWING_TRACK_INFO);
    }
}
