/*
 * Points the inherited audio screen test at the Audio370143 screen and its playlist file name.
 */
package com.Velsarel.SibadLagiTampan;

public class Audio370143Test extends AudioScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio370143.class;
    }

    @Override
    String playlistFile()
    {
        return "Audio370143_playlist.json";
    }
}
