/*
 * Runnable bound to one activity and item that fills the track-info fields from the item alone,
 * then refreshes the views, flags the info as showing and opens dialog 2.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * Same result as a null TrackInfo in the TrackInfoCallback, except the progress is hidden before
 * the fields are set rather than after.
 */
final class Audio370142_ShowTrackInfoRunnable implements Runnable
{
  final Audio370142 activity;
  final AudioItem item;

  Audio370142_ShowTrackInfoRunnable(Audio370142 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.hideTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Views refresh only once every field holds its new value, so none shows text from an earlier
    // track.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
