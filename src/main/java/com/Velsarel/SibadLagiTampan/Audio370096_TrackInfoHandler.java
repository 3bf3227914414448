/*
 * Title and description always come from the item held at construction, and artist, album and year
 * from the TrackInfo. The Shoutcast field is always emptied, so a tag lookup never shows server
 * details.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * Fills the info fields and swaps the wait dialog for the info dialog once track info arrives. A
 * null trackInfo leaves artist, album and year blank.
 */
final class Audio370096_TrackInfoHandler implements TrackInfoCallback {

    final Audio370096 mActivity;
    final AudioItem audioItem;

    Audio370096_TrackInfoHandler(Audio370096 activity,
            AudioItem item) {
        mActivity = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The wait dialog is removed before the info dialog is shown.
        mActivity.removeDialog(Audio370096.DIALOG_GETTING_TRACK_INFO);
        // resetTrackInfo runs before any field is assigned, so every value set below survives it.
        mActivity.resetTrackInfo();
        mActivity.infoTitle = audioItem.title;
        if (trackInfo != null) {
            mActivity.infoArtist = trackInfo.artist;
            mActivity.infoAlbum = trackInfo.album;
            mActivity.infoYear = trackInfo.year;
        } else {
            mActivity.infoArtist = "";
            mActivity.infoAlbum = "";
            mActivity.infoYear = "";
        }
        mActivity.infoShoutcast = "";
        mActivity.infoDescription = audioItem.description;
        mActivity.updateTrackInfoViews();
        mActivity.showingTrackInfo = true;
        // hideTrackInfoProgress runs after the fields and views are filled and just before the
        // info dialog is shown.
        mActivity.hideTrackInfoProgress();
        mActivity.showDialog(Audio370096.DIALOG_SHOWING_TRACK_INFO);
    }
}
