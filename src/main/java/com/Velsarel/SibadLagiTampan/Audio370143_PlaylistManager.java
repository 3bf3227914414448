package com.Velsarel.SibadLagiTampan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Velsarel.SibadLagiTampan.Playlist.PlaylistBuilder;
import com.Velsarel.SibadLagiTampan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

// This class performs all playlist management operations on a background thread.
public class Audio370143_PlaylistManager extends IntentService {
    // Tasks performed by the background thread:

    // Action to perform playlist loading.
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    // Action to perform playlist expansion.
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    // Action to perform playlist saving.
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    // Action to cancel all PlaylistManager operations.
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Broadcast when the background thread loads a playlist file.
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // Broadcast when the background thread expands a playlist.
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast when the background thread saves a playlist file.
    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // Broadcast when a playlist has not been loaded.
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast when a PlaylistManager operation fails or is cancelled.
    static final String BROADCAST_PLAYLIST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Playlist file name included as an intent extra.
    static final String EXTRA_FILENAME =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.FILENAME";
    // Maximum playlist age included as an intent extra.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Playlist ID included as an intent extra.
    static final String EXTRA_PLAYLIST_ID =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.PLAYLIST_ID";
    // Resource ID of the media URLs,
    // used to expand the current playlist.
    private static final String EXTRA_FILES_RES_ID =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.FILES_RES_ID";
    // Resource ID of the media titles,
    // used to expand the current playlist.
    private static final String EXTRA_TITLES_RES_ID =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.TITLES_RES_ID";
    // Resource ID of the media descriptions,
    // used to expand the current playlist.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Resource ID of the playlist track types,
    // used to expand the current playlist.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Tells whether the current playlist is to be saved after being expanded.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // PlaylistManager status.
    static final String EXTRA_STATUS =
            "com.Velsarel.SibadLagiTampan.PlaylistManager.extra.STATUS";

    // Milliseconds in one day, used to calculate playlist age.
    static final long DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L; // 24h*60min*60s*1000ms

    // Loads or saves a playlist in the background.
    private volatile PlaylistLoader loader;
    // Expands a playlist in the background.
    private volatile PlaylistBuilder expander;

    // Current playlist.
    private static Playlist currentPlaylist;

    // A PlaylistManager action has been cancelled.
    private volatile boolean cancelled;

    // Used to broadcast the intents from the PlaylistManager thread.
    private LocalBroadcastManager broadcastManager;

    // The PlaylistManager status.
    private volatile PlaylistStatus status
            = PlaylistStatus.UNKNOWN;

    // Creates an intent used for loading the media playlist on the background thread.
    static Intent createLoadIntent(final Context context, final String fileName) {
        // Passes 0 as the maximum age, which turns the age check off; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        Intent intent = new Intent(ACTION_LOAD,
                null, context,
                Audio370143_PlaylistManager.class);
        // Store file name.
        intent.putExtra(EXTRA_FILENAME,
                fileName);
        // Store the maximum age in milliseconds.
        // If 0 the playlist age is not checked.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    } // createLoadIntent

    // Sets the PlaylistManager status.
    private void setStatus(final PlaylistStatus status) {
        // The field is for this instance; the preferences copy lets the static getStatus read the
        // status from any ContextWrapper in the app.
        this.status = status;
        // File name and "STATUS" key must match getStatus, or readers always see UNKNOWN.
        SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.Audio370143.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is readable as soon as this
                // returns.
                editor.commit();
            } // if
        } // if
    } // setStatus

    // Returns the current PlaylistManager status.
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Gives UNKNOWN if no status was ever stored.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.audioplayer.Audio370143.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored text must be the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name, such as one stored before a
                // constant was renamed.
                status = PlaylistStatus.valueOf(value);
            } // if
        } // if
        return status;
    } // getStatus

    // Intent action is used to generate action strings.
    public static String getActionPrefix() {
        // Static so the static action and broadcast constants can call it during class
        // initialization. Changing it renames every action and broadcast, and receivers must
        // match.
        return "com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.";
    } // getActionPrefix

    // Loads the playlist file and creates a playlist.
    private Playlist loadPlaylist(String fileName,
                                  long maxAgeInMillis) {
        // Loaded playlist.
        Playlist playlist = null;

        // Create a playlist loader.
        loader = new PlaylistLoader();

        if (loader != null) {
            // Age is measured from the time taken before the load. Example: max age 86400000 (one
            // day) and a timestamp 90000000 ms older gives age 90000000, so the status is STALE
            // and null is returned. A timestamp later than that time gives a negative age, which
            // also counts as stale.
            try {
                // Current time, used to calculate the playlist age.
                long debugTimeBefore = System.currentTimeMillis();

                // Load lines from the playlist file.
                loader.readFile(this,
                        fileName);

                // PlaylistLoader error occurred?
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    // Only a failure gets a status of its own.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } // if PlaylistLoader error occurred.
                else {
                    // Get playlist age in milliseconds.
                    long ageMillis = (debugTimeBefore
                            - loader.timestamp);

                    // Calculate the age only if the max. age is greater than zero.
                    if (maxAgeInMillis > 0
                            // AND the playlist has been created before this loading call
                            // OR the playlist exceeds maximum allowed age?
                            && (ageMillis < 0
                            || ageMillis > maxAgeInMillis)) {
                        // Set status.
                        setStatus(PlaylistStatus.STALE);
                    } // if the playlist age exceeds the maximum
                    else {
                        // Create playlist from loaded data.
                        playlist = loader.createPlaylist(this);

                        // Set status.
                        setStatus(PlaylistStatus.FRESH);

                        // Inform AudioService that a playlist has been loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } // if the playlist age doesn't exceed the maximum
                } // if no PlaylistLoader error occurred
            } // try
            catch (FileNotFoundException e) {
                // Set status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } // catch
            catch (IOException e) {
                // Reached for IOExceptions other than FileNotFoundException; that catch has to
                // stay first because it is a subclass.
                e.printStackTrace();
                // Set status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // catch
        } // if not a problem

        // Null when the file is stale, missing or unreadable, or when the loader was cancelled or
        // failed. A cancel leaves the status as the caller set it.
        return playlist;
    } // loadPlaylist

    // Saves the playlist.
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        // A null playlist or a null or empty file name skips saving and reports ERROR_SAVING.
        if (playlist != null
                && fileName != null
                && !"".equals(fileName)) {
            // Set status.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, so a later cancel or onDestroy acts on this save.
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            } // if a problem

            // Success broadcasts SAVED and returns. An IOException falls through to the
            // ERROR_SAVING broadcast below.
            try {
                // Save lines to the playlist file.
                loader.writeFile(this,
                        fileName);

                // Set status.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Include the play list file name.
                intent.putExtra(EXTRA_FILENAME,
                        fileName);
                broadcastManager.sendBroadcast(intent);
                // Without this return, a successful save would also broadcast an error.
                return;
            } // try
            catch (IOException e) {
                e.printStackTrace();
            } // catch
        } // if not a problem

        // Set status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast playlist saving error.
        broadcastError(fileName, null);
    } // savePlaylist

    // Broadcasts the error info.
    private void broadcastError(String fileName, String playlistId) {
        // Sends the status field as it is now, so callers must call setStatus before this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the PlaylistManager status.
        intent.putExtra(EXTRA_STATUS,
                status.name());
        // File name and playlist ID are optional extras; receivers must allow either to be
        // missing.
        if (fileName != null) {
            // Include the play list file name.
            intent.putExtra(EXTRA_FILENAME,
                    fileName);
        } // if fileName supplied
        if (playlistId != null) {
            // Include the play list ID.
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        } // if playlistId supplied
        broadcastManager.sendBroadcast(intent);
    } // broadcastError

    // Getter for the currentPlaylist.
    static Playlist getCurrentPlaylist() {
        // Static so the playlist outlives each service instance, which stops once its queue is
        // empty.
        return currentPlaylist;
    } // getCurrentPlaylist

    // Is the expanding task in progress?
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    } // isExpanding

    // Is the loading task in progress?
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Also true while expanding.
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    } // isLoading

    // Is the saving or expanding task in progress?
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    } // isSavingOrExpanding

    // Required default constructor.
    public Audio370143_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio370143_PlaylistManager.class.getSimpleName());
    } // PlaylistManager

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    // Does most of the initialization that Activity.onCreate would do in an Activity.
    @Override
    public void onCreate() {
        super.onCreate();

        // Set here, before any intent is handled, because every broadcast path uses it. Local
        // broadcasts reach only receivers inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    // Cancels ongoing background tasks when the Service is destroyed.
    @Override
    public void onDestroy() {
        // If the background task is busy, cancel it.
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING, so a running save is not marked cancelled here; ACTION_CANCEL
            // in onStartCommand has no such check.
            if (loader != null) {
                if (loader.isRunning()
                        || loader.isPending()) {
                    loader.state
                            = PlaylistLoader.LoaderState.CANCELLED;
                } // if the background task is busy
            } // if there is a background task
        } // if
        if (expander != null) {
            if (expander.isRunning()
                    || expander.isPending()) {
                // Cancel the expander.
                expander.cancel();
            } // if the background task is busy
        } // if there is a background task
        // Called last; the superclass then shuts down the worker thread.
        super.onDestroy();
    } // onDestroy

    // Functionality invoked if the background thread handles an intent.
    // Is called from the background thread,
    // i.e., a new thread different from the main thread.
    // This method is invoked on the worker thread with a request to process.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time, in arrival order. The status is
        // persisted before the work starts, so isLoading and isSavingOrExpanding see it during the
        // work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set status.
                setStatus(PlaylistStatus.LOADING);

                // Extract the media playlist file name.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Extract the maximum playlist age in milliseconds.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        // Default max. playlist age is 1 day.
                        DAY_IN_MILLISECS);

                // A null or empty file name is reported as ERROR_LOADING without touching the
                // file.
                if (fileName != null
                        && !"".equals(fileName)) {
                    // Try loading the media playlist.
                    Playlist playlist = loadPlaylist(fileName,
                            maxAgeInMillis);

                    // Has the loading task been cancelled?
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        // Set status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast playlist loading error.
                        broadcastError(fileName, null);
                    } // if the loading task has been cancelled
                    // Playlist loaded successfully.
                    else if (playlist != null) {
                        // Send a broadcast to notify all receivers about the loaded playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the newly loaded playlist.
                            currentPlaylist = playlist;
                            // Include the play list file name.
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    fileName);
                            // Include the play list ID.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            // currentPlaylist is assigned before this send, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } // if not a problem
                    } // if playlist successfully loaded
                    // Failed to load playlist.
                    else {
                        // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Include the PlaylistManager status.
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        // Include the play list file name.
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } // if playlist not loaded
                } // fileName supplied
                else {
                    // Set status.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast playlist loading error.
                    broadcastError(fileName, null);
                } // no fileName supplied
            } // loading intent
            else if (ACTION_EXPAND.equals(action)) {
                // Set status.
                setStatus(PlaylistStatus.EXPANDING);

                // ID of the playlist to be expanded.
                String playlistId = null;

                // Reference to the existing playlist.
                Playlist playlistExisting = currentPlaylist;

                // Expanding works only on a playlist already held in currentPlaylist; otherwise
                // ERROR_EXPANDING is reported without a playlist ID.
                if (playlistExisting != null) {
                    // Store the playlist ID.
                    playlistId = playlistExisting.id;

                    // Extract the media URLs resource ID.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    // Extract the media titles resource ID.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    // Extract the media descriptions resource ID.
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    // Extract the media track types resource ID.
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    // Extract the file name under which to save the expanded playlist.
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Extract the flag telling whether the expanded playlist should be saved.
                    boolean saveAfterExpanding = ("".equals(fileName)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));

                    // The save flag is forced false for an empty file name but not for a null one.
                    // A null name with the flag set reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    Playlist playlistExpanded = null;

                    // Set on the main thread by onStartCommand; volatile, so this thread sees it.
                    if (cancelled) {
                        // Set status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast playlist expanding error.
                        broadcastError(null, playlistExisting.id);
                        return;
                    } // if the expanding task has been cancelled
                    else {
                        // Expand the existing playlist.
                        if (playlistExisting != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander replaces any earlier one, so cancel and onDestroy
                                // act on this run.
                                expander = new PlaylistBuilder(playlistExisting.id,
                                        playlistExisting.name);
                                if (expander != null) {
                                    // All four resource IDs must name string arrays. A missing
                                    // extra gives 0, for which getStringArray throws
                                    // Resources.NotFoundException.
                                    String files[] = resources.getStringArray(filesResId),
                                            titles[] = resources.getStringArray(titlesResId),
                                            descriptions[] = resources.getStringArray(descriptionsResId),
                                            trackTypes[] = resources.getStringArray(trackTypesResId);

                                    // Copy the playlist's assets folder.
                                    expander.folder = playlistExisting.folder;

                                    playlistExpanded = expander.addTracks(files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                } // if expander instantiated
                            } // if resources retrieved
                        } // if playlist loaded
                    } // if the expanding task has not been cancelled

                    // Cancellation takes priority over any result the expander returned.
                    if (expander != null
                            && expander.isCancelled()) {
                        // Set status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast playlist expanding error.
                        broadcastError(null, playlistId);
                    } // if the expanding task has been cancelled
                    else if (playlistExpanded != null) {
                        // Set status.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform AudioService that a playlist has been expanded.
                        AudioService.onPlaylistExpanded(playlistExpanded);

                        // Send a broadcast to notify about the expanded playlist.
                        if (playlistExpanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the expanded playlist.
                            currentPlaylist = playlistExpanded;
                            // Include the play list ID.
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlistExpanded.id);
                            // currentPlaylist is replaced before this send. The optional save
                            // comes after it, so EXPANDED is broadcast first and the status then
                            // moves through SAVING to SAVED or ERROR_SAVING.
                            broadcastManager.sendBroadcast(expandedIntent);
                        } // if not a problem
                        // Should the expanded playlist be saved?
                        if (saveAfterExpanding) {
                            // Try to save the expanded playlist.
                            savePlaylist(playlistExpanded,
                                    fileName);
                        } // if the expanded playlist should be saved
                    } // if playlist expanded successfully
                    // Failed to expand playlist.
                    else {
                        // Set status.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast playlist expanding error.
                        broadcastError(null, playlistId);
                    } // if playlist not expanded
                } // if an existing playlist supplied
                else {
                    // Set status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast playlist expanding error.
                    broadcastError (null, null);
                } // no existing playlist supplied
            } // expanding intent
            else if (ACTION_SAVE.equals(action)) {
                // Set status.
                setStatus(PlaylistStatus.SAVING);

                // Extract the media playlist file name from the saving intent.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Save existing playlist.
                savePlaylist(currentPlaylist,
                        fileName);
            } // saving intent
            else if (ACTION_CANCEL.equals(action)) {
                // No action required - a member is set in onStartCommand.
            } // cancelling intent
        } // if not a problem
    } // onHandleIntent

    // Is called every time a client starts the service by calling startService.
    // In this method we check the Intent - an input parameter -
    // and the action that has been passed with the Intent.
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a task already
        // running on the worker thread. The queued ACTION_CANCEL itself does nothing in
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            // The cancelled flag is never reset, so it stays true for the rest of this service
            // instance.
            if (ACTION_CANCEL.equals(action)) {
                // PlaylistManager actions have been cancelled.
                cancelled = true;

                // Cancel the background tasks.
                if (loader != null) {
                    loader.state
                            = PlaylistLoader.LoaderState.CANCELLED;
                } // if there is a background task
                if (expander != null) {
                    // Cancel the expander.
                    expander.cancel();
                } // if there is a background task

                // Stops the service once this start request is handled; onDestroy then cancels any
                // busy loader or expander.
                stopSelf();
            } // cancelling intent
        } // if
        // The superclass call queues the intent for onHandleIntent and supplies the start mode.
        return super.onStartCommand(intent,
                flags,
                startId);
    } // onStartCommand
}
// PlaylistManager
