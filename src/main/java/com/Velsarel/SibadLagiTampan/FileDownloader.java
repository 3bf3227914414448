/*
 * Each download request runs on the IntentService worker thread, one after another, and writes to
 * a .part file beside the target before renaming it into place. Every stage goes out through send,
 * which copies the request's extras into the broadcast so receivers can tell requests apart.
 * Cancels bypass the queue: onStartCommand marks the URL in a set that the worker checks, and
 * clears, before connecting and after each read.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a path over HTTP, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcasts. A CANCEL for a URL stops its download,
 * running or queued.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.example.SibadLagiTampan.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    /** The URLs whose downloads are cancelled. */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled at once: a queued intent would wait for the running download to end.
        if( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
            { cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI")); }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Download requests carry no action; cancel intents still reach the queue after
        // onStartCommand and are dropped here.
        if( (intent == null) || (intent.getAction() != null) )
            { return; }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if(cancelled.remove(fromUri))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Writing to a separate .part file keeps a partial download from ever showing up at the
        // target path.
        File part = new File(toPath + ".part");
        try
        {
            broadcast(intent, "DOWNLOADING");
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null)
                { connection.setRequestProperty("Accept", accept); }
            try
            {
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    { throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri); }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, e.g. "text/html; charset=UTF-8" is split,
                // trimmed and lowercased to "text/html", so the list's entries must be lowercase
                // to match.
                if( (type != null) && (unacceptable != null) &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase()) )
                    { throw new IOException("Unacceptable content type " + type + " for " + fromUri); }
                // getContentLength gives -1 when the length is unknown; PROGRESS passes the value
                // on unchanged.
                long total = connection.getContentLength();
                if(!copy(connection.getInputStream(), part, intent, total))
                {
                    part.delete();
                    broadcast(intent, "CANCELLED");
                    return;
                }
            }
            finally
            {
                // Runs on success, cancel and error alike, so the connection is released before
                // the rename or any broadcast that follows.
                connection.disconnect();
            }
            File target = new File(toPath);
            // A failed rename is handled like a network error, so the catch deletes the .part file
            // and sends ERROR.
            if(!part.renameTo(target))
                { throw new IOException("Unable to move the download to " + toPath); }
            broadcast(intent, "DOWNLOADED");
        }
        catch(IOException e)
        {
            part.delete();
            Intent error = new Intent(BROADCAST + "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(intent, error);
        }
    }

    /** Copies the answer to the file, reporting progress; false when cancelled on the way. */
    private boolean copy(InputStream in, File file, Intent request, long total) throws IOException
    {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        long done = 0;
        long lastReport = 0;
        try (OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[16384];
            for(int n = in.read(buffer); n != -1; n = in.read(buffer))
            {
                // Checked after each read and before writing that chunk, so a cancel takes effect
                // as soon as the current read returns.
                if(cancelled.remove(fromUri))
                    { return false; }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk always reports; after that at most
                // one PROGRESS goes out every 500 ms, e.g. chunks 200 and 600 ms after a report
                // give a report only at 600.
                if(now - lastReport >= 500)
                {
                    lastReport = now;
                    send(request, new Intent(BROADCAST + "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        finally
        {
            in.close();
        }
        return true;
    }

    private void broadcast(Intent request, String name)
    {
        send(request, new Intent(BROADCAST + name));
    }

    /** Sends a result with the request's own extras: its URL, path, cache file and autoplay. */
    private void send(Intent request, Intent result)
    {
        // The request's extras go in first, so on a shared key the result's value wins.
        Intent reply = new Intent(result.getAction());
        reply.putExtras(request);
        if(result.getExtras() != null)
            { reply.putExtras(result.getExtras()); }
        // Intent filter matching needs every category of the intent in the filter, so receivers
        // must list this category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
