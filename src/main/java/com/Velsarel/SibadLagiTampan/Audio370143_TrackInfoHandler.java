/*
 * Builds Audio370143's track-info display from one lookup result: the wait dialog goes, fields are
 * reset and refilled from the item and the result, views update, the showing flag is set, progress
 * hides and SHOWING_TRACK_INFO opens.
 */
package com.Velsarel.SibadLagiTampan;

final class Audio370143_TrackInfoHandler implements TrackInfoCallback
{
    final Audio370143 owner;

    final AudioItem item;

    Audio370143_TrackInfoHandler(Audio370143 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes the wait dialog before showing the info dialog.
        owner.removeDialog(Audio370143.GETTING_TRACK_INFO);
        // Reset runs before any field is assigned, so it cannot wipe the values written below.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, never nulls, for artist, album and year.
        if (trackInfo != null)
        {
            // Fields are copied as they are, so a null field in a non-null trackInfo stays null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        // All trackInfo fields are assigned before the info dialog is shown.
        owner.showDialog(Audio370143.SHOWING_TRACK_INFO);
    }
}
