/*
 * Keeps a url-keyed index of cache entries in insertion order, guarded by the map's own lock, and
 * saves it as a JSON object with an "items" array in private app storage. Entries are made lazily
 * the first time a setter or path getter names a url, while isKnown, isCached, getItem and
 * getStatus never add one. Status changes are also reported to statusCallback, outside the lock,
 * and mergeFrom joins two maps entry by entry.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: each known track's url with its CacheItem. It is saved to, and read
 * from, an index file in the app's files.
 */
public class AudioCacheMap
{
    /** Told whether deleting a cached copy worked. */
    public interface DeleteListener
    {
        void onDelete(String key, String filePath, boolean success);
    }

    /** A map that stands for none. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * setStatus reads this once into a local, so it can be cleared at any time without the null
     * check and the call seeing different values.
     */
    public StatusCallback statusCallback;
    public DeleteListener deleteListener;
    /**
     * Insertion order is kept, so writeFile saves, and readFile restores, entries in the order
     * they were first named.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * deleteListener may be null, as readFile and emptyMap pass.
     */
    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /** Android points java.io.tmpdir at the app's cache folder; the copies go in a folder in it. */
    static String getCacheDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public String getDirectory()
    {
        return getCacheDirectory();
    }

    /**
     * Looks up or creates the entry. The file name is the url's hash in hex, an underscore, then
     * the text after the last slash with every character outside letters, digits, dot, underscore
     * and hyphen turned into an underscore; e.g. a url ending "/a b.mp3" gives "a_b.mp3" after the
     * prefix. A url with no slash uses the whole url, since lastIndexOf gives -1 and the substring
     * starts at 0.
     */
    private synchronized CacheItem itemFor(String uri)
    {
        CacheItem item = items.get(uri);
        if(item == null)
        {
            String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            item = new CacheItem(uri, Integer.toHexString(uri.hashCode()) + "_" + name);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Known means an entry exists, whatever its status; isCached also needs available set.
     */
    public synchronized boolean isKnown(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) && item.available;
    }

    /**
     * Never returns null: an unknown url gets CacheItem.empty(), and no entry is created.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** Where a new copy of the track is written. */
    public String getTempPath(String uri)
    {
        // Not synchronized itself; itemFor takes the lock and creates the entry for a new url, so
        // asking for a path registers the url.
        return new File(getDirectory(), itemFor(uri).fileName).getAbsolutePath();
    }

    /** Where the track's copy is. */
    public synchronized String getCachePath(String uri)
    {
        CacheItem item = itemFor(uri);
        // A path set by setPath wins; otherwise the copy is expected at the temp path in the cache
        // folder.
        return (item.path != null) ? item.path : getTempPath(uri);
    }

    public synchronized void setPath(String uri, String path)
    {
        itemFor(uri).path = path;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status)
    {
        // Only the write is under the lock; the callback runs after it is released, so it never
        // runs while this map is locked.
        synchronized(this)
        {
            itemFor(uri).status = status;
        }
        StatusCallback callback = statusCallback;
        if(callback != null)
            { callback.onStatusChange(uri, status); }
    }

    public synchronized void setAvailable(String uri, boolean available)
    {
        itemFor(uri).available = available;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        itemFor(uri).progress = progress;
    }

    /** Takes in the other map's items: those this one lacks, and copies this one lacks. */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;
        synchronized(other)
        {
            // The other map's items are copied under its lock, then merged under this one, so the
            // two locks are never held together and two maps merging into each other at once
            // cannot block each other.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized(this)
        {
            for(CacheItem item : otherItems.values())
            {
                CacheItem mine = items.get(item.url);
                // An incoming entry replaces ours only when we have none for that url, or when its
                // copy is available and ours is not; e.g. ours unavailable and theirs available
                // keeps theirs. The CacheItem object itself is put, so both maps then hold the
                // same instance.
                if( (mine == null) || (item.available && !mine.available) )
                    { items.put(item.url, item); }
            }
        }
    }

    /** Reads an index file from the app's files; throws FileNotFoundException when there is none. */
    public static AudioCacheMap readFile(Context context, String fileName) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file makes openFileInput throw FileNotFoundException, which passes out
        // unwrapped so callers can tell it from a bad file.
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            for(int n = in.read(buffer); n != -1; n = in.read(buffer))
                { bytes.write(buffer, 0, n); }
        }
        try
        {
            JSONArray list = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            AudioCacheMap map = new AudioCacheMap(null);
            for(int i = 0; i < list.length(); i++)
            {
                JSONObject entry = list.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("url"), entry.getString("fileName"));
                // writeFile's put with a null path leaves the key out, so the null fallback here
                // restores null.
                item.path = entry.optString("path", null);
                item.available = entry.getBoolean("available");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // wrapped into IOException like a JSON error, so callers see one failure type.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.items.put(item.url, item);
            }
            return map;
        }
        catch(JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }

    public void writeFile(Context context, String fileName) throws IOException
    {
        JSONArray list = new JSONArray();
        try
        {
            // Only building the JSON holds the lock; the file write happens after it is released.
            synchronized(this)
            {
                for(CacheItem item : items.values())
                {
                    list.put(new JSONObject().put("url", item.url).put("fileName", item.fileName)
                            .put("path", item.path).put("available", item.available)
                            .put("status", item.status.name()).put("progress", item.progress));
                }
            }
            byte[] bytes = new JSONObject().put("items", list).toString().getBytes(StandardCharsets.UTF_8);
            // MODE_PRIVATE replaces any existing file with the new content.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                out.write(bytes);
            }
        }
        catch(JSONException e)
        {
            throw new IOException(e);
        }
    }
}
