/*
 * Serves a local HTTP radio for tests on a fixed port. No executor is set, so the server's default
 * dispatcher thread handles one exchange at a time: /list.m3u gives the mutable playlist, /7.html
 * the status line, and any other path a short body naming it. The playlist request can be held on
 * a latch, and while it is held every other request waits too.
 */
package com.Velsarel.SibadLagiTampan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The radio the screens' track arrays name, on 127.0.0.1:8765, as tests need it: the playlist file,
 * the remote tunes and the live stream's status page.
 */
final class TestRadio implements AutoCloseable
{
    /**
     * Fields in order: current, status, peak, max, unique listeners, bitrate, title.
     */
    static final String STATUS_PAGE = "<html><body>2,1,7,32,5,128,Live Radio - live.mp3</body></html>";

    /** The playlist file's entries; a test may change them. */
    volatile String playlist = "#EXTINF:2,Second Tune\nsecond_tune.mp3\n#EXTINF:2,Third Tune\nthird_tune.mp3\n";

    /** When set, the playlist file is answered only once it counts down. */
    volatile java.util.concurrent.CountDownLatch playlistRelease;
    /** Counts down when the playlist file is asked for. */
    final java.util.concurrent.CountDownLatch playlistAsked = new java.util.concurrent.CountDownLatch(1);

    private final HttpServer server;

    TestRadio() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            if(path.equals("/list.m3u"))
            {
                playlistAsked.countDown();
                try
                {
                    // The await result is ignored, so after ten seconds the playlist is answered
                    // anyway.
                    if(playlistRelease != null)
                        { playlistRelease.await(10, java.util.concurrent.TimeUnit.SECONDS); }
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            // Any other path echoes itself, e.g. /second_tune.mp3 gives "tune /second_tune.mp3".
            byte[] body = path.equals("/list.m3u") ? playlist.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/7.html") ? STATUS_PAGE.getBytes(StandardCharsets.US_ASCII)
                    : ("tune " + path).getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close()
    {
        // The port is fixed, so each test must close this before the next one binds it.
        server.stop(0);
    }
}
