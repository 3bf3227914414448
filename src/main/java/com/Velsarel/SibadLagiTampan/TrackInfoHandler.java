package com.Velsarel.SibadLagiTampan;

// Shows the track info once it has been retrieved.
final class TrackInfoHandler implements TrackInfoCallback {
    final Audio370144 audio;
    final AudioItem item;

    TrackInfoHandler(Audio370144 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 first; dialog 2 is shown only at the end, after every track info field
        // has been assigned.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Set the retrieved track info.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } // if track info has been read
        else {
            // Reset the track info set in the previous call.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } // if no track info has been read
        // Cleared on both paths, so no value from an earlier track remains.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set only after updateTrackInfoViews has run with the new values.
        audio.showingTrackInfo = true;
        audio.hideTrackInfoProgress();
        audio.showDialog(2);
    } // onTrackInfo
}
