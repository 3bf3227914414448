/*
 * IntentService that persists a registered cache map on request. onCreate puts the service in the
 * foreground before any intent is handled, and each intent's file name selects both the map and
 * the file written. A name with no registered map, or a failed write, still sends a reply, with
 * ERROR.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to that index file, in the foreground,
 * then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.example.SibadLagiTampan.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startInForeground(this);
    }

    /** Started with startForegroundService, a service must show its notification at once. */
    static void startInForeground(android.app.Service service)
    {
        // Uses the notification id audio_download_notification on the audio_cache channel;
        // AudioCacheUpdater calls this too, so both services post under the same id.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Result starts as ERROR and becomes SAVED only after writeFile returns.
        String result = "ERROR";
        if(map != null)
        {
            try
            {
                map.writeFile(this, fileName);
                result = "SAVED";
            }
            catch(IOException e)
            {
                // The failure is only printed; the reply carries nothing beyond ERROR.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
