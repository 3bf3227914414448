package com.Velsarel.SibadLagiTampan;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags.
 */
public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The tags the retriever found, or null when it found none. */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if(info.year.isEmpty())
            { info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE); }
        return (info.artist + info.album + info.year).isEmpty() ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
