/*
 * Holds the screen it acts on, so run can be posted to a handler and reach that screen's dialogs
 * later. removeDialog drops the dialog, so it is built anew the next time it is shown.
 */
package com.Velsarel.SibadLagiTampan;

import android.widget.Toast;

/**
 * Dismisses the wait dialog and tells the user that track info could not be fetched.
 */
final class Audio370096_ShowNoInfoRunnable implements Runnable {

    final Audio370096 mActivity;

    Audio370096_ShowNoInfoRunnable(Audio370096 activity) {
        mActivity = activity;
    }

    @Override
    public final void run() {
        mActivity.removeDialog(Audio370096.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(mActivity, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
