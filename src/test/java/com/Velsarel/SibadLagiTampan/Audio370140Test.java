/*
 * Robolectric tests of the Audio370140 screen, which has its own checks rather than inheriting
 * AudioScreenTest's. Each test gets a new TestRadio, a new PhoneHost and a ScreenDriver on a
 * freshly launched screen. The tests cover the title and rows, a refresh that is kept across a
 * relaunch, and the track-info dialog for tagged, untagged and streamed rows. They also cover the
 * toast shown when a menu item names no track. close() shuts the radio and clears Robolectric's
 * static data-source and metadata tables, so registrations made in one test cannot answer in the
 * next.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The Audio370140 screen: its list and its tracks' info. */
@RunWith(RobolectricTestRunner.class)
public class Audio370140Test
{
    /**
     * Row-menu item id for track info; the first test checks that row 2's context menu offers this
     * id and nothing else.
     */
    private static final int INFO = 6;

    private TestRadio radio;
    private PhoneHost phone;
    private ScreenDriver user;

    @Before
    public void open() throws Exception
    {
        radio = new TestRadio();
        phone = new PhoneHost();
        // The driver wraps the activity the host launched, so every test starts from a screen that
        // has just been created.
        user = new ScreenDriver(phone, phone.launch(Audio370140.class));
    }

    @After
    public void close()
    {
        radio.close();
        // DataSource's descriptor transform and the retriever's metadata are static in Robolectric
        // and would otherwise carry over into later tests.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    @Test
    public void opensWithItsTitleAndTracks()
    {
        assertEquals("Audio 370140", user.screen.getTitle().toString());
        assertEquals(List.of("First Light", "Quiet Tone", "Remote Tune", "Live Radio", "Second Tune", "Third Tune"),
                user.rows());
        assertEquals(List.of(INFO), user.rowMenu(2));
    }

    @Test
    public void refreshExpandsTheListThroughItsManagerAndKeepsItForTheNextStart()
    {
        // Of these three lines only one adds a row, as the count shows: the six rows become 6 + 1
        // = 7.
        radio.playlist = "second_tune.mp3\nthird_tune.mp3\nfourth_tune.mp3\n";
        user.chooseFromMenu(R.id.refresh);
        assertEquals(7, user.rows().size());

        // With the radio closed before the relaunch, the seventh row (index 6) can only come from
        // the list the screen kept.
        radio.close();
        ScreenDriver again = new ScreenDriver(phone, phone.launch(Audio370140.class));
        assertEquals("fourth_tune.mp3", again.rows().get(6));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsStatus()
    {
        // Every descriptor-based data source maps to the key "asset", so tags registered under
        // that key answer for any track read from the app's assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sibad Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        user.chooseFromRowMenu(0, INFO);
        assertEquals("First Light", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Sibad Band", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2019", ScreenDriver.dialogText(R.id.year_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Row 3 is the live stream: its title text adds a blank line and a "title - file" line,
        // and its status text carries the listener counts.
        user.chooseFromRowMenu(3, INFO);
        assertEquals("Live Radio\n\nLive Radio - live.mp3", ScreenDriver.dialogText(R.id.title_text));
        assertTrue(ScreenDriver.dialogText(R.id.shoutcast_text).contains("Listeners: 2 (5 unique)"));
        assertEquals("", ScreenDriver.dialogText(R.id.artist_text));
    }

    @Test
    public void aLookupThatFindsNothingShowsTheTitleAndDescriptionAlone()
    {
        // Nothing is registered for row 1, so the lookup finds no tags and only the title and
        // description fields are filled.
        user.chooseFromRowMenu(1, INFO);

        assertEquals("Quiet Tone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("An untagged tone from the app", ScreenDriver.dialogText(R.id.description_text));
        assertEquals("", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("", ScreenDriver.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aFailedLookupShowsItsToast()
    {
        // A hand-built menu item carries INFO as its group but no list-row menu info, so the
        // screen cannot resolve a track from it.
        ContextMenuBuilder stale = new ContextMenuBuilder(user.screen);
        user.screen.onContextItemSelected(stale.add(INFO, 42, 0, "Track info"));
        // Settling runs the posted work, so the toast exists before it is read.
        phone.settle();

        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }
}
