/*
 * Fetches the status page from the root of a stream's server on a worker thread, reads at most
 * about 64 KB of it and parses it with ShoutcastInfo.parse. The worker leaves the url and an error
 * code in fields that onPostExecute reads on the main thread, where the listener may get an error
 * call and then always gets a result.
 */
package com.Velsarel.SibadLagiTampan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's status on its server's status page, /7.html beside the stream.
 */
public class LiveMetadataTask extends BackgroundTask<String, ShoutcastInfo>
{
    /** The page could not be read as a status line. */
    public static final int ERROR_BAD_PAGE = -3;
    /** The request failed. */
    public static final int ERROR_REQUEST_FAILED = -1;

    /**
     * Told of a failure first, with the stream's url, and then of the result, which is
     * ShoutcastInfo.empty() after a failure; both on the main thread.
     */
    public interface DataListener
    {
        void onDataReceived(ShoutcastInfo result);

        void onDataError(String url, int code);
    }

    private final DataListener listener;
    private String url;
    private int errorCode;

    public LiveMetadataTask(DataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            // Resolving an absolute path against the stream url keeps its scheme, host and port
            // and drops the stream's own path, so a stream on port 8000 at /live gives the status
            // page at the root of port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    { throw new IOException("HTTP " + connection.getResponseCode()); }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream())
                {
                    byte[] buffer = new byte[4096];
                    // The cap is checked before each write, so the page can pass 65536 bytes by up
                    // to one buffer, e.g. at 65000 bytes one more 4096-byte write makes 69096 and
                    // then reading stops.
                    for(int n = in.read(buffer); (n != -1) && (page.size() < 65536); n = in.read(buffer))
                        { page.write(buffer, 0, n); }
                }
                // ISO-8859-1 maps every byte to one char, so decoding never fails whatever the
                // page's encoding.
                ShoutcastInfo info = ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
                if(info == null)
                    { errorCode = ERROR_BAD_PAGE; }
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch(IOException e)
        {
            errorCode = ERROR_REQUEST_FAILED;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if(info == null)
            { listener.onDataError(url, errorCode); }
        // The empty info stands in for null, so onDataReceived never gets null.
        listener.onDataReceived((info != null) ? info : ShoutcastInfo.empty());
    }
}
