/*
 * Value object for one playlist track, passed between components as a Parcelable. Its type decides
 * whether it can be cached, whether it counts as remote and whether it is a live stream. Identity
 * between tracks is by url and title, with the shared EMPTY instance never matching anything,
 * itself included.
 */
package com.Velsarel.SibadLagiTampan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called, its tags and its type.
 */
public class AudioItem implements Parcelable
{
    /** What a track's url names; the names are the ones a screen's track types array holds. */
    public enum TrackType
    {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a server. */
        REMOTE,
        /** A live stream on a server. */
        LIVE_STREAM,
        /** A playlist file on a server, which expands into the tracks it lists. */
        PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared instance; isSameTrack compares against it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String url;
    public String title;
    public String description;
    /**
     * Tags start empty rather than null, as the constructor does not take them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A placeholder that is the same track as no other. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Whether a copy can be kept in the audio cache: a remote file, not a live stream. */
    public boolean isCacheable()
    {
        return trackType == TrackType.REMOTE;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /** Whether the url is on a server, and so can be shared. */
    public boolean isRemote()
    {
        // PLAYLIST and LIVE_STREAM count as remote too; only ASSET is local.
        return trackType != TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Both url and title must match, so one url under two titles is two tracks. EMPTY fails
        // even against itself, because of the reference checks.
        return (other != null) && (this != EMPTY) && (other != EMPTY) && url.equals(other.url)
                && title.equals(other.title);
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean isSameItem(AudioItem first, AudioItem second)
    {
        return (first == null) ? (second == null) : first.isSameTrack(second);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here must match the read order in CREATOR: url, title, description,
        // artist, album, year, then the type name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is stored by name, so TrackType.valueOf on the reading side throws if the name
        // is not a constant.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // trackType stays null until the last read sets it.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
