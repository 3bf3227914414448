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
        // Removes dialog 3 before showing dialog 2.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, never nulls, for artist, album and year.
        if (trackInfo != null)
        {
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        // All trackInfo fields are assigned before showDialog(2) runs.
        owner.showDialog(2);
    }
}
