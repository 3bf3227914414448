package com.Velsarel.SibadLagiTampan;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast only.
 */
final class Audio370140$19 implements Runnable
{
  final Audio370140 activity;

  Audio370140$19(Audio370140 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
