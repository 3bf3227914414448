/*
 * Runnable that ends a failed track-info lookup on Audio370145: it drops dialog 3 and tells the
 * user with a long toast. It holds no item, since nothing is displayed.
 */
package com.Velsarel.SibadLagiTampan;

import android.widget.Toast;

final class Audio370145_ShowNoInfoRunnable implements Runnable {
    final Audio370145 activity;

    Audio370145_ShowNoInfoRunnable(final Audio370145 pActivity) {
        activity = pActivity;
    }

    /**
     * Dialog 3 is removed first, then the failure is shown as a long toast.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
