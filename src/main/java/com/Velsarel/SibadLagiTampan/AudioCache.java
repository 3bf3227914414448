package com.Velsarel.SibadLagiTampan;

/**
 * The audio cache as its clients see it; AudioCacheService is the one cache.
 */
public interface AudioCache
{
}
