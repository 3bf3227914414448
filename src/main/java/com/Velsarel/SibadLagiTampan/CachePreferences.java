/*
 * Checks, or creates, the cache folder to decide whether the cache and its download queue can be
 * used.
 */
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
    public static boolean isCacheEnabled()
    {
        File directory = new File(AudioCacheMap.getCacheDirectory());
        // mkdirs runs only when the folder is missing, so failing to create it turns the cache
        // off.
        return directory.isDirectory() || directory.mkdirs();
    }

    /** Queued downloads go on whenever the cache works. */
    public static boolean isQueueEnabled()
    {
        return isCacheEnabled();
    }
}
