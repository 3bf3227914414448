/*
 * Reads the player type from the private PodcastPreferences file, where it is stored by enum name.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        // Defaults to STREAM when nothing is stored. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
