/*
 * Stand-in radio server, for trying the app by hand: the app's remote tracks, its playlist file and
 * its live stream point at it. It serves the files of a folder, streams live.mp3 in a loop at
 * /live, and answers /7.html with the stream's status as a SHOUTcast-style server does:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title.
 *
 * Run from the project folder: java stubs/RadioServer.java [port] [folder]
 * (defaults 8765 and stubs/radio).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer
{
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE_KBPS = 32;
    private static final String LIVE_FILE = "live.mp3";

    private final Path folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    RadioServer(Path folder)
    {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
        RadioServer radio = new RadioServer(Paths.get((args.length > 1) ? args[1] : "stubs/radio"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", radio::handle);
        server.start();
        System.out.println("Radio server on http://127.0.0.1:" + port + "/ serving " + radio.folder);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if("/live".equals(path))
                { streamLive(exchange); }
            else if("/7.html".equals(path))
                { send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.US_ASCII)); }
            else
                { sendFile(exchange, path.substring(1)); }
        }
        finally
        {
            exchange.close();
        }
    }

    /** The SHOUTcast status line, from this server's own listeners. */
    String statusPage()
    {
        // Stream status is always 1 and the title never changes here, whereas a SHOUTcast server
        // reports 0 with no source connected and takes the title from the source's metadata.
        return "<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + ",Live Radio - " + LIVE_FILE
                + "</body></html>";
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException
    {
        Path file = folder.resolve(name).normalize();
        if(name.isEmpty() || !file.startsWith(folder) || !Files.isRegularFile(file))
        {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        send(exchange, 200, name.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Sends live.mp3 over and over at its bitrate until the listener goes away. */
    private void streamLive(HttpExchange exchange) throws IOException
    {
        byte[] audio = Files.readAllBytes(folder.resolve(LIVE_FILE));
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Live Radio");
        // No icy-metaint is sent, and a client's Icy-MetaData request is ignored, unlike a
        // SHOUTcast server, which then interleaves title metadata with the audio.
        exchange.sendResponseHeaders(200, 0);
        int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
        try (OutputStream out = exchange.getResponseBody())
        {
            for(int offset = 0; ; offset = (offset + bytesPerSecond) % audio.length)
            {
                int length = Math.min(bytesPerSecond, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                Thread.sleep(1000L * length / bytesPerSecond);
            }
        }
        catch(IOException | InterruptedException e)
        {
            // The listener went away.
        }
        finally
        {
            listeners.decrementAndGet();
        }
    }
}
