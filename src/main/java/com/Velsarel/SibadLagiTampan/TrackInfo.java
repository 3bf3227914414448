/*
 * read takes a Source, so one lookup serves any retriever data source: the source sets it, the
 * tags are read, and the retriever is then released. Missing tags become empty strings, and an
 * empty year falls back to the date tag.
 */
package com.Velsarel.SibadLagiTampan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags.
 */
public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";

    /** Points a retriever at a track. */
    interface Source
    {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** The track's tags, or null when none could be read. */
    static TrackInfo read(Source source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A source that fails with a runtime exception, such as an unreadable url, yields null
            // instead of an exception.
            source.setOn(retriever);
            return read(retriever);
        }
        catch(RuntimeException e)
        {
            return null;
        }
        finally
        {
            // release can throw IOException on newer platform levels, where the retriever is
            // closeable, so both kinds are caught.
            try
            {
                retriever.release();
            }
            catch(IOException | RuntimeException e)
            {
                // Released or not, it is no longer used.
            }
        }
    }

    /** The tags the retriever found, or null when it found none. */
    private static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if(info.year.isEmpty())
            { info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE); }
        // Null only when artist, album and year are all empty, so a track with just a year still
        // gets an info.
        return (info.artist + info.album + info.year).isEmpty() ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
