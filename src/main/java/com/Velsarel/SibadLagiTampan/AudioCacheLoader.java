/*
 * IntentService that handles one index-load request at a time on its worker thread. The file name
 * extra is both the file read and the key the map is registered under, and the reply echoes the
 * MERGE_AND_DELETE flag so the receiver can decide what to do with the loaded map.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index file and hands the map over through AudioCacheService.putCacheMap,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.example.SibadLagiTampan.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try
        {
            // putCacheMap runs only after readFile returns a whole map, so a failed read registers
            // nothing.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFile(this, fileName));
            result = "LOADED";
        }
        catch(FileNotFoundException e)
        {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass; a missing file is told apart from a corrupt one, which readFile reports as
            // IOException.
            result = "FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
