/*
 * Drives AudioService under Robolectric with a two-track asset playlist, sending its play, pause,
 * next, previous and stop actions as start commands and checking both its getters and the local
 * broadcasts it sends. setUp fixes how long the fake media plays, registers one receiver that
 * sorts state and now-playing broadcasts into two lists, and only then creates the service and
 * hands it the playlist. Each test goes through send, which runs one command and drains the main
 * looper, so prepare callbacks and broadcasts have been delivered before any assertion.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Every EXTRA_STATE in arrival order; the first test compares the whole sequence, so one extra
     * or missing transition fails it.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Gets every now-playing text, including the empty one that arrives when playback stops.
     */
    private final List<String> nowPlaying = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp()
    {
        // Every track plays for two seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // A filter rejects an intent carrying a category it lacks, so the default category is
        // listed to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Any other action is taken as the now-playing one, which holds only because the
                // filter admits just these two.
                if(AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
                    { states.add(intent.getStringExtra(AudioService.EXTRA_STATE)); }
                else
                    { nowPlaying.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)); }
            }
        }, filter);
        // The receiver is in place before the service exists, so nothing the service broadcasts
        // from creation on is missed.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio370096", "List");
        builder.playlistPath = "Audio370096/list";
        // The four arrays run in parallel by index: file, title, description and track type.
        service.setPlaylist(builder.addTracks(new String[] { "first_light.mp3", "quiet_tone.mp3" },
                new String[] { "First Light", "Quiet Tone" }, new String[] { "", "" },
                new String[] { "ASSET", "ASSET" }).build());
    }

    /**
     * The tests pass -1 with actions that are not about a particular track; flags 0 and start id 1
     * are sent every time.
     */
    private void send(String action, int trackIndex)
    {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
        // idle runs what is queued now without moving the fake clock, so zero-delay preparation
        // completes but no track reaches its 2000 ms end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesAndMovesOnAtTheEndOfATrack()
    {
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("First Light", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        // Moving the clock 2100 ms passes the first track's 2000 ms length, so its completion
        // fires and the service moves to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Quiet Tone", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // The second end falls on the last track; with the playlist's repeat mode left untouched,
        // playback stops instead of wrapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        // Trace: start gives Preparing then Playing, pause gives Paused, resuming gives Playing
        // with no Preparing, the first track's end gives Preparing and Playing for track two, and
        // its end gives Stopped.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"), states);
        // Three texts only: one per track started and an empty text at stop; pause and resume send
        // none.
        assertEquals(List.of("First Light", "Quiet Tone", ""), nowPlaying);
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks()
    {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Quiet Tone", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("First Light", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatCannotPlayIsReportedAsAnError()
    {
        // Replaces the provider set in setUp so that no source gets media info, which this test
        // expects to end in an error broadcast.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.getInstance works from the application context, so this is the
        // same manager setUp registered with.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        // Index 1 picks the second track, which is why the message names Quiet Tone.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(List.of("Unable to play Quiet Tone"), errors);
    }
}
