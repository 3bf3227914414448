/*
 * Runnable for a failed lookup: it closes the GETTING_TRACK_INFO dialog and shows a long toast
 * saying track info could not be got.
 */
package com.Velsarel.SibadLagiTampan;

import android.widget.Toast;

final class Audio370143_ShowNoInfoRunnable
    implements Runnable
{
    final Audio370143 owner;

    Audio370143_ShowNoInfoRunnable(Audio370143 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio370143.GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
