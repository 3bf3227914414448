/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * the asset folder and the sound type from the extras; store copies the audio and registers it in
 * the media store; the returned entry then becomes the default for that type. From Android Q on,
 * the media store creates and owns the file. Before that, the file is written into the public
 * directory and registered by its path. Every intent ends in exactly one local broadcast.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset from the playlist's folder, or its copy in the audio cache) into the device's folder for
 * that kind of sound through the media store, and sets it through RingtoneManager.
 * Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.example.audioplayer.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to the ringtone type when the extra is missing.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error result; only a completed store and set switches it.
        String result = BROADCAST_ERROR;
        // A missing track or a live stream has no file to copy, so it goes straight to the error
        // broadcast.
        if( (item != null) && !item.trackType.isLiveStream() )
        {
            try
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
                result = BROADCAST_RINGTONE_SET;
            }
            catch(IOException | RuntimeException e)
            {
                // Failures in copying, in media store access or in setting the default all end as
                // the error broadcast.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(result);
        // The default category is added, so a receiver's filter must include it to match this
        // intent.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the track's audio into the folder for sounds of the type; returns its media store entry. */
    private Uri store(AudioItem item, String folder, int type) throws IOException
    {
        InputStream in;
        // Assets are opened under the playlist's folder when one is given: folder "sounds" with
        // url "bell.mp3" opens "sounds/bell.mp3". A null or empty folder opens the url as it is.
        if(item.isAsset())
            { in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url); }
        else
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            // A remote track can only be used once its copy is in the cache; without one, an
            // IOException leads to the error broadcast.
            if( (cacheMap == null) || !cacheMap.isCached(item.url) )
                { throw new IOException("No copy of " + item.url + " in the cache"); }
            in = new FileInputStream(cacheMap.getCachePath(item.url));
        }
        // Notification and alarm types pick their own folders. Every other type, including
        // combined ones, uses the ringtones folder but is still set for the type it asked for.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the url's last segment: "shows/ep12.mp3" gives "ep12.mp3". A url
        // without a slash is used whole, since lastIndexOf returns -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is the same for every track, whatever its file.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag for the requested type is set, so the sound is listed under that kind
        // alone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Binding the stream here closes it on every path: both returns and any failure.
        try (InputStream source = in)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Shared folders are written through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The media store creates the entry first; the data is then written through its
                // output stream.
                Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(source, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder if it is missing. An existing file with the same name is
            // overwritten.
            target.getParentFile().mkdirs();
            copy(source, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // Registered with the collection that matches the file's path, with DATA pointing at
            // the file.
            return insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
    }

    private Uri insert(Uri collection, ContentValues values) throws IOException
    {
        // A null from the resolver means no entry was made. Turning it into an IOException lets
        // onHandleIntent report the error.
        Uri uri = getContentResolver().insert(collection, values);
        if(uri == null)
            { throw new IOException("The media store took no " + values.get(MediaStore.MediaColumns.TITLE)); }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // Closes the output even when a read or write fails; the input stays with the caller to
        // close.
        try (OutputStream target = out)
        {
            byte[] buffer = new byte[16384];
            // Copies in 16 KiB chunks until read returns -1. A short read writes only the n bytes
            // it got.
            for(int n = in.read(buffer); n != -1; n = in.read(buffer))
                { target.write(buffer, 0, n); }
        }
    }
}
