/*
 * Runs the live-status and tag lookup tasks against local servers and Robolectric shadows,
 * recording every listener callback in one list. Live lookups get a throwaway HTTP server that
 * answers only /7.html, or a port nothing listens on. Tag lookups use Robolectric's metadata
 * retriever, primed with tags for a data source key. Each lookup waits on the task's future, then
 * idles the main looper so the results posted there reach the listener before the list is read.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The live-stream and tag lookups behind the "Track info" dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest
{
    /**
     * Success adds the result; failure adds the URL then the code, so entries are read by
     * position.
     */
    private final List<Object> heard = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown()
    {
        if(server != null)
            { server.stop(0); }
        // Both shadows keep static state, so the transform and registered tags are cleared before
        // the next test.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    private String serveStatusPage(String page) throws Exception
    {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // Returns the stream's URL, not the page's: the task is expected to find /7.html on the
        // same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void lookUpLive(String url) throws Exception
    {
        new LiveMetadataTask(new LiveMetadataTask.DataListener()
        {
            @Override
            public void onDataReceived(ShoutcastInfo result)
            {
                heard.add(result);
            }

            @Override
            public void onDataError(String failedUrl, int code)
            {
                heard.add(failedUrl);
                heard.add(code);
            }
        }).execute(url).get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStatusPageIsReadIntoEachField() throws Exception
    {
        // The seven comma-separated fields map in order to current, status, peak, max and unique
        // listeners, bitrate and title. The comma inside the title shows that only the first six
        // commas split the line.
        lookUpLive(serveStatusPage("<html><body>3,1,5,32,4,128,Artist - Song, live</body></html>"));

        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void aMalformedPageReachesTheListenerAsMinusThreeWithTheUrlAsked() throws Exception
    {
        String url = serveStatusPage("<html><body>Server is down for maintenance</body></html>");
        lookUpLive(url);

        assertEquals(url, heard.get(0));
        assertEquals(LiveMetadataTask.ERROR_BAD_PAGE, heard.get(1));
        // A third entry can only come from onDataReceived, so the task must also report the shared
        // empty instance after the error.
        assertSame(ShoutcastInfo.empty(), heard.get(2));
    }

    @Test
    public void aRefusedConnectionReachesTheListenerAsMinusOne() throws Exception
    {
        int port;
        // Binding port 0 and closing at once yields a port nothing listens on, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0))
            { port = socket.getLocalPort(); }
        String url = "http://127.0.0.1:" + port + "/live";
        lookUpLive(url);

        assertEquals(url, heard.get(0));
        assertEquals(LiveMetadataTask.ERROR_REQUEST_FAILED, heard.get(1));
        assertSame(ShoutcastInfo.empty(), heard.get(2));
    }

    @Test
    public void tagsAreReadFromAnAssetTrackAndAnUntaggedOneGivesNone() throws Exception
    {
        // The retriever is Robolectric's: it is told the tags the tagged asset file holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sibad Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Songs");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Context context = RuntimeEnvironment.getApplication();

        new AssetMetadataTask(heard::add).execute(context.getAssets().openFd("Audio370096/first_light.mp3"))
                .get(15, TimeUnit.SECONDS);
        // No tags are registered for this URL, so the listener is expected to receive null.
        new RemoteMetadataTask(heard::add).execute("http://127.0.0.1:1/untagged.mp3").get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Sibad Band", info.artist);
        assertEquals("Morning Songs", info.album);
        assertEquals("2019", info.year);
        assertNull(heard.get(1));
    }
}
