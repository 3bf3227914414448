/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves it back to a file. Each
 * job records its progress through setStatus, which keeps a volatile field for broadcasts and
 * persists the status name in SharedPreferences so the static helpers can query it from any
 * context. Results reach other components through local broadcasts and, for loads and expansions,
 * through AudioService callbacks. The static currentPlaylist carries a playlist from a load to
 * later expand and save jobs. A cancel intent is caught in onStartCommand on the main thread, so
 * it can flag the running loader or builder before the queued work reaches it.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on its worker thread, so jobs run in the order they
 * were started; only cancellation bypasses that queue.
 */
public class Audio370145_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the action strings below and returned by getActionPrefix; each action is
     * this prefix plus a suffix such as action.LOAD.
     */
    protected static final String ACTION_PREFIX = "com.example.audioplayer.Audio370145.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the STATUS
     * key.
     */
    protected static final String PREFS_NAME = "com.SampleDev.SibadLagiTampan.Audio370145.PlaylistManager";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions are built from the action prefix, so they share its namespace with the
     * intents this service accepts.
     */
    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Keys for extras that are read from incoming intents and written into outgoing broadcasts.
     */
    protected static final String EXTRA_PREFIX = "com.example.audioplayer.PlaylistManager.extra.";

    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preference key under which setStatus stores the status name and readStatus reads it.
     */
    protected static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance within the process; load and
     * expand jobs and setCurrentPlaylist set it, and expand and save jobs read it.
     */
    private static Playlist currentPlaylist; /** Default: null */

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these workers
     * cancelled while onHandleIntent uses them on the worker thread; the loader field is reused by
     * saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives every later check in this
     * instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Construct a new Audio370145_PlaylistManager.
     */
    public Audio370145_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio370145_PlaylistManager");
    }

    /**
     * Return a new Intent that could be used to invoke {@link Audio370145_PlaylistManager}
     * to load a playlist.
     *
     * @param context the application context
     * @param filename to read from
     * @return a new Intent
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service with the load action.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio370145_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /** No maximum age. */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // Because the age is 0, loadPlaylist skips its staleness test for intents built here.
        return intent;
    }

    /**
     * Load a Playlist from a file.  If the file can't be read, log the
     * exception.
     *
     * @param filename to read from
     * @param maxAgeInMilliseconds how many milliseconds into the past the last load
     *                             time can be before the playlist needs to be reloaded
     * @return Playlist or null
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMilliseconds) {
        Playlist result = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can reach
        // it and cancel it while readFile runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the read itself does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A cancelled load that throws nothing leaves result null and the status at
                // LOADING; a failed one reports ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked example: now 100000, timestamp 40000 and max age 50000 give an age of
                    // 60000, which is over the limit, so the status becomes STALE and result stays
                    // null. A negative age, meaning a timestamp later than now, counts as stale
                    // too.
                    final long ageInMilliseconds = now - loader.timestamp;

                    // A max age of zero or less turns the staleness test off, so any playlist that
                    // was read successfully is used.
                    if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0
                            || ageInMilliseconds > maxAgeInMilliseconds)) {
                        /** Too old; needs reloading. */
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist even when the job is later
                        // reported as cancelled.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        /** Hand the loaded playlist to the AudioService. */
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null unless the file was read without being cancelled or failing and was fresh enough.
        return result;
    }

    /**
     * Read the status from the preferences and return it.  If there is no
     * existing value, return PlaylistStatus.UNKNOWN.
     *
     * @param context context to get the SharedPreferences from
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Defaults to UNKNOWN when the preference file has no status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            // valueOf needs the exact enum name that setStatus wrote; any other stored string
            // makes it throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(
                    settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Return the action prefix for {@link Audio370145_PlaylistManager}.
     *
     * @return String
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the value of {@link #currentPlaylist}.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the shared playlist that later expand and save jobs start from.
        currentPlaylist = playlist;
    }

    /**
     * Save the given Playlist to a file.  If the file can't be saved, log
     * the exception.
     *
     * @param playlistToSave or null
     * @param filename to write to
     */
    private void savePlaylist(final Playlist playlistToSave,
                              final String filename) {

        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlistToSave == null || filename == null || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist in order to write it; because the field is assigned
            // here, onDestroy would see it, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    // The saved broadcast follows only a writeFile call that returned without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent local = new Intent();
                    local.setAction(BROADCAST_PLAYLIST_SAVED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(local);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then commits synchronously, so the persisted value is written
     * before the job goes on and the static status helpers see it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so a receiver can tell a cancel from a failure;
     * the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
        final Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            local.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(local);
    }

    /**
     * Return current playlist, which may be null.
     * return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true IFF the persisted status is PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted value rather than the field, so it works from any context without a
        // service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true IFF the persisted status is PlaylistStatus.LOADING or
     *         PlaylistStatus.EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        /** The status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING. */
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true IFF the current playlist is being saved or expanded.
     *
     * @return true IFF the current playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        /** The status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING. */
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; a pending or running load is, and
        // loadPlaylist and onHandleIntent pick that up. A pending or running builder is cancelled
        // in the same way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole load,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day, so a playlist read more than a day ago
                // comes back STALE.
                final long maxAgeInMilliseconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING and never reaches
                // the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING even if a playlist was produced; the expander is included
                    // because a cancel flags both workers.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one before receivers
                            // are told, so a receiver that sends ACTION_EXPAND in response finds
                            // it.
                            currentPlaylist = playlist;
                            local.putExtra(EXTRA_FILENAME, filename);
                            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(local);
                        }
                    }
                    else {
                        final Intent local = new Intent();
                        local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        local.putExtra(EXTRA_STATUS, status.name());
                        local.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(local);
                    }
                }
            }

            /** Expand the loaded Playlist. */
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before any check, so isExpanding and isSavingOrExpanding
                // report true while the resources are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local, so the rest of this job works on one playlist even if the
                // static field is replaced.
                final Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the job without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source playlist's id and name, and the lines
                            // below copy its author, image URL, description, link and folder onto
                            // it.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                // The four arrays come from the resource ids in the intent and are
                                // passed to addTracks in this order: files, titles, descriptions,
                                // track types.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.folder = playlistToExpand.folder;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, as with loading, since onStartCommand or
                    // onDestroy may cancel the builder during the build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The persisted status stays EXPANDED only until the optional save below,
                        // which moves it to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        /** Tell the AudioService about the playlist that was expanded. */
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            local.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(local);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, for example when no load has succeeded yet, the
                    // job reports ERROR_EXPANDING with neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            /** Save the current Playlist. */
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or ERROR_SAVING for a null
                // playlist or a null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }

            /** Cancelling is handled in onStartCommand. */
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel reaches the current job instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
