/*
 * Runnable bound to Audio370145 and one item; run copies the item's title and description into the
 * info display, blanks the rest and shows dialog 2.
 */
package com.Velsarel.SibadLagiTampan;

final class Audio370145_ShowTrackInfoRunnable implements Runnable {
    final Audio370145 activity;
    final AudioItem item;

    Audio370145_ShowTrackInfoRunnable(final Audio370145 pActivity, final AudioItem pItem) {
        activity = pActivity;
        item = pItem;
    }

    /**
     * Same display as the track-info callback but with no track info. Every field except title and
     * description is set to empty before dialog 2 is shown.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Progress is hidden right after the reset, before any field is assigned.
        activity.hideTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views update only once every field holds its new value.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
