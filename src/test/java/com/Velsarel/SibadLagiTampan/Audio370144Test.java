/*
 * Points the inherited audio screen test at the Audio370144 screen and its playlist file name.
 */
package com.Velsarel.SibadLagiTampan;

public class Audio370144Test extends AudioScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio370144.class;
    }

    @Override
    String playlistFile()
    {
        return "Audio370144_playlist.json";
    }
}
