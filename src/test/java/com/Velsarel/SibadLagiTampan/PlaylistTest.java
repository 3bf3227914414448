/*
 * Tests Playlist on its own: building it from parallel arrays, expanding PLAYLIST entries fetched
 * over HTTP from a local server, cancelling a build, saving to and loading from JSON in app file
 * storage, and how the current index moves under each repeat and shuffle mode. build and
 * startPlaylistServer are package-level so PlaylistManagerTest can reuse them. The movement tests
 * pin down moveToNext, moveToPrevious and setCurrentIndex with worked positions on a three- or
 * eight-track list.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** Serves one M3U file listing two tracks, the second by a relative name. */
    static HttpServer startPlaylistServer() throws Exception
    {
        // Port 0 lets the system pick a free port, so tests read the real one back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, such as /missing.m3u, matches no context and
        // gets a 404.
        server.createContext("/list.m3u", exchange ->
        {
            // One extended entry with a duration and title followed by an absolute URL, then a
            // bare name with no info line, which the test expects to be resolved against the
            // list's own URL.
            byte[] body = "#EXTM3U\n#EXTINF:2,Second Tune\nhttp://example.invalid/a.mp3\nthird.mp3\n"
                    .getBytes(StandardCharsets.UTF_8);
            // The length given matches the body exactly, so the client reads it in full.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * For n types makes track0.mp3 to track(n-1).mp3 titled Track 0 onwards, the titles doubling
     * as descriptions; the id and path Audio1/list give the folder Audio1.
     */
    static Playlist build(String... types)
    {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for(int i = 0; i < types.length; i++)
        {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1/list", "List");
        builder.playlistPath = "Audio1/list";
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void buildExpandsAPlaylistEntryIntoTheTracksItsFileLists() throws Exception
    {
        HttpServer server = startPlaylistServer();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.playlistPath = "Audio1/playlist_1";
            builder.ownerClassName = "Owner";
            // The PLAYLIST entry at index 1 is replaced by the two tracks its file lists, so two
            // entries become three items.
            Playlist playlist = builder.addTracks(new String[] { "a.mp3", url },
                    new String[] { "First", "More" }, new String[] { "one", "more" },
                    new String[] { "ASSET", "PLAYLIST" }).build();

            // Built from a context, the id comes from ownerClassName and the folder from the
            // path's first segment.
            assertEquals("Owner", playlist.id);
            assertEquals("Audio1", playlist.folder);
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Second Tune", playlist.getItem(1).title);
            assertEquals("http://example.invalid/a.mp3", playlist.getItem(1).url);
            // The bare line has no title of its own, so its file name serves as the title.
            assertEquals("third.mp3", playlist.getItem(2).title);
            // third.mp3 is resolved against the directory of list.m3u, giving the server's root
            // plus third.mp3.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/third.mp3",
                    playlist.getItem(2).url);
            assertTrue(playlist.getItem(2).isCacheable());
            // Tracks from an expanded entry take that entry's description, here more.
            assertEquals("more", playlist.getItem(2).description);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void buildFailsWhenAPlaylistEntryCannotBeRead() throws Exception
    {
        HttpServer server = startPlaylistServer();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.m3u";
        try
        {
            // A failed fetch (the 404 above) makes build return null rather than throw.
            assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] { url },
                    new String[] { "t" }, new String[] { "d" }, new String[] { "PLAYLIST" }).build());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void cancelledBuildGivesNothing()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" });
        // Cancelling before build is enough: build returns null and the builder stays cancelled.
        builder.cancel();
        assertNull(builder.build());
        assertTrue(builder.isCancelled());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimeAndTracks() throws Exception
    {
        Playlist playlist = build("ASSET", "REMOTE", "LIVE_STREAM");
        // A repeat mode and index other than the defaults, to show both survive the round trip.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Taken before the write, so a timestamp at or after it shows the file records when it was
        // written.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).writeFile(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "list.json");
        Playlist loaded = loader.createPlaylist(context);

        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Audio1", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The LIVE_STREAM track type survives the round trip as well.
        assertTrue(loaded.getItem(2).trackType.isLiveStream());
    }

    @Test(expected = FileNotFoundException.class)
    public void readingAMissingFileThrowsFileNotFound() throws Exception
    {
        new Playlist.PlaylistLoader().readFile(context, "no_such_playlist.json");
    }

    @Test
    public void unreadableFileFailsTheLoader() throws Exception
    {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try
        {
            // Must throw an IOException that is not a FileNotFoundException and leave the loader
            // failed; the subclass is caught first because Java rejects a catch of a subclass
            // placed after its superclass.
            loader.readFile(context, "bad.json");
            fail("read a file that is not JSON");
        }
        catch(FileNotFoundException e)
        {
            fail("an unreadable file is not a missing one");
        }
        catch(IOException expected)
        {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void repeatOffStopsAtTheEndsOfTheList()
    {
        Playlist playlist = build("ASSET", "ASSET", "ASSET");
        // Repeat left at its default: at the last index a track end returns false and the index
        // stays 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // At index 0 moveToPrevious still returns true but stays at 0, while a manual step moves
        // to 1.
        assertTrue(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAroundBothWays()
    {
        Playlist playlist = build("ASSET", "ASSET", "ASSET");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // With ALL_TRACKS a track end at 2 wraps to 0, and going back from 0 wraps to 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButAStepMovesOn()
    {
        Playlist playlist = build("ASSET", "ASSET", "ASSET");
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // With ONE_TRACK a track end returns true and keeps index 1; a manual step still moves to
        // 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndReshufflesOnWrapping()
    {
        Playlist playlist = build("ASSET", "ASSET", "ASSET", "ASSET", "ASSET", "ASSET", "ASSET", "ASSET");
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling reorders the items themselves: the current Track 5 is moved to the front, so
        // the index becomes 0, and eight distinct titles show none was lost or doubled.
        playlist.shuffle();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track 5", playlist.getCurrentItem().title);
        assertEquals(8, titles(playlist).stream().distinct().count());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last index a wrap under ALL_TRACKS returns to 0 and reshuffles; a reshuffle
        // that happened to repeat the old order would fail the last assertion.
        playlist.setCurrentIndex(7);
        List<String> before = titles(playlist);
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertNotEquals(before, titles(playlist));
    }

    /**
     * A snapshot of titles in index order, for comparing orders before and after.
     */
    private static List<String> titles(Playlist playlist)
    {
        List<String> titles = new ArrayList<>();
        for(int i = 0; i < playlist.size(); i++)
            { titles.add(playlist.getItem(i).title); }
        return titles;
    }
}
