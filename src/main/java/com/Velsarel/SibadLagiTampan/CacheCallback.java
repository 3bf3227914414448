package com.Velsarel.SibadLagiTampan;

/**
 * A screen's pending work with the audio cache.
 */
public interface CacheCallback
{
}
