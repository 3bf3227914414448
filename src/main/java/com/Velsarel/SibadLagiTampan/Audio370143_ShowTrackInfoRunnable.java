/*
 * Runnable that shows the info dialog for an item with no looked-up track info: title and
 * description come from the item, the other fields are blanked, and progress is hidden before the
 * views update.
 */
package com.Velsarel.SibadLagiTampan;

final class Audio370143_ShowTrackInfoRunnable
    implements Runnable
{

    final Audio370143 owner;

    final AudioItem item;

    Audio370143_ShowTrackInfoRunnable(Audio370143 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio370143.GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio370143.SHOWING_TRACK_INFO);
    }
}
