package com.Velsarel.SibadLagiTampan;

// Shows the track info of an item without retrieved details.
final class ShowTrackInfoRunnable implements Runnable {
    final Audio370144 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio370144 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Executed if the track info has not been retrieved.
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here the dialog is prepared before the fields are assigned, unlike TrackInfoHandler,
        // which prepares it after updateTrackInfoViews.
        audio.hideTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        // Reset the track info set in the previous call.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Same dialog ID as TrackInfoHandler uses.
        audio.showDialog(2);
    } // run
}
