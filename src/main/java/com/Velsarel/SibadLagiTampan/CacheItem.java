/*
 * Holds one entry of the cache index: url and file name are fixed when the entry is made, while
 * path, availability, status and playback progress are set later as the copy is downloaded and
 * played.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * One track in the audio cache index: where its copy is, whether the copy is there, and what is
 * happening to it.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Shared by every call to empty(), so this one object stands for every unknown track.
     */
    private static final CacheItem EMPTY = new CacheItem("", "");

    public final String url;
    /** The copy's name in the cache folder. */
    public final String fileName;
    /** Where the copy is. */
    public String path;
    /** Whether the copy is complete and in place. */
    public boolean available;
    public CacheStatus status = CacheStatus.NONE;
    /** Where playback of the track got to, kept so that it can go on from there. */
    public int progress;

    public CacheItem(String url, String fileName)
    {
        this.url = url;
        this.fileName = fileName;
    }

    /** The item of a track the cache does not know. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
