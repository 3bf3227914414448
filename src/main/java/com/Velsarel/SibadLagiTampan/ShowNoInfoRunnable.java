package com.Velsarel.SibadLagiTampan;

// Reports that the track info could not be retrieved.
final class ShowNoInfoRunnable implements Runnable {
    final Audio370144 audio;

    ShowNoInfoRunnable(Audio370144 audio) {
        this.audio = audio;
    }

    // Executed if the track info could not be retrieved.
    @Override
    public void run() {
        // Only dialog 3 is removed; no track info dialog is shown on this path.
        audio.removeDialog(3);
        // The activity is passed as the Context the Toast needs.
        android.widget.Toast toast = android.widget.Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG);
        toast.show(); // Display the text for a long duration.
    } // run
}
