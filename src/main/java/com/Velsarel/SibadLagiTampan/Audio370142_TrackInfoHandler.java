/*
 * Callback that turns a track-info lookup for one item into the activity's info display: old
 * fields are reset and refilled from the item and the lookup, the views refresh, progress hides
 * and dialog 2 opens.
 */
package com.Velsarel.SibadLagiTampan;

final class Audio370142_TrackInfoHandler implements TrackInfoCallback
{
  final Audio370142 activity;
  final AudioItem item;

  Audio370142_TrackInfoHandler(Audio370142 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Title and description always come from the item. A null trackInfo blanks artist, album and
   * year. removeDialog(3) comes first, so a later showDialog(3) builds that dialog anew.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A non-null trackInfo is copied as is, so a null field inside it passes through unchanged.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast text is blanked on both paths, as nothing here supplies it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.hideTrackInfoProgress();
    this.activity.showDialog(2);
  }
}
