/*
 * IntentService that records one finished download in a named index file: it uses the registered
 * map if there is one, otherwise reads the file, or starts empty when the file is missing. The
 * key's entry gets the path, is marked available and DOWNLOADED, and the whole map is written
 * back. One broadcast goes out per SET_DOWNLOADED intent; other actions are ignored and send
 * nothing.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track downloaded in another audio cache index file than the current one, in the
 * foreground, then broadcasts SAVED (with the key, path and autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.example.SibadLagiTampan.";
    public static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            { return; }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        // The reply starts as ERROR and is replaced only after writeFile succeeds, so any
        // IOException, including a corrupt file from readFile, leaves ERROR.
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if(map == null)
            {
                try
                {
                    map = AudioCacheMap.readFile(this, fileName);
                }
                catch(FileNotFoundException e)
                {
                    // A missing file is not an error: a new map is started and the write below
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setAvailable(key, true);
            // Status is set last, so a statusCallback on a registered map sees path and
            // availability already in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeFile(this, fileName);
            reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(PREFIX + "extra.PATH", path);
            // The autoplay flag and intent are passed through untouched for the receiver.
            reply.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            reply.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                    intent.<android.os.Parcelable>getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Category and key are added after the try, so both SAVED and ERROR replies carry them.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
