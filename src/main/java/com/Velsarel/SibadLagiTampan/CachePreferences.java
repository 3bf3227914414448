package com.Velsarel.SibadLagiTampan;

import java.io.File;

/**
 * Whether the audio cache can be used.
 */
public final class CachePreferences
{
    private CachePreferences()
    {
    }

    /** The cache works while its folder is there or can be made. */
    public static boolean isEnabled()
    {
        File directory = new File(AudioCacheMap.getCacheDirectory());
        return directory.isDirectory() || directory.mkdirs();
    }
}
