/*
 * Fills its list one of two ways. With expandable track arrays, onCreate asks
 * Audio370140_PlaylistManager to load a saved list, which answers by local broadcasts received
 * only between onStart and onStop; otherwise the list is built at once. A not-loaded answer or the
 * refresh item starts an expand that saves its result. Track info uses two managed dialogs:
 * showing the wait dialog makes onPrepareDialog start one lookup, and each lookup's callback or
 * posted runnable removes that dialog, fills the trackInfo fields and shows the info dialog.
 * pendingTask and trackInfoItem describe the one lookup in flight.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A playlist screen that shows its tracks and, for each, the track info its lookups find. Its
 * list is built from its track arrays, or loaded, expanded and saved by Audio370140_PlaylistManager.
 */
public class Audio370140 extends AndromoActivity implements
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Sent to the manager both when loading and when saving after an expand, so a saved list is
     * found again under the same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio370140_playlist.json";
    /**
     * Set as playlistPath on every builder here, in both the direct path and the expand path.
     */
    private static final String PLAYLIST_PATH = "Audio370140/playlist_837328_633959_370140";
    /**
     * Every extra key below is this prefix plus a name, e.g. the prefix followed by FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.example.SibadLagiTampan.PlaylistManager.extra.";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, one day. It is sent with the load request as
     * the maximum age of a saved list.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Group id of the context menu's info entry. onContextItemSelected matches on this group,
     * because the item id carries the track position.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * The two dialog ids must differ, because onCreateDialog and onPrepareDialog choose their
     * branch by id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static and shared by every instance. It looks only at the theme name and the SDK level.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Created during construction, on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered. onStart and onStop check it, so the receiver is never
     * registered twice or unregistered when absent.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Decided once in onCreate. onCreateOptionsMenu adds the refresh item only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is built. Until then setRefreshing only records the state in refreshing,
     * and onCreateOptionsMenu applies it.
     */
    private MenuItem refreshItem;
    private boolean refreshing;

    // Track info: the item being looked up, its lookup, and what the info dialog shows.
    private View trackInfoView;
    /**
     * Read when the wait dialog is prepared. It is null when the position had no item, and after a
     * lookup ends.
     */
    private AudioItem trackInfoItem;
    /**
     * Kept so that cancelling the wait dialog, or destroying the screen, can cancel the running
     * lookup.
     */
    private BackgroundTask pendingTask;
    /**
     * True from just before the info dialog is shown until it is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The live stream whose lookup failed last, which is not asked again.
    volatile String lastHtml;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio370140_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // An expandable list comes from the manager: loaded if saved within a day, else expanded.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio370140_track_types, R.array.Audio370140_track_files);
        if (playlistExpandable) {
            // The intent names the manager class, so only that service gets it. Its answer returns
            // as a local broadcast handled by PlaylistManagerReceiver.
            Intent intent = new Intent(Audio370140_PlaylistManager.getActionPrefix() + "action.LOAD", null, this,
                    Audio370140_PlaylistManager.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
            intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE_MILLISECS);
            startService(intent);
        } else {
            // Without expansion, the list is built synchronously from the four arrays and shown
            // before onCreate returns.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.playlistPath = PLAYLIST_PATH;
            builder.ownerClassName = getClass().getName();
            showPlaylist(builder.addTracks(this, R.array.Audio370140_track_files, R.array.Audio370140_track_titles,
                    R.array.Audio370140_track_descriptions, R.array.Audio370140_track_types).build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart can run many times. The null check keeps a single receiver registered.
        if (playlistManagerReceiver == null) {
            String broadcast = Audio370140_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addAction(broadcast + "ERROR");
            // Added so that broadcasts carrying the default category still match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            // While stopped no receiver is registered, so a broadcast sent between onStop and the
            // next onStart does not reach this screen.
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and forgotten before the platform teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        hideTrackInfoProgress();
        super.onDestroy();
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The first list creates the adapter. Later lists, such as after a refresh, are swapped
        // into the same adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370140);
            // This screen plays nothing and keeps no downloads.
            adapter.showPlaybackEntries = false;
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    // Expands the list again from the track arrays in the background, and saves it when done.
    private void expandPlaylist() {
        // The builder gets only a path and an owner, with no tracks added, and becomes the
        // manager's current list before the expand request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = PLAYLIST_PATH;
        builder.ownerClassName = getClass().getName();
        Audio370140_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Audio370140_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Audio370140_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio370140_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio370140_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio370140_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio370140_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays on until PLAYLIST_EXPANDED, PLAYLIST_LOADED or ERROR arrives.
        setRefreshing(true);
    }

    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshItem != null) {
            // A fresh ProgressBar as action view turns the item into a spinner, and null restores
            // the plain item.
            refreshItem.setActionView(refreshing ? new ProgressBar(this) : null);
        }
    }

    // The manager's answers: a loaded or expanded list is shown; an unloaded one is expanded.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String broadcast = Audio370140_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                // When the current list is null the shown list is left as it was, but the spinner
                // is still cleared.
                if (Audio370140_PlaylistManager.getCurrentPlaylist() != null) {
                    showPlaylist(Audio370140_PlaylistManager.getCurrentPlaylist());
                }
                setRefreshing(false);
            } else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // A not-loaded answer starts an expand, which also turns the spinner on.
                expandPlaylist();
            } else if ((broadcast + "ERROR").equals(action)) {
                setRefreshing(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (playlistExpandable) {
            refreshItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
            // Reapplies the stored state, so a refresh started before the menu existed shows its
            // spinner once the item is added.
            setRefreshing(refreshing);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh expands again even when a list is shown. The new list replaces the old one when
        // PLAYLIST_EXPANDED arrives.
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrackClick(int position) {
        showTrackInfo(position);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // When playlist is null, or getItem gives null, no header and no entries are added.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        // The position is stored as the item id, so onContextItemSelected gets it back from
        // getItemId; e.g. position 4 gives item id 4.
        menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The match is on the group, because the item id holds a position and is not fixed.
        if (item.getGroupId() == MENU_TRACK_INFO) {
            showTrackInfo(item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Opens the wait dialog, which starts the lookup for the track.
    private void showTrackInfo(int position) {
        // A null item is still passed on. Showing the wait dialog then ends in the no-info toast.
        trackInfoItem = (playlist != null) ? playlist.getItem(position) : null;
        // showDialog calls onPrepareDialog on every showing, and that is where the lookup starts.
        showDialog(DIALOG_GETTING_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Kept in trackInfoView so updateTrackInfoViews can fill it. Until this runs, that
            // method does nothing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag. The managed dialog is kept and
                            // reused by the next showDialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the wait cancels the lookup.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup, clears the in-flight state and removes the
                    // dialog, so it is built anew the next time it is shown.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                    }
                    hideTrackInfoProgress();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The views are refilled from the fields on every showing, because the managed dialog
            // keeps its view between showings.
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Every showing of the wait dialog starts one lookup for trackInfoItem, so
            // trackInfoItem must be set before showDialog.
            startLookup(trackInfoItem);
        }
    }

    // Looks the item up: a live stream on its server, unless it failed before; tags otherwise.
    private void startLookup(AudioItem item) {
        if (item == null) {
            // Posted to the handler, so the wait dialog is removed after onPrepareDialog returns
            // rather than during it.
            handler.post(new ShowNoInfoRunnable(this));
        } else if (item.trackType.isLiveStream()) {
            // When the url equals lastHtml, no request is made and only the title and description
            // are shown.
            if (item.url.equals(lastHtml)) {
                handler.post(new ShowTrackInfoRunnable(this, item));
            } else {
                LiveMetadataTask task = new LiveMetadataTask(new TrackDataListener(this, item));
                // Stored before execute, so a cancel that comes right after can reach the task.
                pendingTask = task;
                task.execute(item.url);
            }
        } else if (item.isAsset()) {
            try {
                // Assets are opened relative to the playlist's folder when it is non-empty, e.g.
                // folder "music" and url "a.mp3" open "music/a.mp3". An empty folder opens the url
                // as it is.
                AssetFileDescriptor descriptor = getAssets().openFd(
                        (playlist.folder.length() > 0) ? playlist.folder + "/" + item.url : item.url);
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoHandler(this, item));
                pendingTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                // If the asset cannot be opened, no task starts, the in-flight state is cleared
                // and the failure toast is posted.
                hideTrackInfoProgress();
                handler.post(new ShowNoInfoRunnable(this));
            }
        } else {
            // An item that is neither a live stream nor an asset has its tags read from its url.
            RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoHandler(this, item));
            pendingTask = task;
            task.execute(item.url);
        }
    }

    // Shows what the live stream's server told of it: its song and its listeners.
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The wait dialog is removed and the fields are reset before new values go in, so nothing
        // from an earlier track remains.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        resetTrackInfo();
        hideTrackInfoProgress();
        trackInfoTitle = item.title;
        // Compared by reference with ShoutcastInfo.empty(). Null, or that same object, leaves only
        // the title and description set.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // With a song title the heading gets a blank line and then the song, e.g. "Radio"
                // and "Tune" give "Radio", an empty line, then "Tune".
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            // A serverStatus of 0 reads as offline and any other value as online. Listener counts
            // and bitrate follow, one formatted line each.
            trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoDescription = item.description;
        updateTrackInfoViews();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    // Clears the track info fields before a lookup's result fills them.
    void resetTrackInfo() {
        // The chained assignment sets all six fields to the same empty string.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // Fills the info dialog's views from the fields; a section with no text is hidden.
    void updateTrackInfoViews() {
        // Before the info dialog is created there is no view, so the fields are only stored.
        // onPrepareDialog fills the views when the dialog is shown.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        // Each section hides its heading, divider line and text together when the text is null or
        // empty.
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // Scrolls back to the top, so a dialog reused after a long description opens at its start.
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty count alike, e.g. a year of "" hides the year heading, line and text.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when the section is hidden, so a hidden section never keeps text
        // from an earlier track.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    // Forgets the finished lookup, so that cancelling the wait dialog finds none running.
    void hideTrackInfoProgress() {
        // Only drops the references. It cancels no task and touches no dialog.
        pendingTask = null;
        trackInfoItem = null;
    }

    /**
     * Passes fetched data to the activity; keeps the HTML only for ERROR_BAD_PAGE and
     * ERROR_REQUEST_FAILED.
     */
    static final class TrackDataListener implements LiveMetadataTask.DataListener {
        final Audio370140 activity;
        final AudioItem item;

        TrackDataListener(Audio370140 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDataReceived(ShoutcastInfo result) {
            // A result goes to the two-argument showTrackInfo, which also fills the Shoutcast
            // section.
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onDataError(String html, int code) {
            // Any other code returns without touching lastHtml, so an earlier value stays.
            if ((code != LiveMetadataTask.ERROR_BAD_PAGE) && (code != LiveMetadataTask.ERROR_REQUEST_FAILED))
                return;
            this.activity.lastHtml = html;
        }
    }

    /**
     * Carries the item into the tag lookup's callback, because the TrackInfo supplies only artist,
     * album and year.
     */
    static final class TrackInfoHandler implements TrackInfoCallback {
        final Audio370140 activity;
        final AudioItem item;

        TrackInfoHandler(Audio370140 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Title and description always come from the item. A null trackInfo blanks artist, album and
         * year. The wait dialog is removed first, so a later showDialog builds that dialog anew.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            this.activity.showingTrackInfo = true;
            this.activity.hideTrackInfoProgress();
            // Showing the info dialog runs onPrepareDialog, which fills the views again from the
            // fields just set.
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Same result as a null TrackInfo in the TrackInfoCallback, except the progress is hidden before
     * the fields are set rather than after.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio370140 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio370140 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Posted from startLookup, so it runs after the wait dialog has been prepared.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.resetTrackInfo();
            this.activity.hideTrackInfoProgress();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Failure path: removes the wait dialog and shows a long toast only.
     */
    static final class ShowNoInfoRunnable implements Runnable {
        final Audio370140 activity;

        ShowNoInfoRunnable(Audio370140 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // removeDialog rather than dismiss, so the wait dialog is built again the next time it
            // is shown.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
