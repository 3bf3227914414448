/*
 * Points the inherited audio screen test at the Audio370142 screen and its playlist file name.
 */
package com.Velsarel.SibadLagiTampan;

public class Audio370142Test extends AudioScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio370142.class;
    }

    @Override
    String playlistFile()
    {
        return "Audio370142_playlist.json";
    }
}
