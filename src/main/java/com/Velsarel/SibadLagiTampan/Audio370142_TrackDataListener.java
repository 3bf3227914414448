/*
 * Listener that ties a live metadata fetch to the item it was started for, so a result reaches
 * showTrackInfo with that item and not whatever is current.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * Passes fetched data to the activity; keeps the HTML only for ERROR_BAD_PAGE and
 * ERROR_REQUEST_FAILED.
 */
final class Audio370142_TrackDataListener implements LiveMetadataTask.DataListener
{
  final Audio370142 activity;
  final AudioItem item;

  Audio370142_TrackDataListener(Audio370142 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDataReceived(ShoutcastInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDataError(String html, int code)
  {
    // Any other code leaves lastHtml as it was, so an older response stays.
    if ((code != LiveMetadataTask.ERROR_BAD_PAGE) && (code != LiveMetadataTask.ERROR_REQUEST_FAILED))
      return;
    this.activity.lastHtml = html;
  }
}
