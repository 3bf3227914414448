/*
 * Drives the ringtone service through Robolectric and checks what it leaves behind. Each call
 * builds the service with an asset track and runs its intent handling on the test thread. It then
 * drains the main looper so the local broadcasts reach a receiver that records their actions. The
 * success test also reads the shadow resolver's inserts, the output streams it hands out and the
 * system default for each ringtone type.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in arrival order; tests index it by run, so each service run must send
     * exactly one.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void set(String file, int type)
    {
        // The item is an asset, so the service is expected to read it under the folder extra, e.g.
        // Audio370096/first_light.mp3, the path the first test opens itself.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(file, "First Light", "", AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio370096")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        // Called directly, so the whole job finishes before this returns.
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the
        // receiver sees nothing until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultOfEachTypeWithItsFileInPlace() throws Exception
    {
        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio370096/first_light.mp3"))
        {
            // available() on an asset stream gives the whole remaining length; the assertion
            // checks that one read filled the buffer.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        ShadowContentResolver mediaStore = shadowOf(context.getContentResolver());
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        for(int i = 0; i < types.length; i++)
        {
            // Whichever entry the media store makes, what is written to it is kept.
            Map<Uri, ByteArrayOutputStream> files = new HashMap<>();
            // The id the insert will get isn't pinned here, so ids 0 to 9 each get a buffer; a
            // fresh map each round keeps earlier bytes out.
            for(int id = 0; id < 10; id++)
            {
                Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                files.put(entry, new ByteArrayOutputStream());
                mediaStore.registerOutputStream(entry, files.get(entry));
            }

            set("first_light.mp3", types[i]);

            // Index i works because replies and insert statements pile up over the loop: the third
            // round reads the third broadcast and the third insert.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, replies.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            ContentValues entry = mediaStore.getInsertStatements().get(i).getContentValues();
            // The expected value is the standard folder plus a trailing slash, e.g.
            // DIRECTORY_ALARMS + "/" in the alarm round.
            assertEquals(folders[i] + "/", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("first_light.mp3", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The default for the type must be the very entry the asset bytes were written into.
            assertArrayEquals(asset, files.get(sound).toByteArray());
        }
    }

    @Test
    public void aMissingAssetEndsInError()
    {
        set("no_such_track.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), replies);
    }
}
