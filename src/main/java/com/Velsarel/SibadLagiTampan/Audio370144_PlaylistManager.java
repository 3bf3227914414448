/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it without
 * a service instance. A loaded or expanded playlist goes into the static currentPlaylist, which
 * EXPAND and SAVE then work on, so EXPAND needs an earlier LOAD or setCurrentPlaylist. CANCEL is
 * caught in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * builder; the worker checks these after its long steps.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370144_PlaylistManager extends IntentService {
    /**
     * Static, so every instance shares it: LOAD and EXPAND replace it, and SAVE and EXPAND read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile;
     * nothing resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest builder so onStartCommand and onDestroy can cancel it from the main thread
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the latest loader for the same reason; loadPlaylist and savePlaylist each replace it
     * with a new one.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The no-argument constructor lets the platform create the service, and the name labels its
     * worker thread.
     */
    public Audio370144_PlaylistManager() {
        super("Audio370144_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String src) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio370144_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", src);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns null when the file is missing, unreadable, or older than
    // pMaxAgeInMilliseconds (only checked when that value is > 0).
    private Playlist loadPlaylist(final String pFileName, final long pMaxAgeInMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before reading, so age is measured from the start of the
                // request. For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
                // before it, the file is stale.
                final long currentTime = System.currentTimeMillis();
                loader.readFile(this, pFileName);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled read returns null without changing status; onHandleIntent then sees
                // loader.isCancelled and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) return result;

                if (pMaxAgeInMilliseconds > 0) {
                    final long millisecondsOld = currentTime - loader.timestamp;
                    // A negative age, meaning a timestamp after the current time, is also treated
                    // as stale.
                    if (millisecondsOld < 0 || millisecondsOld > pMaxAgeInMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return result; // null
                    }
                }

                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result; // playlist
    }

    static PlaylistStatus readStatus(final ContextWrapper pContext) {
        final SharedPreferences prefs = pContext.getSharedPreferences("com.example.player.Audio370144.PlaylistManager",
                Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (null != prefs && prefs.contains("STATUS")) {
            final String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name; setStatus only stores name() values.
            result = PlaylistStatus.valueOf(statusText);
        }
        return result;
    }

    /**
     * Every action and broadcast string is built from this prefix, so senders and receivers must
     * use it to match.
     */
    public static String getActionPrefix() {
        return "com.example.audioplayer.Audio370144.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

    private void savePlaylist(final Playlist pPlaylist, final String pDestinationFileName) {
        if (null != pPlaylist && null != pDestinationFileName
                && !"".equals(pDestinationFileName)) {
            // The action.SAVE path has already set SAVING; it is set again here because EXPAND
            // with save also reaches this method.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pPlaylist);
            if (null != loader) {
                try {
                    loader.writeFile(this, pDestinationFileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent saved = new Intent();
                    saved.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
                            pDestinationFileName);
                    broadcastManager.sendBroadcast(saved);
                    // Returning here skips the shared failure path below; invalid arguments and an
                    // IOException both fall through to ERROR_SAVING.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pDestinationFileName, null);
    }

    private void setStatus(final PlaylistStatus pStatus) {
        // The field feeds broadcast extras, and the preference copy serves the static queries;
        // commit writes at once, so a reader sees the new value as soon as this returns.
        status = pStatus;
        final SharedPreferences prefs = getSharedPreferences("com.example.player.Audio370144.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", pStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * before calling; the filename and id extras are added only when non-null.
     */
    private void broadcastError(final String pFileName, final String pPlaylistId) {
        final Intent error = new Intent();
        error.setAction(getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
        if (null != pFileName) {
            error.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", pFileName);
        }
        if (null != pPlaylistId) {
            error.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static boolean isExpanding(final ContextWrapper pContext) {
        final PlaylistStatus status = readStatus(pContext);
        final boolean result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoading(final ContextWrapper pContext) {
        final PlaylistStatus status = readStatus(pContext);
        // EXPANDING counts as loading here.
        final boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSaving(final ContextWrapper pContext) {
        final PlaylistStatus status = readStatus(pContext);
        // EXPANDING also counts as saving here.
        final boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed by every broadcast this service sends, so it must be set before any intent is
        // handled, which onCreate ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // can't cancel during a save
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the builder is cancelled even while a save is running.
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent pIntent) {
        // The platform may pass a null intent, for example when it restarts the service; there is
        // nothing to do then.
        if (null == pIntent) {
            return;
        }

        final String action = pIntent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = pIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");

            // When the extra is missing the default is 86,400,000 ms, that is 24 hours;
            // createLoadIntent always sets it to 0.
            final long maxAge = pIntent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    1000 * 60 * 60 * 24);

            if (null == fileName || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked first, so a read cut short is reported as CANCELLED_LOADING
            // and not as not loaded.
            if (cancelled
                    || ((null != loader && loader.isCancelled()))
                    || ((null != expander && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

            } else if (null == loadedPlaylist) {
                final Intent notfound = new Intent();
                notfound.setAction(getActionPrefix()
                        + "broadcast.PLAYLIST_NOT_LOADED");
                notfound.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing was loaded, one of NOT_FOUND, STALE or ERROR_LOADING
                // as set in loadPlaylist.
                notfound.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS",
                        status.name());
                notfound.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
                        fileName);
                broadcastManager.sendBroadcast(notfound);

            } else {
                final Intent loaded = new Intent();
                if (null != loadedPlaylist) {
                    loaded.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed or cancelled load
                    // leaves the earlier playlist in place.
                    currentPlaylist = loadedPlaylist;
                    loaded.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
                            fileName);
                    loaded.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            }

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist before = currentPlaylist;
            Playlist after = null;
            if (null != before) {
                final String playlistId = before.id;
                // Each resource id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException otherwise, including for the default 0.
                final int urlsId = pIntent.getIntExtra(
                        "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                final int namesId = pIntent.getIntExtra(
                        "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = pIntent.getIntExtra(
                        "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesId = pIntent.getIntExtra(
                        "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = pIntent.getStringExtra(
                        "com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // A missing filename gives null, which passes this empty-string test; savePlaylist
                // then rejects null and reports ERROR_SAVING.
                final boolean save = (!"".equals(filename) && pIntent.getBooleanExtra(
                        "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false));

                // A CANCEL that arrived before this intent ran stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, before.id);
                    return;
                } else if (null != before) {
                    final Resources myAppResources = getResources();
                    if (null != myAppResources) {
                        expander = new Playlist.PlaylistBuilder(before.id,
                                before.name);
                        if (null != expander) {
                            final String[] urls = myAppResources
                                    .getStringArray(urlsId);
                            final String[] names = myAppResources
                                    .getStringArray(namesId);
                            final String[] descriptions = myAppResources
                                    .getStringArray(descriptionsId);
                            final String[] types = myAppResources
                                    .getStringArray(typesId);
                            // The new playlist keeps the id, name and folder of the current one,
                            // with the resource tracks added.
                            expander.folder = before.folder;
                            after = expander.addTracks(urls, names, descriptions, types)
                                    .build();
                        }
                    }
                }

                // A cancel during build is checked before the result, so even a built playlist is
                // dropped if the builder reports cancelled.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (null != after) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(after);

                    if (null != after) {
                        final Intent expanded = new Intent();
                        expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers reading
                        // getCurrentPlaylist see the expanded list.
                        currentPlaylist = after;
                        expanded.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
                                after.id);
                        broadcastManager.sendBroadcast(expanded);
                    }

                    if (save) {
                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(after, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is no id to report, so the error broadcast
                // carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing or empty filename makes savePlaylist report
            // ERROR_SAVING.
            savePlaylist(
                    currentPlaylist,
                    pIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent pIntent, final int pFlags,
                              final int pStartId) {
        if (null != pIntent) {
            final String action = pIntent.getAction();
            // This runs on the main thread while the worker may still be busy with an earlier
            // intent, which is why cancellation is done here and not in onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queue is drained, and onDestroy cancels any
                // loader or builder that is still running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }
}
