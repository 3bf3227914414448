/*
 * Holds a screen's tracks in order with a current index, moves through them by the repeat and
 * shuffle modes, and compares lists by id, by identity or by track order. PlaylistBuilder makes a
 * list from a screen's resource arrays on a worker thread, fetching a remote M3U file for each
 * PLAYLIST entry, and PlaylistLoader saves a list as JSON in the app's private files and reads it
 * back. Builder and loader each keep volatile flags so that another thread can watch their
 * progress and cancel them.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes and the player's state.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the player goes through the list: AUTOMATIC moves on when a track ends. */
    public enum LoadBehavior { AUTOMATIC }

    /** Why the list moves on: a user's step, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The same for every list of one screen, expanded or not. */
    public String id;
    public String name;
    /** The assets folder that the list's asset tracks are in. */
    public String folder = "";
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadBehavior loadBehavior = LoadBehavior.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in play order; shuffle reorders this list itself, so indexes change with it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index; setCurrentIndex turns anything out of range into -1.
     */
    private int currentIndex = -1;

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    /** The track at the index, or null. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the track at the index, or null. */
    public String getItemUrl(int index)
    {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 check keeps an index of -1 from matching when there is no current track.
        return (index != -1) && (index == currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        for(int i = 0; i < items.size(); i++)
        {
            // Compared with isSameTrack rather than identity, so an equal track from another list
            // is found; the first match wins.
            if(items.get(i).isSameTrack(item))
                { return i; }
        }
        return -1;
    }

    public int indexOfUrl(String url)
    {
        for(int i = 0; i < items.size(); i++)
        {
            // Exact, case-sensitive match on the url; the first match wins.
            if(items.get(i).url.equals(url))
                { return i; }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end the list starts again unless repeat is off, reshuffled
     * when shuffling; a track that ends under ONE_TRACK is played again.
     * Returns whether there is a track to play.
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        if(items.isEmpty())
            { return false; }
        // A track that ended under ONE_TRACK keeps its index so it is played again; a MANUAL step
        // still moves on.
        if( (reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) &&
            (currentIndex != -1) )
            { return true; }
        // With no current track, -1 + 1 makes the first step land on index 0.
        if(currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        // At the last track with repeat off, the index stays on that track and false is returned.
        if(repeatMode == RepeatMode.OFF)
            { return false; }
        // Clearing the index first makes shuffle see no current track, so the whole list is
        // reordered instead of the finished track being put first.
        currentIndex = -1;
        if(shuffleMode == ShuffleMode.SHUFFLE)
            { shuffle(); }
        // E.g. three tracks at index 2 under ALL_TRACKS: the index becomes 0 of the list,
        // reshuffled or not.
        currentIndex = 0;
        return true;
    }

    /** Moves to the previous track; before the first, to the last unless repeat is off. */
    public boolean moveToPrevious()
    {
        // With no current track there is nothing to step back from.
        if(currentIndex == -1)
            { return false; }
        if(currentIndex > 0)
            { currentIndex--; }
        else if(repeatMode != RepeatMode.OFF)
            { currentIndex = items.size() - 1; }
        // True even at the first track with repeat off, where the index stays at 0.
        return true;
    }

    /** Puts the tracks in a random order, the current track first. */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        if(current != null)
            { items.remove(currentIndex); }
        Collections.shuffle(items);
        if(current != null)
        {
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** Readies the comparisons below; they need nothing set up, so it does nothing. */
    public static void prepare()
    {
    }

    /** Whether the other list is this screen's list, whatever its tracks: same id. Null-safe. */
    public boolean isSamePlaylist(Playlist other)
    {
        // A list with no id never matches, not even itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Whether the other is this very object. */
    public boolean isSameInstance(Object other)
    {
        return this == other;
    }

    /** Whether the other list has the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        // Different sizes end early; then each position is compared with isSameTrack.
        if( (other == null) || (other.size() != size()) )
            { return false; }
        for(int i = 0; i < items.size(); i++)
        {
            if(!items.get(i).isSameTrack(other.items.get(i)))
                { return false; }
        }
        return true;
    }

    /** Whether a screen's track arrays hold an entry that must be expanded in the background. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only positions present in both arrays are checked, and a type string matches when it
        // equals the enum constant's name, "PLAYLIST".
        for(int i = 0; i < Math.min(types.length, files.length); i++)
        {
            if(AudioItem.TrackType.PLAYLIST.name().equals(types[i]))
                { return true; }
        }
        return false;
    }

    /**
     * Writes the list's fields and each track with its type by enum name; loadBehavior and
     * playbackState are left out, so a list read back has their defaults.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONArray tracks = new JSONArray();
        for(AudioItem item : items)
        {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year)
                    .put("type", item.trackType.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("description", description).put("author", author).put("imageUrl", imageUrl)
                .put("link", link).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex)
                .put("tracks", tracks);
    }

    /**
     * Reverses toJson: text fields are optional, but the repeat and shuffle modes, the tracks
     * array and currentIndex are required, and an unknown enum name throws
     * IllegalArgumentException, which readFile catches.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", "");
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for(int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), track.getString("title"),
                    track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
            // Artist, album and year are optional and default to empty strings rather than null.
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            playlist.items.add(item);
        }
        // Goes through setCurrentIndex, so a saved index beyond the tracks read becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a screen's list from its four parallel arrays of files, titles, descriptions and
     * types, expanding each PLAYLIST entry into the tracks its remote playlist file lists. The
     * build can be cancelled from another thread.
     */
    public static class PlaylistBuilder
    {
        public String id;
        public String name;
        /** "folder/name": the folder is the list's assets folder. */
        public String playlistPath;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        /** The screen's class name; the list's id when none is given. */
        public String ownerClassName;
        public LoadBehavior loadBehavior = LoadBehavior.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Empty until addTracks, in which case build makes an empty list.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile because build runs on a worker thread while other threads poll these flags and
         * cancel.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The list, or null when it was cancelled or an entry could not be expanded. */
        public Playlist build()
        {
            running = true;
            try
            {
                Playlist playlist = new Playlist();
                // The id comes from the explicit id, else the owner class name, else the playlist
                // path, so with no id every list a screen builds gets that screen's class name.
                playlist.id = (id != null) ? id : ((ownerClassName != null) ? ownerClassName : playlistPath);
                playlist.name = name;
                // With no folder given, the part of playlistPath before the first slash is used,
                // e.g. "music/list" gives "music"; with no slash the folder is empty.
                playlist.folder = (folder != null) ? folder : ((playlistPath != null) && playlistPath.contains("/") ?
                        playlistPath.substring(0, playlistPath.indexOf('/')) : "");
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.loadBehavior = loadBehavior;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for(int i = 0; i < files.length; i++)
                {
                    // Cancel is checked between entries; an expansion already running stops at its
                    // next line.
                    if(cancelled)
                        { return null; }
                    // The four arrays are read in parallel by index, so titles, descriptions and
                    // types must be at least as long as files; an unknown type name throws
                    // IllegalArgumentException out of build after the finally marks it done.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if(type == AudioItem.TrackType.PLAYLIST)
                        { playlist.items.addAll(expand(files[i], descriptions[i])); }
                    else
                        { playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type)); }
                }
                // Checked again because a cancel during the last expansion only ends that file's
                // reading early and hands back the tracks read so far.
                if(cancelled)
                    { return null; }
                // Shuffled while no track is current, so the whole list is reordered.
                if(shuffleMode == ShuffleMode.SHUFFLE)
                    { playlist.shuffle(); }
                return playlist;
            }
            catch(IOException e)
            {
                // One failed expansion discards the whole list.
                e.printStackTrace();
                return null;
            }
            finally
            {
                // done is set on every exit, including cancel and error, so isPending stays false
                // after one build.
                running = false;
                done = true;
            }
        }

        /** Reads an M3U playlist file: each line not starting with # is a track, #EXTINF its title. */
        private List<AudioItem> expand(String url, String description) throws IOException
        {
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    { throw new IOException("HTTP " + connection.getResponseCode() + " for " + url); }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                // Cancelling stops reading at the next line and keeps the tracks found so far.
                for(String line = reader.readLine(); (line != null) && !cancelled; line = reader.readLine())
                {
                    line = line.trim();
                    // The title is the text after the first comma, e.g. "#EXTINF:123,Artist -
                    // Song" gives "Artist - Song", and it applies only to the next track line.
                    if(line.startsWith("#EXTINF:") && line.contains(","))
                        { title = line.substring(line.indexOf(',') + 1).trim(); }
                    else if( (line.length() > 0) && !line.startsWith("#") )
                    {
                        // Relative entries resolve against the playlist file's url, so "song.mp3"
                        // is taken from beside the playlist file, while absolute urls are kept as
                        // they are.
                        String trackUrl = new URL(new URL(url), line).toString();
                        // Without an #EXTINF title the last path segment is used, e.g.
                        // ".../a/song.mp3" gives "song.mp3".
                        tracks.add(new AudioItem(trackUrl, (title != null) ? title :
                                trackUrl.substring(trackUrl.lastIndexOf('/') + 1), description,
                                AudioItem.TrackType.REMOTE));
                        // Reset so that one #EXTINF line never names two tracks.
                        title = null;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            return tracks;
        }

        public boolean isPending()
        {
            // Pending means build has not started yet; once it ends, done stays true.
            return !running && !done;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public void cancel()
        {
            // Only sets the flag; build and expand notice it between entries and between lines.
            cancelled = true;
        }
    }

    /**
     * Saves a list to, and reads it from, a JSON file in the app's files, with the time it was
     * saved. Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED while a read runs; readFile checks it
         * between buffers.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void readFile(Context context, String fileName) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                // openFileInput opens a file by plain name in the app's private files folder.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    for(int n = in.read(buffer); n != -1; n = in.read(buffer))
                    {
                        // A cancel returns without parsing, leaving state CANCELLED and any
                        // earlier playlist in place.
                        if(state == LoaderState.CANCELLED)
                            { return; }
                        bytes.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // savedAt is required; a file without it fails the read.
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json.getJSONObject("playlist"));
                // DONE only if no cancel came in the meantime, so a late cancel is not
                // overwritten.
                if(state == LoaderState.RUNNING)
                    { state = LoaderState.DONE; }
            }
            catch(JSONException | IOException | IllegalArgumentException e)
            {
                state = LoaderState.FAILED;
                // JSON and enum-name errors are wrapped so that callers only handle IOException;
                // state is FAILED either way.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /** The list the last read found, or the one given to save. */
        public Playlist createPlaylist(Context context)
        {
            // Null when the loader was made without a list and no read has succeeded.
            return playlist;
        }

        public void writeFile(Context context, String fileName) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                // The list is wrapped with its save time, which readFile gives back as timestamp.
                byte[] bytes = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(bytes);
                }
                finally
                {
                    out.close();
                }
                state = LoaderState.DONE;
            }
            catch(JSONException | IOException e)
            {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}
