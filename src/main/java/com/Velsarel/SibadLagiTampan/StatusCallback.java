/*
 * Called with a track's cache key and its new status.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * Told of each change of a cached track's status.
 */
public interface StatusCallback
{
    void onStatusChange(String key, CacheItem.CacheStatus status);
}
