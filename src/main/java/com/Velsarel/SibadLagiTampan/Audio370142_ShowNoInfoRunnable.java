/*
 * Holds its screen, so the work can be posted and run later. removeDialog drops the dialog, so it
 * is built anew on its next showing.
 */
package com.Velsarel.SibadLagiTampan;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast only.
 */
final class Audio370142_ShowNoInfoRunnable implements Runnable
{
  final Audio370142 activity;

  Audio370142_ShowNoInfoRunnable(Audio370142 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
