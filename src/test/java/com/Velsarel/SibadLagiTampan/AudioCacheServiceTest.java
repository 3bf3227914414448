/*
 * Exercises AudioCacheService with its FileDownloader, AudioCacheSaver and AudioCacheLoader
 * against a local HttpServer, under Robolectric. Services the cache starts are not run
 * automatically. runStarted pulls started intents off the application until one names the wanted
 * class. handle then calls that class's onHandleIntent on a newly built instance and idles the
 * main looper so the replies are delivered. Each outcome is read from local broadcasts that the
 * receiver collects in order. setUp clears any index registered for audio_cache.dat, builds the
 * service, selects that cache and runs the loader it starts, so every test begins from a loaded,
 * empty cache.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache service with its downloader, saver and loader, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix for intent extra keys; FILENAME and ONLY_IF_CHANGED are appended to it.
     */
    private static final String EXTRA = "com.example.SibadLagiTampan.extra.";
    /**
     * Body served for every path except /page.mp3, under an audio/mpeg content type.
     */
    private static final byte[] SONG = "ID3 not really a song, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * requested is counted down once a /slow.mp3 request arrives; release holds that response
     * until the test lets go, or for at most 10 seconds.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // /page.mp3 gets an HTML body and a text/html type, /missing.mp3 gets a 404 status,
            // and every other path gets SONG with status 200.
            byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : SONG;
            if(path.equals("/slow.mp3"))
            {
                requested.countDown();
                try
                {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch(InterruptedException e)
                {
                    // The interrupt flag is restored, and the handler still sends its response.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for(String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" })
            { filter.addAction("com.example.SibadLagiTampan.AudioCache.broadcast." + name); }
        // An IntentFilter matches only if the filter holds every category the intent carries, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Broadcasts are kept in arrival order; lastAction reads the newest one.
                broadcasts.add(intent);
            }
        }, filter);
        // A fresh start: no index registered from an earlier test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Only create() is run; each test then calls the service's methods directly or through
        // onStartCommand.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCache("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
    }

    @After
    public void tearDown()
    {
        // Letting a still-waiting /slow.mp3 handler go first means it is not left blocked when the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Runs the next started service of the class, as the system would, and delivers its replies. */
    private Intent runStarted(Class<? extends android.app.IntentService> serviceClass)
    {
        // Started intents for other classes are skipped and dropped. If the queue runs dry, the
        // assertion fails and names the service that was expected.
        Intent intent;
        do
        {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("nothing started " + serviceClass.getSimpleName(), intent);
        }
        while(!intent.getComponent().getClassName().equals(serviceClass.getName()));
        handle(serviceClass, intent);
        return intent;
    }

    private static void handle(Class<? extends android.app.IntentService> serviceClass, Intent intent)
    {
        try
        {
            // onHandleIntent is protected, hence the reflection. Each call builds a new instance,
            // so nothing carries over between runs in the service object itself.
            java.lang.reflect.Method method = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(Robolectric.buildIntentService(serviceClass).create().get(), intent);
        }
        catch(ReflectiveOperationException e)
        {
            // An exception thrown inside onHandleIntent arrives wrapped as an
            // InvocationTargetException, which is a ReflectiveOperationException, so it also fails
            // the test here.
            throw new AssertionError(e);
        }
        // LocalBroadcastManager delivers through the main looper, so the broadcasts reach the
        // receiver only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAction()
    {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // For example, "com.example.SibadLagiTampan.AudioCache.broadcast.DOWNLOADED" becomes
        // "DOWNLOADED". Calling this before any broadcast has arrived throws.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String download(String name)
    {
        String url = url(name);
        // The request must be accepted, and it starts a FileDownloader, which runStarted then runs
        // to the end.
        assertTrue(cache.startDownload(url, false, false, null));
        runStarted(FileDownloader.class);
        return url;
    }

    @Test
    public void aDownloadLandsInTheCacheFolderAndItsPathIsServedBack() throws Exception
    {
        String url = download("song.mp3");

        assertEquals("DOWNLOADED", lastAction());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(cache.isCached(url));
        File copy = new File(cache.getCachePath(url));
        // The copy sits directly in the cache directory and holds exactly the bytes that were
        // served.
        assertEquals(new File(AudioCacheMap.getCacheDirectory()), copy.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aMissingFileOrAnHtmlAnswerEndsInError()
    {
        // Both a 404 answer and an HTML answer are treated as failures.
        for(String name : new String[] { "missing.mp3", "page.mp3" })
        {
            String url = download(name);
            assertEquals(name, "ERROR", lastAction());
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.isCached(url));
            // A failed download leaves no file at the cache path.
            assertFalse(new File(cache.getCachePath(url)).exists());
        }
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception
    {
        // The handler for /slow.mp3 blocks until release, so the downloader runs on its own thread
        // while the test cancels it. The requested latch makes sure the request has reached the
        // server before the cancel is sent.
        String url = url("slow.mp3");
        cache.startDownload(url, false, false, null);
        Intent request;
        // Unlike runStarted, this loop leaves the found intent unhandled, so the test can run it
        // on the worker thread.
        do
            { request = shadowOf(app).getNextStartedService(); }
        while(!request.getComponent().getClassName().equals(FileDownloader.class.getName()));
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Intent download = request;
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // cancelDownload starts the downloader with ACTION_CANCEL. The test hands that intent to
        // the same instance whose onHandleIntent is still running, so the cancel meets the
        // download in progress.
        cache.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Only after the cancel is the server's response released. The worker gets up to 10
        // seconds to finish, and idling delivers its results.
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void aTrackAlreadyCachedIsServedWithoutADownloadAndLeavesTheForeground()
    {
        String url = download("song.mp3");

        // A second request for a cached URL is still accepted, and the service leaves the
        // foreground instead of downloading again.
        assertTrue(cache.startDownload(url, false, false, null));
        assertTrue("the download notification is gone", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void tracksQueuedBeforeTheFirstCacheIsSelectedStayInIt()
    {
        // The cache for first_cache.dat is cleared, and a new service is asked to download before
        // any cache is selected.
        AudioCacheService.putCacheMap("first_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = url("song.mp3");
        assertTrue(fresh.startDownload(url, false, false, null));

        fresh.selectCache("first_cache.dat");
        // No downloader is run here, so the item the request created is still QUEUED once it
        // appears under the selected cache.
        assertEquals(CacheItem.CacheStatus.QUEUED, fresh.getCacheItem(url).status);
    }

    @Test
    public void aChangeMadeWhileTheIndexIsWrittenIsSavedNextTime() throws Exception
    {
        // The download's end starts a save of the index; another download is asked for before it ends.
        download("song.mp3");
        Thread.sleep(5);
        assertTrue(cache.startDownload(url("other.mp3"), false, false, null));
        // Runs the save that the download's end started; the SAVED broadcast confirms that it
        // finished.
        runStarted(AudioCacheSaver.class);
        assertEquals("SAVED", lastAction());

        // The save is asked for only if something changed since the last one. runStarted still
        // finds a saver, so the other.mp3 request counted as unsaved.
        cache.onStartCommand(new Intent("com.example.SibadLagiTampan.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        runStarted(AudioCacheSaver.class);
    }

    @Test
    public void deleteRemovesTheCopy() throws Exception
    {
        String url = download("song.mp3");
        File copy = new File(cache.getCachePath(url));

        // The deletion finishes asynchronously. The loop polls up to 100 times at 20 ms each,
        // about 2 seconds, and idles the looper each time so the DELETED broadcast can arrive.
        assertTrue(cache.deleteCached(url));
        for(int i = 0; (i < 100) && !"DELETED".equals(lastAction()); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("DELETED", lastAction());
        assertFalse(copy.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void theSavedIndexLoadsAgainWithTheSameItems()
    {
        String url = download("song.mp3");
        // Asks for the current index to be written to a second file, saved_cache.dat.
        cache.onStartCommand(new Intent("com.example.SibadLagiTampan.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved_cache.dat"), 0, 1);
        // The download's end already started a save of the current index; both run in turn.
        runStarted(AudioCacheSaver.class);
        runStarted(AudioCacheSaver.class);
        assertEquals("SAVED", lastAction());

        // Clearing the registration means the loader must read saved_cache.dat from disk rather
        // than find the map already in memory.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        // The loader intent is built here rather than started by the service, so it is handled
        // directly.
        handle(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "saved_cache.dat"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved_cache.dat");

        assertTrue(loaded.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus(url));
        // The reloaded entry keeps the same cache path as the live one.
        assertEquals(cache.getCachePath(url), loaded.getCachePath(url));
    }
}
