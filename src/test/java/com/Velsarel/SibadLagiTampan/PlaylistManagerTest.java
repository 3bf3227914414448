/*
 * Exercises the playlist managers, IntentServices that each take LOAD, EXPAND and CANCEL intents
 * under their own action prefix and answer with local broadcasts. One receiver, registered before
 * each test, listens for every reply action of every manager and records the intents in order.
 * Tests build an intent, run it through onHandleIntent on the test thread, drain the main looper
 * so the replies arrive, then inspect the newest reply or the manager's static current playlist.
 * Playlist files are written beforehand with Playlist.PlaylistLoader, and expansions that fetch
 * over HTTP run while a TestRadio is open.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The managers driven with the intents their screens send, answered on the screens' receivers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /** Each manager with the action and extra prefixes its screen uses. */
    private static final Object[][] MANAGERS = {
        { Audio370096_PlaylistManager.class, "com.example.player.Audio370096.PlaylistManager.", "com.example.player.PlaylistManager.extra." },
        { Audio370140_PlaylistManager.class, "com.example.SibadLagiTampan.Audio370140.PlaylistManager.", "com.example.SibadLagiTampan.PlaylistManager.extra." },
        { Audio370142_PlaylistManager.class, "com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.", "com.SampleDev.SibadLagiTampan.PlaylistManager.extra." },
        { Audio370143_PlaylistManager.class, "com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.", "com.Velsarel.SibadLagiTampan.PlaylistManager.extra." },
        { Audio370144_PlaylistManager.class, "com.example.audioplayer.Audio370144.PlaylistManager.", "com.example.audioplayer.PlaylistManager.extra." },
        { Audio370145_PlaylistManager.class, "com.example.audioplayer.Audio370145.PlaylistManager.", "com.example.audioplayer.PlaylistManager.extra." },
    };
    /**
     * The first row's prefixes, used by the tests that drive only Audio370096_PlaylistManager.
     */
    private static final String ACTIONS = "com.example.player.Audio370096.PlaylistManager.";
    private static final String EXTRAS = "com.example.player.PlaylistManager.extra.";
    private static final String FILE = "Audio370096_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every reply received, oldest first; lastReply reads the newest.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void listenAsTheScreensDo()
    {
        IntentFilter filter = new IntentFilter();
        // Each reply name is appended to every action prefix after "broadcast.", so for the first
        // row one action is
        // com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_LOADED; one filter
        // holds all thirty.
        for(Object[] manager : MANAGERS)
        {
            for(String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR" })
                { filter.addAction(manager[1] + "broadcast." + name); }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                replies.add(intent);
            }
        }, filter);
    }

    /**
     * Only create() runs; tests call onHandleIntent themselves, so the IntentService's own worker
     * thread never handles anything.
     */
    private static IntentService start(Class<?> managerClass)
    {
        return (IntentService) Robolectric.buildIntentService(managerClass.asSubclass(IntentService.class)).create().get();
    }

    /**
     * Runs the handler synchronously, then idles the main looper, since local broadcasts sent with
     * sendBroadcast are delivered from it and replies would stay empty otherwise.
     */
    private void handle(IntentService manager, Intent intent) throws Exception
    {
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * maxAge is in milliseconds; the tests pass 86400000, which is 24 hours.
     */
    private Intent load(long maxAge)
    {
        return new Intent(ACTIONS + "action.LOAD").putExtra(EXTRAS + "FILENAME", FILE)
                .putExtra(EXTRAS + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand()
    {
        return expand(ACTIONS, EXTRAS);
    }

    /**
     * Every manager is given the same four Audio370096 array resources, so each expansion yields
     * the same six tracks; SAVE_AFTER_EXPANDING makes it also write FILE.
     */
    private static Intent expand(String actions, String extras)
    {
        return new Intent(actions + "action.EXPAND")
                .putExtra(extras + "FILES_RES_ID", R.array.Audio370096_track_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.Audio370096_track_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio370096_track_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio370096_track_types)
                .putExtra(extras + "FILENAME", FILE).putExtra(extras + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Built from a context with an owner class, the playlist takes its id from ownerClassName and
     * its folder from the path's first segment, here Audio370096.
     */
    private static Playlist screenShell()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.playlistPath = "Audio370096/playlist_837328_633959_370096";
        builder.ownerClassName = "com.Velsarel.SibadLagiTampan.Audio370096";
        return builder.build();
    }

    private Intent lastReply()
    {
        // Fails with a message instead of an index error when nothing arrived.
        assertTrue("no reply", !replies.isEmpty());
        return replies.get(replies.size() - 1);
    }

    @Test
    public void loadOfAFreshFileBroadcastsLoadedAndHandsThePlaylistOver() throws Exception
    {
        // Just written, so its save time is seconds old, well inside the one-day maximum, which
        // gives PLAYLIST_LOADED and FRESH; the id comes back as build's Audio1/list.
        new Playlist.PlaylistLoader(PlaylistTest.build("ASSET", "REMOTE")).writeFile(context, FILE);
        handle(start(Audio370096_PlaylistManager.class), load(86400000L));

        assertEquals(ACTIONS + "broadcast.PLAYLIST_LOADED", lastReply().getAction());
        assertEquals("Audio1/list", lastReply().getStringExtra(EXTRAS + "PLAYLIST_ID"));
        assertEquals(2, Audio370096_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio370096_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadOfAFileOlderThanTheMaximumAgeIsStale() throws Exception
    {
        new Playlist.PlaylistLoader(PlaylistTest.build("ASSET")).writeFile(context, FILE);
        java.io.File file = context.getFileStreamPath(FILE);
        String old = String.valueOf(System.currentTimeMillis() - 2 * 86400000L);
        // Rewrites the saved time in the JSON text to two days ago; the pattern needs the field
        // written with no space after the colon, or nothing is replaced and the file stays fresh.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + old).getBytes(StandardCharsets.UTF_8));
        // Two days against a one-day maximum: the file is found and read but refused as STALE.
        handle(start(Audio370096_PlaylistManager.class), load(86400000L));

        assertEquals(ACTIONS + "broadcast.PLAYLIST_NOT_LOADED", lastReply().getAction());
        assertEquals("STALE", lastReply().getStringExtra(EXTRAS + "STATUS"));
    }

    @Test
    public void eachScreensLoadReachesItsOwnManagerAndTheReplyItsReceiver() throws Exception
    {
        // The same file serves every manager's second load; the first load names a file that does
        // not exist, which must give NOT_FOUND.
        new Playlist.PlaylistLoader(PlaylistTest.build("ASSET")).writeFile(context, FILE);
        for(Object[] manager : MANAGERS)
        {
            // Cleared per manager so lastReply can only be this manager's answer.
            replies.clear();
            handle(start((Class<?>) manager[0]), new Intent(manager[1] + "action.LOAD")
                    .putExtra(manager[2] + "FILENAME", "no_such_playlist.json"));
            assertEquals(manager[1] + "broadcast.PLAYLIST_NOT_LOADED", lastReply().getAction());
            assertEquals("NOT_FOUND", lastReply().getStringExtra(manager[2] + "STATUS"));

            handle(start((Class<?>) manager[0]), new Intent(manager[1] + "action.LOAD")
                    .putExtra(manager[2] + "FILENAME", FILE));
            assertEquals(manager[1] + "broadcast.PLAYLIST_LOADED", lastReply().getAction());
        }
    }

    @Test
    public void eachManagersExpandHandsThePlayerTheExpandedList() throws Exception
    {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        try (TestRadio radio = new TestRadio())
        {
            for(Object[] manager : MANAGERS)
            {
                Class<?> managerClass = (Class<?>) manager[0];
                Playlist shell = screenShell();
                // The player starts each round holding the empty shell, so a size of six
                // afterwards can only come from that round's expansion.
                player.setPlaylist(shell);
                // Audio370142_PlaylistManager names its setter setLastPlaylist; the setters are
                // static, hence the null receiver, and setAccessible allows them to be non-public.
                Method set = managerClass == Audio370142_PlaylistManager.class
                        ? managerClass.getDeclaredMethod("setLastPlaylist", Playlist.class)
                        : managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
                set.setAccessible(true);
                set.invoke(null, shell);
                handle(start(managerClass), expand((String) manager[1], (String) manager[2]));

                // The manager's simple name heads the failure message, telling which one did not
                // deliver.
                assertEquals(managerClass.getSimpleName(), 6, player.getPlaylist().size());
            }
        }
    }

    @Test
    public void expandWithSaveExpandsTheArraysBroadcastsAndWritesTheFile() throws Exception
    {
        // The radio is closed when the block ends, before any assertion; by then handle has run
        // the expansion and delivered its replies.
        try (TestRadio radio = new TestRadio())
        {
            Audio370096_PlaylistManager.setCurrentPlaylist(screenShell());
            handle(start(Audio370096_PlaylistManager.class), expand());
        }
        // Order matters: PLAYLIST_EXPANDED is the first reply and PLAYLIST_SAVED the last.
        assertEquals(ACTIONS + "broadcast.PLAYLIST_EXPANDED", replies.get(0).getAction());
        assertEquals(ACTIONS + "broadcast.PLAYLIST_SAVED", lastReply().getAction());
        Playlist expanded = Audio370096_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, expanded.size());
        assertEquals("Second Tune", expanded.getItem(4).title);
        assertEquals("Audio370096", expanded.folder);

        // Reading FILE back and comparing order proves the save wrote the expanded list and not
        // the shell.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, FILE);
        assertTrue(loader.createPlaylist(context).hasSameOrder(expanded));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception
    {
        // The radio is given this latch to hold back its playlist answer; it counts down
        // playlistAsked once the request arrives.
        CountDownLatch release = new CountDownLatch(1);
        TestRadio radio = new TestRadio();
        radio.playlistRelease = release;
        Audio370096_PlaylistManager manager = (Audio370096_PlaylistManager) start(Audio370096_PlaylistManager.class);
        Audio370096_PlaylistManager.setCurrentPlaylist(screenShell());
        // Unlike the other tests, the handler runs on its own thread so it can be stopped
        // mid-fetch.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
        try
        {
            worker.start();
            // Order is needed: wait until the fetch is under way, send CANCEL to the same instance
            // with start id 2, then release the answer so the expansion resumes after the cancel;
            // waits are capped at 10 s.
            assertTrue(radio.playlistAsked.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(ACTIONS + "action.CANCEL"), 0, 2);
            release.countDown();
            worker.join(10000);
        }
        finally
        {
            // In finally, so the radio is closed even when the wait fails.
            radio.close();
        }
        // The worker's replies were queued to the main looper; they arrive only with this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ACTIONS + "broadcast.ERROR", lastReply().getAction());
        assertEquals("CANCELLED_EXPANDING", lastReply().getStringExtra(EXTRAS + "STATUS"));
        assertNotNull(Audio370096_PlaylistManager.getCurrentPlaylist());
        // After the cancel the current playlist is left as the shell, not null and with no tracks.
        assertEquals(0, Audio370096_PlaylistManager.getCurrentPlaylist().size());
    }
}
