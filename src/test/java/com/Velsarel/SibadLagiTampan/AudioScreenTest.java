/*
 * Shared Robolectric tests that every playlist screen runs. A subclass names its activity class
 * through screen() and its playlist file through playlistFile(), and JUnit runs the inherited
 * tests against it. Each test starts with a TestRadio, a PhoneHost and a ScreenDriver on the
 * freshly launched screen, and every MediaPlayer source reports a length of 2000 ms that is
 * prepared without delay. The tests act through the driver with taps, clicks and option and row
 * menus. They check the host's player and cache, toasts, dialogs, started intents and the rows'
 * text.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

/** A playlist screen's jobs, tried as a user would with the radio on; each screen runs them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest
{
    /**
     * Ids that the screens give their row context-menu entries. The tests pass them to
     * chooseFromRowMenu, and they serve as the group when a menu item is built by hand.
     */
    static final int RINGTONE = 1, NOTIFICATION_SOUND = 2, ALARM_SOUND = 3, SHARE = 4, INFO = 6;
    static final int PLAY_FROM_CACHE = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, DELETE_DOWNLOAD = 19;

    private TestRadio radio;
    private PhoneHost phone;
    private ScreenDriver user;

    /**
     * The expected title is built from this class's simple name with its first five characters
     * removed.
     */
    abstract Class<? extends AndromoActivity> screen();

    /**
     * Name of the app-private playlist file that the offline test deletes.
     */
    abstract String playlistFile();

    @Before
    public void open() throws Exception
    {
        // Every track plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The radio is created before the host and screen, so it exists by the time the screen
        // starts.
        radio = new TestRadio();
        phone = new PhoneHost();
        user = new ScreenDriver(phone, phone.launch(screen()));
    }

    @After
    public void close()
    {
        radio.close();
        // Clears the static descriptor transform and the retriever tags that some tests register.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    private void closeInfo()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it makes it; a phone does on every show.
        user.screen.removeDialog(2);
        // Settling lets the dismissal and removal finish before the next row menu opens.
        phone.settle();
    }

    private void grantSoundAccess(boolean granted)
    {
        // Storage permission is always granted; only the write-settings app-op changes. With false
        // it is set to errored, which makes the screen ask for settings access.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithItsTitleAndTracks()
    {
        // For example, "Audio370096" loses "Audio" and yields the expected title "Audio 370096".
        assertEquals("Audio " + screen().getSimpleName().substring(5), user.screen.getTitle().toString());
        assertEquals(List.of("First Light", "Quiet Tone", "Remote Tune", "Live Radio", "Second Tune", "Third Tune"),
                user.rows());
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        user.tapRow(1);

        assertTrue(phone.player.isPlaying());
        assertEquals("Quiet Tone", phone.player.getNowPlayingText());
        // The playing row is marked by a leading ▶ (U+25B6) and a space.
        assertEquals("\u25B6 Quiet Tone", user.rows().get(1));
    }

    @Test
    public void theButtonsPlayPauseStepAndTheMenuStops()
    {
        // Play with nothing chosen starts row 0. Next moves to row 1, and prev returns to row 0.
        user.click(R.id.play);
        assertEquals("First Light", phone.player.getNowPlayingText());
        user.click(R.id.pause);
        assertTrue(phone.player.isPaused());
        user.click(R.id.next);
        assertEquals("Quiet Tone", phone.player.getNowPlayingText());
        user.click(R.id.prev);
        assertEquals("First Light", phone.player.getNowPlayingText());
        user.chooseFromMenu(R.id.stop);
        assertTrue(phone.player.isStopped());
    }

    @Test
    public void theSeekBarAndTimesFollowPlayback()
    {
        user.tapRow(0);
        // After 1100 ms of virtual time on a 2000 ms track, the bar's max is 2000 and its progress
        // is at least 1000. The times read 1100 ms as "0:01" and 2000 ms as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        SeekBar seekBar = user.screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", user.text(R.id.time_current));
        assertEquals("0:02", user.text(R.id.time_total));
    }

    @Test
    public void repeatAndShuffleFromTheButtonsAndMenuAreRememberedOnTheNextStart()
    {
        // The first click on the repeat indicator repeats the current song. The menu then switches
        // to repeat-all, and the shuffle click turns shuffle on.
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        user.chooseFromMenu(R.id.repeat_mode_all);
        user.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        ScreenDriver again = new ScreenDriver(phone, phone.launch(screen()));
        // The menu is invalidated and the phone settled so that the relaunched screen builds its
        // options menu and sets its check marks from the kept modes.
        again.screen.invalidateOptionsMenu();
        phone.settle();
        assertTrue(shadowOf(again.screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(again.screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow()
    {
        user.tapRow(1);
        // The menu share sends a text naming the playing track, while a row's share text includes
        // that row's URL.
        user.chooseFromMenu(R.id.share);
        Intent shared = shadowOf(user.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Quiet Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        user.chooseFromRowMenu(2, SHARE);
        shared = shadowOf(user.screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT),
                shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8765/remote_tune.mp3"));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsARemoteTracksAndTheLiveStreamsStatus()
    {
        // Robolectric's retriever is told the tags the tagged files hold.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sibad Band");
        // The remote tag is registered under the URL data source made with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8765/remote_tune.mp3",
                new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        user.chooseFromRowMenu(0, INFO);
        assertEquals("First Light", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Sibad Band", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("A tagged tone from the app", ScreenDriver.dialogText(R.id.description_text));

        // closeInfo runs between lookups so that each one gets a freshly prepared dialog.
        closeInfo();
        user.chooseFromRowMenu(2, INFO);
        assertEquals("Remote Album", ScreenDriver.dialogText(R.id.album_text));

        closeInfo();
        user.chooseFromRowMenu(3, INFO);
        assertEquals("Live Radio\n\nLive Radio - live.mp3", ScreenDriver.dialogText(R.id.title_text));
        // Only the start of the status text is fixed: online state and three listener figures, one
        // per line.
        assertTrue(ScreenDriver.dialogText(R.id.shoutcast_text), ScreenDriver.dialogText(R.id.shoutcast_text).startsWith(
                "Stream is online\nListeners: 2 (5 unique)\nPeak listeners: 7\nMax listeners: 32"));
    }

    @Test
    public void aTrackWithoutTagsShowsItsTitleAndDescriptionAlone()
    {
        user.chooseFromRowMenu(1, INFO);

        assertEquals("Quiet Tone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("An untagged tone from the app", ScreenDriver.dialogText(R.id.description_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarmOnceTheGrantIsGiven()
    {
        // Without the grant, the ringtone choice opens a dialog. Its positive button launches
        // ACTION_MANAGE_WRITE_SETTINGS for this package and waits for a result.
        grantSoundAccess(false);
        user.chooseFromRowMenu(0, RINGTONE);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        Intent settings = shadowOf(user.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.Velsarel.SibadLagiTampan", settings.getDataString());

        grantSoundAccess(true);
        // The ringtone was chosen only before the grant, yet all three defaults are checked below.
        // So the screen completes the pending ringtone once the OK result returns.
        shadowOf(user.screen).receiveResult(settings, Activity.RESULT_OK, null);
        phone.settle();
        user.chooseFromRowMenu(0, NOTIFICATION_SOUND);
        user.chooseFromRowMenu(0, ALARM_SOUND);

        for(int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM })
            { assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(phone.app, type)).startsWith("content://media/")); }
    }

    @Test
    public void aLiveStreamCannotBeASound()
    {
        grantSoundAccess(true);
        // Row 3 is the live stream; asking to use it as an alarm sound gives a toast instead.
        user.chooseFromRowMenu(3, ALARM_SOUND);

        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysFromTheCacheAndDeletesFromTheRowMenu()
    {
        // After the download, row 2's text gains " — downloaded" with an em dash.
        user.chooseFromRowMenu(2, DOWNLOAD);
        assertEquals("Remote Tune \u2014 downloaded", user.rows().get(2));

        user.chooseFromRowMenu(2, PLAY);
        assertTrue(phone.player.isPlaying());
        // Playback comes from the cached copy, not the network stream.
        assertFalse("plays the cached copy", phone.player.isStreaming());

        user.chooseFromRowMenu(2, DELETE_DOWNLOAD);
        assertFalse(user.rows().get(2).contains("downloaded"));
        assertFalse(phone.cache.isCached("http://127.0.0.1:8765/remote_tune.mp3"));
    }

    @Test
    public void aDownloadCanBeCancelledAndDownloadAndPlayPlaysWhenDone()
    {
        // The false argument is used where the request must still be running when the next step
        // comes, here so the cancel finds the download in progress.
        user.chooseFromRowMenu(4, DOWNLOAD, false);
        user.chooseFromRowMenu(4, CANCEL_DOWNLOAD);
        assertEquals(CacheItem.CacheStatus.CANCELLED,
                phone.cache.getCacheItem("http://127.0.0.1:8765/second_tune.mp3").status);
        // A cancelled download leaves the row's text as the plain title.
        assertEquals("Second Tune", user.rows().get(4));

        // On a track that is not cached, play-from-cache first caches it and then plays it.
        user.chooseFromRowMenu(5, PLAY_FROM_CACHE);
        assertTrue(phone.cache.isCached("http://127.0.0.1:8765/third_tune.mp3"));
        assertEquals("Third Tune", phone.player.getNowPlayingText());
        assertTrue(phone.player.isPlaying());
    }

    @Test
    public void refreshExpandsTheListAgainAndKeepsItForTheNextStart()
    {
        // As in the Audio370140 test, the three lines add one row: 6 + 1 = 7.
        radio.playlist = "second_tune.mp3\nthird_tune.mp3\nfourth_tune.mp3\n";
        user.chooseFromMenu(R.id.refresh);
        assertEquals(7, user.rows().size());

        ScreenDriver again = new ScreenDriver(phone, phone.launch(screen()));
        // Any bullet prefix is removed before comparing the kept seventh row.
        assertEquals("fourth_tune.mp3", again.rows().get(6).replace("\u2022 ", ""));
    }

    @Test
    public void theLaunchExtraAutoPlayTrackPlaysThatTrack()
    {
        // The AutoPlayTrack extra picks the row to start: 2 is Remote Tune.
        phone.launch(screen(), new Intent(phone.app, screen()).putExtra("AutoPlayTrack", 2));

        assertEquals("Remote Tune", phone.player.getNowPlayingText());
        assertTrue(phone.player.isPlaying());
    }

    @Test
    public void aRotationWhileATracksInfoIsFetchedAndItsListLoadsEndsTheWait() throws Exception
    {
        // Built through a controller so the same screen can be recreated later.
        ActivityController<? extends AndromoActivity> shown = Robolectric.buildActivity(screen()).setup();
        phone.settle();
        // The tag lookup is still running, and the list's manager busy loading, when the phone turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor installed above drops every task, so the info lookup started here never
        // completes.
        new ScreenDriver(phone, shown.get()).chooseFromRowMenu(0, INFO, false);
        // The manager service's class name is the screen's name plus "_PlaylistManager". Its
        // private setStatus is called through reflection to mark the list as loading.
        IntentService manager = Robolectric.buildIntentService(Class.forName(screen().getName() + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();
        Method setStatus = manager.getClass().getDeclaredMethod("setStatus", PlaylistStatus.class);
        setStatus.setAccessible(true);
        setStatus.invoke(manager, PlaylistStatus.LOADING);

        // Recreating stands in for the rotation, while the lookup and the load are both still
        // pending.
        shown.recreate();
        // Robolectric keeps a screen's dialogs itself and brings none back; a phone prepares and
        // shows the wait dialog again, as showDialog does.
        shown.get().showDialog(3);
        phone.settle();
        // The wait ends with the track's info, or with word that it could not be had.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) ||
                phone.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMenuEntryForATrackThatIsGoneSaysSo()
    {
        // A hand-built item with SHARE as its group and no row info points at no track in the
        // list.
        ContextMenuBuilder stale = new ContextMenuBuilder(user.screen);
        user.screen.onContextItemSelected(stale.add(SHARE, 42, 0, "Share"));

        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaylistTheMenuSaysSo()
    {
        // With the radio closed and the playlist file deleted, the relaunched screen has no
        // playlist. Even a share item then gets the no-playlist toast instead of a track lookup.
        radio.close();
        phone.app.deleteFile(playlistFile());
        ScreenDriver offline = new ScreenDriver(phone, phone.launch(screen()));
        ContextMenuBuilder menu = new ContextMenuBuilder(offline.screen);
        offline.screen.onContextItemSelected(menu.add(SHARE, 0, 0, "Share"));

        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
