/*
 * Runs every AudioScreenTest check against the Audio370096 screen, with Audio370096_playlist.json
 * as its playlist file.
 */
package com.Velsarel.SibadLagiTampan;

public class Audio370096Test extends AudioScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio370096.class;
    }

    @Override
    String playlistFile()
    {
        return "Audio370096_playlist.json";
    }
}
