/*
 * Callback that shows a track-info lookup's result for one item on Audio370145: title and
 * description always come from the item, artist, album and year from the result when there is one.
 */
package com.Velsarel.SibadLagiTampan;

final class Audio370145_TrackInfoHandler implements TrackInfoCallback {
    final Audio370145 activity;
    final AudioItem item;

    Audio370145_TrackInfoHandler(final Audio370145 pActivity, final AudioItem pItem) {
        activity = pActivity;
        item = pItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null track info blanks artist, album and
     * year so values from an earlier track don't show. Shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo pTrackInfo) {
        activity.removeDialog(3);
        // Reset comes before the fields are written, so it cannot undo them.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (null != pTrackInfo) {
            // Fields are copied as they are; a null field inside a non-null result stays null.
            activity.trackInfoArtist = pTrackInfo.artist;
            activity.trackInfoAlbum = pTrackInfo.album;
            activity.trackInfoYear = pTrackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Progress hides only after the views are updated and the showing flag is set.
        activity.hideTrackInfoProgress();
        activity.showDialog(2);
    }
}
