/*
 * Points the inherited audio screen test at the Audio370145 screen and its playlist file name.
 */
package com.Velsarel.SibadLagiTampan;

public class Audio370145Test extends AudioScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio370145.class;
    }

    @Override
    String playlistFile()
    {
        return "Audio370145_playlist.json";
    }
}
