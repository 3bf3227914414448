/*
 * parse turns a status page into an instance with public counters. empty() returns one shared
 * instance for callers that have no status.
 */
package com.Velsarel.SibadLagiTampan;

/**
 * A live stream's status, as its SHOUTcast-style server's status page tells it: one line of
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, separated by commas.
 */
public class ShoutcastInfo
{
    /**
     * Its counters are 0 and its title is empty; every caller of empty() gets this same object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Not 0 while the stream is on the air. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The one result that stands for no status. */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /** Reads a status page; null when it does not hold a status line. */
    static ShoutcastInfo parse(String page)
    {
        // Markup is removed by dropping everything between angle brackets, which leaves the status
        // line.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,Song, Part 2" gives the
        // title "Song, Part 2". Six fields or fewer give null.
        String[] fields = line.split(",", 7);
        if(fields.length < 7)
            { return null; }
        try
        {
            ShoutcastInfo info = new ShoutcastInfo();
            // Fields are read in page order, not declaration order; the stream status is the
            // second field.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch(NumberFormatException e)
        {
            // Any counter that is not a plain integer rejects the whole page.
            return null;
        }
    }
}
