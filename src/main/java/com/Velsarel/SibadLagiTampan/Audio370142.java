package com.Velsarel.SibadLagiTampan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows one playlist, drives AudioService through intents and a binding, and follows the audio
 * service, the playlist manager and the ringtone service through local broadcasts.
 */
public class Audio370142 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    int appIndex = -1;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean autoPlayPending;

    private PlayerType playerType = PlayerType.STREAM;
    private CacheCallback cacheCallback = null;

    private String statusText; // Stores status text when
    // TextView is not available.

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    ///
    // This class provides a BroadcastReceiver which
    // can be used to provide status updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // We don't do anything unless we're playing
            // this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state of the service has changed.
            // We need need to determine the PlaybackState.
            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws for a null or unknown name, so every STATE_CHANGED broadcast
                // must carry the exact name of a PlaybackState constant.
                final String stateText = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Preparing: {
                        // Display the title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the Pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();

                        // Reset the clock
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Show the Play buttons
                        updatePlayPauseButtons(false);

                        // Blink the time to indicate paused state
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped: {
                        // The player has been reset. We need to
                        // update the UI to reflect this.
                        if (null == seekBar) {
                            // onStop nulls the seekBar field, so it may have to be looked up again
                            // here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Update the button bar
                        updatePlayPauseButtons(false);

                        // Disable blinking
                        stopBlinking();

                        // The title is cleared only when it shows something other than the "no
                        // track" placeholder, so the placeholder stays on screen.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's state follows the
                // service. recyclerView is set in onCreate and is not checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Position changed
            else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi takes from getDuration. A missing extra shows 0.
                    final int pos = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            // The now playing text has changed.
            else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" placeholder. While the service is
                // stopped, an incoming text is blanked unless the title already shows the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            // The track has changed.
            else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    } // End of AudioServiceReceiver class


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed; its row shows it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    } // End of AudioCacheServiceReceiver class

    //
    // This class provides a BroadcastReceiver which
    // can be used to provide status updates from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the playlist has been loaded, update the recycler view.
            if ("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the audio service's current playlist
                // matches this activity's playlist.
                boolean playlistMatches = true;

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. A bound service with no playlist at all counts as a
                // match.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistMatches = false;
                }

                // Save the repeat mode and shuffle mode before replacing the playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Reload the playlist from the same object that the PlaylistManager loaded.
                Playlist lastPlaylist = Audio370142_PlaylistManager.getLastPlaylist();

                if (null != lastPlaylist) {
                    playlist = lastPlaylist;

                    // Restore the repeat mode and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the service already exists, update the service's playlist.
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    updateAdapter();

                    // Update the indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the playlist back right after loading, so the restored modes are
                    // stored with it. The expanded branch below skips this because the expand
                    // request sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // playlistMatches was taken before the swap, so the service is also handed the
                    // freshly loaded object after syncServicePlaylist has run.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Track to seek to.
                    }

                    updatePlaybackUi();

                    // Resume blinking as necessary
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the time to indicate paused state
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the playlist could not be loaded,
            // expand the playlist resources.
            else if ("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays. The
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = true;

                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistMatches = false;
                }

                // Save the repeat mode and shuffle mode before replacing the playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Reload the playlist from the same object that the PlaylistManager expanded.
                Playlist lastPlaylist = Audio370142_PlaylistManager.getLastPlaylist();

                if (null != lastPlaylist) {
                    playlist = lastPlaylist;

                    // Restore the repeat mode and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the service already exists, update the service's playlist.
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    updateAdapter();

                    // Update the indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Track to seek to.
                    }
                }

                // Make sure the refresh animation is no longer playing
                stopRefreshAnimation();
            }
            // If the playlist is saved, do nothing.
            else if ("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing for now.
            }
            else if ("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.ERROR".equals(action)) {
                String pmStatusName =
                        intent.getStringExtra("com.SampleDev.SibadLagiTampan.PlaylistManager.extra.STATUS");
                if (pmStatusName != null) {
                    // Enum.valueOf throws for a name that matches no PlaylistStatus constant, so
                    // the manager must send a constant's exact name.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(pmStatusName);
                    switch (pmStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // End of PlaylistManagerReceiver class

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // End of SetRingtoneReceiver class

    private static boolean initialized = true;

    /**
     * Background pass that reconciles the cache service's per-URL status with the files on disk
     * and with the item the audio service is playing. The activity field must be assigned before
     * execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio370142 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Only sync when there is a playlist and a cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean fileCacheEnabled = CachePreferences.isCacheEnabled();
                boolean useQueue = CachePreferences.isQueueEnabled();

                // How this works depends on whether or not the audio service is available.
                if (activity.audioService != null) {
                    // Placeholder used when the service plays a different playlist. Every later
                    // use of isCurrentItem is paired with equalPlaylists, so no entry counts as
                    // current in that case.
                    AudioItem currentItem = AudioItem.empty();
                    final boolean equalPlaylists = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (equalPlaylists) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();

                    // Fetch status for each item on the playlist that is in the cache.
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked once per item, so onStop's cancel(true) ends the
                        // loop before the next item.
                        if (isCancelled()) {
                            break;
                        }

                        // Get the item
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUrl = item.url;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.isKnown(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                                // A pinned item is marked unavailable when the file cache is off
                                // or its file has gone; a present file changes nothing.
                                if (cacheItem.available) {
                                    // If the cache file cannot be found, it's no longer available
                                    if (!(fileCacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(itemUrl, false /* available */);
                                        changed = true;
                                    }
                                }
                                // Else, the item is available if the file is in the cache
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (fileCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(itemUrl, true /* available */);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued items are re-enqueued only while queueing is on, and only
                                // when they are cacheable and not live streams.
                                if (useQueue && status == CacheItem.CacheStatus.QUEUED) {
                                    // If it's queued and it's cacheable, queue it.
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.cacheService.enqueueDownload(item.url);
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // If we're playing and it's not the current item or not the current playlist
                                    if (!equalPlaylists || !isCurrentItem) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If it's the current item and
                            // the playlists match, get
                            // the item's status from the service.
                            if (equalPlaylists && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } // end of for(int i = 0; i < size; ++i)
                } // end of if(activity.audioService != null)

                // Otherwise, fetch status for each item on the playlist that is in the cache.
                else {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get the item
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUrl = item.url;

                            if (activity.cacheService.isKnown(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                                if (cacheItem.available) {
                                    // If the cache file can be found, nothing changes
                                    if (fileCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        // continue skips setting the changed flag, because nothing
                                        // was modified for this item.
                                        continue;
                                    }

                                    activity.cacheService.setAvailable(itemUrl, false /* available */);
                                }
                                // Else, the file is available if the file is in the cache
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (fileCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(itemUrl, true /* available */);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    // Items in any other status are left untouched and do not set
                                    // the changed flag.
                                    continue;
                                }

                                // Set the flag.
                                changed = true;
                            }
                        }
                    } // end of for(int i = 0; i < size; ++i)
                } // end of else(activity.audioService is null)
            } // end of if(activity.playlist != null && activity.cacheService != null)
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Always a non-null Boolean, which onPostExecute unboxes without a null check.
            return (new Boolean(changed));
        } // end of doInBackground() method

        @Override
        protected final void onCancelled() {
        }

        // This method executes on the UI thread, so
        // we can access references to the recycler.
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // The list is redrawn only when at least one status changed during the pass.
            if (!isCancelled()) {
                // Update the layout
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } // end of if(!isCancelled())
        } // end of onPostExecute() method
    } // End of CacheSyncTask class

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager = null;
    private CacheSyncTask cacheSyncTask = null;

    private boolean playlistIsExpandable;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private int toolbarColor; // color of toolbar background

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    private Toast toast = null;

    // Colors used for the player controls and indicators.
    private int activeColor = 0xDFFFFFFF; // Active color.
    private int inactiveColor = 0xDFFFFFFF; // Inactive color.

    private AudioService audioService; // Service which controls playback.

    // Track states using these flags.
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // A flag, true if the ringtone menu option is offered
    private boolean ringtoneEnabled = true;

    // A flag, true if the notification sound menu option is offered
    private boolean notificationEnabled = true;

    // A flag, true if the alarm sound menu option is offered
    private boolean alarmEnabled = true;

    // A flag, true if the share menu option is offered for tracks
    private boolean shareEnabled = true;

    // A flag, true if the share option menu item is enabled
    private boolean shareMenuEnabled = true;

    // Whether the blinking current time is shown on the next blink
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    // For handling device rotation
    private int displayRotation = -1;

    // For handling permission requests and the initial track
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private int autoPlayTrackIndex = -1;

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    private View trackInfoView;
    BackgroundTask pendingTask;
    /**
     * Compared with a stream URL by isHtmlChanged and kept across rotation under "LastBad7Html".
     */
    volatile String lastHtml;

    ///
    // Returns a title for the activity for analytics.
    // This is used by AndromoActivity subclasses.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370142_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Returns the parent classes for this activity.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Update the seekbar and current time view.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int curPos = audioService.getCurrentPosition();

                    // -1 means the service has no position, and the time shows "0:00".
                    if (-1 != curPos) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }

                    // Continue only if we're still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility; blinkVisible starts false, so the first tick hides the
            // time.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    ///
    // Handler for user clicks on the controls and indicators.
    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();

            // The play button hands the playlist over and plays its current index, or index 0 with
            // no playlist.
            if (id == R.id.play) {
                if (null != audioService) {
                    // Hand the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // Track to seek to.

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentTrack = 0;

                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Analytics event name and label
                    String event = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent rewindIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(rewindIntent);
                } else if (null != playlist) {
                    // Update the playlist.
                    playlist.moveToPrevious();

                    // Tell the adapter to update the items.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent fastForwardIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(fastForwardIntent);
                } else if (null != playlist) {
                    // Update the playlist.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    if (null != playlist) {
                        // Tell the adapter to update the items.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // If the shuffle mode is off, turn it on.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                // Otherwise, turn off the shuffle mode
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // A tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    // If the repeat mode is off, turn it to repeat current track
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    // If the repeat mode is on one track, turn it to repeat all tracks
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    // If the repeat mode is all items, turn it to repeat off
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    ///
    // Handler for long click on a track in the list.
    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int listIndex) {
        // Group ids encode the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share. Every entry's item id is the list index, which onContextItemSelected
        // reads back. An invalid index adds nothing.
        if (null != playlist
                && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        listIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Determine if ringtones are supported for this item.
            // If there is no telephone service, they are not supported.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    ///
    // Handler for menu item selections
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // The item id carries the playlist index set in onCreateTrackMenu, and the group id
        // selects the action. An id of -1 skips straight to the superclass.
        int index = item.getItemId();

        // Handle menu item selection
        if (index != -1) {
            // Determine whether this is an Android system context menu
            // or a custom app context menu.
            switch (item.getGroupId()) {
                // Track info
                case 6: {
                    if (null != playlist) {
                        // Get the item and if it exists ..
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            playlistItem.trackType.isLiveStream();

                            // .. Get its data from the network or storage
                            trackInfoItem = playlistItem;

                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                }

                // Set ringtone
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a ringtone requires that WRITE_SETTINGS be enabled,
                        // which the user must do in a settings activity.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestSettingsWithItem(1, index);
                        }
                    }

                    handled = true;
                    break;
                // Set notification
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestSettingsWithItem(2, index);
                        }
                    }

                    handled = true;
                    break;
                // Set alarm
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Menu group 3 stays 3 as a permission request code and is only turned
                            // into TYPE_ALARM when startSetSoundService is called.
                            setSoundWithPermission(3, index);
                        } else {
                            requestSettingsWithItem(3, index);
                        }
                    }

                    handled = true;
                    break;
                // Share item
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // Get the item and if it exists ..
                            AudioItem playlistItem = playlist.getItem(index);

                            if (playlistItem != null) {
                                String msg = describeItem(playlistItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                }
                // Cache and playback items, or pass the call to Android
                default:
                    AudioCacheService cacheService = this.cacheService;
                    AudioService audioService = this.audioService;

                    switch (item.getGroupId()) {
                        // Play the track
                        case 14:
                        case 15: {
                            playTrack(index);
                            handled = true;

                            // Analytics event name and label
                            String event = getAnalyticsEventName();
                            String label = getActivityTitleForAnalytics();
                            break;
                        }
                        // Pause
                        case 16: {
                            // Pause if the item is playable
                            if (audioService != null && playlist != null) {
                                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

                                // Pause, stop and reset act only on the service's own playlist and
                                // only for a playable index. Otherwise the selection is consumed
                                // with no effect.
                                if (equalPlaylists && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0; // Track to seek to.
                                    audioService.setAutoResume(false);

                                    Intent pauseIntent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                                    startService(pauseIntent);
                                }
                            }

                            handled = true;
                            break;
                        }
                        // Stop
                        case 17: {
                            if (audioService != null && playlist != null) {
                                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

                                if (equalPlaylists && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0; // Track to seek to.
                                    audioService.setAutoResume(false);

                                    Intent stopIntent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                                    startService(stopIntent);
                                }
                            }

                            handled = true;
                            break;
                        }
                        // Reset
                        case 18: {
                            if (audioService != null && playlist != null) {
                                boolean doSeek = false;

                                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

                                // When the service plays this playlist, the player itself is
                                // rewound as well. Otherwise only the stored progress for that URL
                                // is zeroed, and only when the cache service is bound.
                                if (equalPlaylists && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);

                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getItemUrl(index), 0);
                                    }

                                    doSeek = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUrl(index), 0);
                                    doSeek = true;
                                }

                                if (doSeek) {
                                    // Update the view
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            handled = true;
                            break;
                        }
                        // Download and play
                        case 11: {
                            // Get the item. Return if it's uncacheable or not in the playlist
                            AudioItem playlistItem = null;
                            if (playlist != null) {
                                playlistItem = playlist.getItem(index);

                                // Live streams and uncacheable items are skipped silently, but the
                                // selection still counts as handled.
                                if (playlistItem != null && playlistItem.isCacheable()
                                        && !playlistItem.trackType.isLiveStream()) {
                                    // Get playlist and track items
                                    Playlist playlist = this.playlist;
                                    AudioItem trackItem = playlistItem;

                                    // Get a reference to the item URI and title
                                    String dataUri = trackItem.url;
                                    String itemTitle = trackItem.title;

                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next(). Play intents for different tracks
                                    // differ only in their extras, which PendingIntent does not
                                    // compare, so a shared code with flags 0 would hand back an
                                    // earlier intent with the old track index.
                                    final int PLAY_REQUEST_CODE = RequestCodes.next();

                                    Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);

                                    // Put the track index on the intent
                                    playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);

                                    // Set the player type
                                    playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                                    // Add the playlist ID
                                    if (playlist != null) {
                                        playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }

                                    // Add the PlaylistManager action prefix
                                    playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio370142_PlaylistManager.getActionPrefix());

                                    // Add the title if it exists and is not empty
                                    if (itemTitle != null && !itemTitle.isEmpty()) {
                                        playIntent.putExtra("com.example.audioplayer.extra.TITLE", itemTitle);
                                    }

                                    // Construct the intent we use to load the playlist
                                    Intent loadIntent =
                                            Audio370142_PlaylistManager.createLoadIntent(
                                                    this, "Audio370142_playlist.json");

                                    // Add a PendingIntent that loads the playlist as an "extra"
                                    // on the playIntent.
                                    playIntent.putExtra(
                                            "com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                    this,
                                                    RequestCodes.next(),
                                                    loadIntent,
                                                    0));

                                    // Create the pending intent that starts playback after caching
                                    PendingIntent playPendingIntent =
                                            PendingIntent.getService(
                                                    this,
                                                    PLAY_REQUEST_CODE,
                                                    playIntent,
                                                    0);

                                    if (playPendingIntent != null) {
                                        boolean autoPlay = true;
                                        boolean streaming = false;

                                        // When bound, the cache service is called directly.
                                        // Otherwise the same URL, autoPlay flag and PendingIntent
                                        // go in a DOWNLOAD intent, and starting it creates the
                                        // service if needed.
                                        if (cacheService != null) {
                                            // Tell AudioCacheService to
                                            // cache the item and start playing it.
                                            cacheService.startDownload(dataUri, streaming, autoPlay, playPendingIntent);
                                        } else {
                                            Intent serviceIntent =
                                                    new Intent(
                                                            "com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);

                                            // Add the data Uri to the serviceIntent
                                            serviceIntent.putExtra(
                                                    "com.example.SibadLagiTampan.extra.FROM_URI",
                                                    dataUri);

                                            // Add the autoPlay flag to the serviceIntent
                                            serviceIntent.putExtra(
                                                    "com.example.SibadLagiTampan.extra.AUTOPLAY",
                                                    autoPlay);

                                            // Add the pending intent that starts playback.
                                            serviceIntent.putExtra(
                                                    "com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);

                                            // Start the AudioCacheService.
                                            // This creates an instance if it
                                            // does not already exist.
                                            startService(serviceIntent);
                                        }

                                        // Analytics event name and label
                                        String event = getAnalyticsEventName();
                                        String label = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            handled = true;
                            break;
                        }

                        // Download
                        case 12:
                            // Get the item.
                            // Return if it's uncacheable or not in the playlist
                            if (playlist != null) {
                                AudioItem playlistItem = playlist.getItem(index);

                                if (playlistItem != null && playlistItem.isCacheable()
                                        && !playlistItem.trackType.isLiveStream()) {
                                    if (cacheService != null) {
                                        // Queue the file for caching
                                        cacheService.enqueueDownload(playlistItem.url);
                                    } else {
                                        final boolean autoPlay = false;
                                        Intent intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI",
                                                playlistItem.url);

                                        intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY",
                                                autoPlay);

                                        // Start the AudioCacheService.
                                        // This creates an instance if it
                                        // does not already exist.
                                        startService(intent);
                                    }
                                }
                            }

                            handled = true;
                            break;

                        // Cancel download
                        case 13: {
                            // Cancelling needs the bound cache service; unlike download and
                            // delete, there is no intent fallback here.
                            if (playlist != null && cacheService != null) {
                                AudioItem playlistItem = playlist.getItem(index);

                                if (playlistItem != null) {
                                    cacheService.cancelDownload(playlistItem.url);
                                }
                            }

                            handled = true;
                            break;
                        }
                        // Delete cached file
                        case 19: {
                            if (playlist != null) {
                                AudioItem playlistItem = playlist.getItem(index);

                                if (playlistItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCached(playlistItem.url);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.example.SibadLagiTampan.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );

                                        intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", playlistItem.url);
                                        startService(intent);
                                    }
                                }
                            }

                            handled = true;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
            }
        }

        if (!handled) {
            // Call the superclass to pass the message up the chain
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ///
    // Creates the activity.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Audio370142_activity_title);

        // Explicitly set the music control layout and inflate it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);

            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons live in the layout just inflated from the stub, so they can only be
        // found after inflate().
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton receiver = (ImageButton) findViewById(R.id.prev);

        if (null != receiver) {
            receiver.setOnClickListener(this);
        }

        receiver = (ImageButton) findViewById(R.id.next);

        if (null != receiver) {
            receiver.setOnClickListener(this);
        }

        receiver = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != receiver) {
            receiver.setOnClickListener(this);
        }

        receiver = (ImageButton) findViewById(R.id.indicator_repeat);

        if (null != receiver) {
            receiver.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this line and many later calls dereference
        // recyclerView without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app index as not looked up yet.
        if (appIndex == -1) {
            appIndex = AppInfo.getAppNameResId(this);
        }

        // Handle saved state
        boolean expandPlaylist = false;

        if (savedInstanceState != null) {
            // Whether or not we're showing track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing or pending track info dialog switches the playlist load below to a maximum
            // age of 0 instead of one day.
            expandPlaylist = showingTrackInfo; // Don't reload if track info is showing

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Track info item
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            expandPlaylist = expandPlaylist
                    || (trackInfoItem != null);

            // Track info (used when rotating the screen)
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for the AutoPlayTrack extra.
        intent = getIntent();
        // A recreated screen, as after a rotation, has already played its launch request.
        if (null != intent && null == savedInstanceState) {
            // -1 means no track was requested; updateAdapter or onServiceConnected consumes the
            // index.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist is not being loaded, load it or build it.
        if (!Audio370142_PlaylistManager.isLoading(this)) {
            // Whether or not to expand the playlist.
            playlistIsExpandable
                    = Playlist.isExpandable(
                    this,
                    R.array.Audio370142_track_types,
                    R.array.Audio370142_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 ms is passed when track info was showing or pending, and one
                // day (86,400,000 ms) otherwise.
                loadPlaylist((showingTrackInfo || expandPlaylist) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Without expandable track resources the playlist is built right away from the
                // resource arrays. Its file name, load behaviour, modes and id must stay the same
                // as in expandPlaylist.
                Playlist.PlaylistBuilder plbuilder =
                        new Playlist.PlaylistBuilder(this);

                plbuilder.playlistPath = "Audio370142/playlist_837328_633959_370142";
                plbuilder = plbuilder.addTracks(
                        this, // Context
                        R.array.Audio370142_track_files, // URL array resource
                        R.array.Audio370142_track_titles, // title array resource
                        R.array.Audio370142_track_descriptions, // description array resource
                        R.array.Audio370142_track_types); // item types array resource

                plbuilder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
                plbuilder.shuffleMode = getSavedShuffleMode();
                plbuilder.repeatMode = getSavedRepeatMode();
                // The playlist id is the activity's class name, the same value expandPlaylist
                // uses.
                plbuilder.id = getClass().getName();
                playlist = plbuilder.build();

                updateAdapter();
            }
        } else {
            // After a rotation these flags come from the saved state, so they are only worked out
            // on a fresh start.
            if (null == savedInstanceState) {
                playlistIsExpandable
                        = Playlist.isExpandable(
                        Audio370142.this,
                        R.array.Audio370142_track_types,
                        R.array.Audio370142_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            if (Audio370142_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Control the volume with the hardware buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, layout);

        // Save the display rotation
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorScheme to derive the control colors from the toolbar theme.
        applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 2 is the track info dialog and 3 is the wait dialog. showDialog,
        // removeDialog and onPrepareDialog use the same numbers.
        Dialog dialog = null;

        switch (id) {
            // Show track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);

                // Both the button and the cancel path clear showingTrackInfo, so the state saved
                // on the next rotation shows a closed dialog.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int clickId) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // If we pressed BACK, we won't get the
                            // button-click handler, so we also clear
                            // the flag on cancellation.
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            // Wait dialog
            case 3:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dial) {
                        // Cancelling the wait dialog stops the metadata task and forgets the item,
                        // so a late result has nothing left to show. removeDialog also discards
                        // the dialog itself.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Build the menu.  This adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item if enabled
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remove or show the refresh action.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the progress that was deferred until the menu existed.
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    ///
    // Reloads the ads when the delayed ad load fires.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled so it does not finish against a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        // The timer's ticks would hold on to this screen's views.
        blinker.stop();
        super.onDestroy();
    }

    ///
    // Handler for menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Handle the event
                handled = true;
                break;
            }
            // Refresh the playlist
            case R.id.refresh: {
                // Save the current state of the recycler view and other UI elements.
                savePlaybackState();

                // The PlaylistManager will broadcast that the playlist has expanded,
                // at which time we will retrieve it from the PlaylistManager's last
                // playlist.
                expandPlaylist();

                // Analytics event name and label
                String event = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Shuffle modes
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat modes
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String msg = "";

                // The message prefers what the service is playing, with the URL added for remote
                // items; then the playlist's current item; then the app name. Example: title
                // "Song" on a remote item gives the listening_to text for "Song", a space, and the
                // URL.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (null != audioService) {
                    // Stop playing
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            // Let the superclass handle it.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so updateAdapter can scroll back after
        // rotation or return.
        savePlaybackState();

        // Update state
        retainingInstance = false;
    }

    // Set the dialog info
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Set the data on the dialog view before displaying it.
        super.onPrepareDialog(id, dialog);

        // See if we have any data to add.
        if (id == 2) {
            // For each optional field the heading, its divider and the text are shown or hidden
            // together, so an empty field leaves no stray heading.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading; // Section heading
                View line; // Divider under section heading

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set the artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted because scrollTo before layout has no content
                            // height to scroll within; posting lets the restored offset apply
                            // after the text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            } // if(showingTrackInfo && trackInfoView != null)
        } // if(id == 2)
        else if (id == 3) {
            AudioItem item = trackInfoItem;

            // If we have an item ..
            if (item != null) {
                // It's streamed. Get Shoutcast metadata ..
                if (item.trackType.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URL differs from lastHtml;
                    // otherwise the dialog opens with empty Shoutcast data.
                    if (!isHtmlChanged(item.url)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        trackInfoItem = item;

                        LiveMetadataTask.DataListener listener = new Audio370142_TrackDataListener(this, item);
                        LiveMetadataTask task = new LiveMetadataTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                } else {
                    // Get the metadata
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio370142_TrackInfoHandler(this, item);

                    // If it's an asset ..
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        // .. Execute the task using the file descriptor.
                        try {
                            // Get a reference to the stream
                            String dataUri = item.url;

                            // Add the folder, if there is one
                            // A screen recreated while its list still loads has no list yet.
                            String assetFolder = (playlist != null) ? playlist.folder : null;

                            // The asset path gets the playlist's audio folder as a prefix.
                            // Example: folder "audio" and item "a.mp3" give "audio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                dataUri = assetFolder + "/" + item.url;
                            }

                            // Run the task
                            task.execute(getAssets().openFd(dataUri));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On an IOException the task and item are dropped. The fallback is
                            // posted, so it runs after the wait dialog has been shown.
                            pendingTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio370142_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    // Else it's remote. Get the metadata asynchronously ..
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            } else if (handler != null) {
                // With no item to describe, the handling is posted to the handler rather than run
                // inside onPrepareDialog.
                handler.post(new Audio370142_ShowNoInfoRunnable(this));
            }
        } // if(id == 3)
    }

    ///
    // Update the Options menu.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up the shuffle and repeat mode menus

        // Shuffle modes
        {
            MenuItem item = menu.findItem(R.id.shuffle_mode);

            if (item != null) {
                SubMenu submenu = item.getSubMenu();

                if (null != submenu) {
                    // The check marks follow the saved preferences rather than any playlist's own
                    // modes; a repeat mode with no submenu entry of its own leaves "off" checked.
                    item = submenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);

                    if (null != item) {
                        item.setChecked(true);
                    }
                }
            }

            item = menu.findItem(R.id.repeat_mode);

            if (item != null) {
                SubMenu submenu = item.getSubMenu();

                if (null != submenu) {
                    // Repeat mode
                    int itemId = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                    switch (repeatMode) {
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;

                        default:
                            break;
                    }

                    item = submenu.findItem(itemId);

                    if (null != item) {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the menu groups 1 to 3 and map to the ringtone, notification and alarm
        // sound types. An empty grantResults, as for an interrupted request, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every path, including the default one, so a later
        // result cannot replay it.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    ///
    // Reloads or re-expands the playlist when the activity restarts.
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: EXPANDED is expanded again, SAVED is reloaded
        // with a one day maximum age, and any other status does nothing.
        if (playlistIsExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus =
                    Audio370142_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the saved playlist.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A flag we use to determine where we are
        // in the activity life-cycle.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Stored only while a track info request is pending, so onCreate can tell a pending
        // request from none.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys must match the ones onCreate reads.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    ///
    // Bind the service and register the receivers
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bindService while a bind is still pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Bind the service.
            // If the service doesn't exist, the system will create it.
            final Intent intent = new Intent(
                    "com.example.audioplayer.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so start and stop stay paired. LocalBroadcastManager delivers broadcasts from
        // this process only.
        if (null == audioServiceReceiver) {
            // Register for player events and errors
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            // Register for SetRingtoneService events and errors
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            // Register for playlist manager events and errors
            IntentFilter intentFilter = new IntentFilter("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (null == cacheServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.example.SibadLagiTampan.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // The UI reflects a stopped player right away and is refreshed again from
        // onServiceConnected.
        updatePlaybackUi();
    }

    ///
    // Unbind the service and unregister the receivers
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist to a JSON file.
        if (playlistIsExpandable) {
            if (!Audio370142_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Abort the CacheSyncTask if it exists
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service, also while its connection is still pending
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (null != cacheServiceReceiver) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Remove references
        trackTitleView = null;
        seekBar = null;

        // Make sure to stop the refresh animation if it's playing
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int contrasting) {
        // Set the background and text colors
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Use the contrasting color for UI components
        applyColorScheme(contrasting);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Write settings if the user allowed us to.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The parked request resumes only if both its kind and its index are still set, so
                // a request cleared by Cancel is not replayed.
                if (-1 != permissionRequestCode
                        && -1 != permissionItemIndex) {
                    setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    ///
    // Handler for user clicks on an item in the list.
    @Override
    public void onTrackClick(int listIndex) {
        // If the index is valid ..
        if (listIndex >= 0) {
            playTrack(listIndex);

            // Analytics event name and label
            String event = getAnalyticsEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    // Returns the name of the analytics event for this activity type
    private static String getAnalyticsEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named file. The list position and track in
        // savePlaybackState go to getPreferences instead, a separate file tied to this activity.
        return getSharedPreferences("com.SampleDev.SibadLagiTampan.AudioActivity", Context.MODE_PRIVATE);
    }

    ///
    // Returns the saved repeat mode
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF. Enum.valueOf throws for a stored name that matches no
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback chain is reached only when no SharedPreferences object is available.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    ///
    // Returns the saved shuffle mode
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. Enum.valueOf throws for a stored name that matches
            // no ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
        // expandPlaylist. The file name must match savePlaylist and expandPlaylist.
        Intent serviceIntent = new Intent("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.action.LOAD",
                null,
                this,
                Audio370142_PlaylistManager.class);

        serviceIntent.putExtra("com.SampleDev.SibadLagiTampan.PlaylistManager.extra.FILENAME",
                "Audio370142_playlist.json");

        serviceIntent.putExtra("com.SampleDev.SibadLagiTampan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    private void savePlaybackState() {
        // Get the current playlist position
        if (null != layoutManager) {
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, for example an empty list, and 0 is stored then.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the current index so we can reload it on rotation
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0, WRITE_SETTINGS is granted at install time, and
        // Settings.System.canWrite does not exist there, so the answer is always true.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true);
    }

    ///
    // Returns false only if the device reports no phone radio.
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
        // turns the answer to false.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int telephonyPhoneType = telephonyManager.getPhoneType();
            if (telephonyPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // Device does not support ringtones
                hasPhoneService = false;
            }
        }

        return (hasPhoneService);
    }

    ///
    // Returns true if the named file exists in the audio cache.
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty, so no File is
        // built from an empty name.
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    ///
    // Hands a new playlist to the audio service, carrying over
    // the current track and playback state where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The only callers, the playlist manager receivers, assign the field before
                // calling, so playlist and newPlaylist are then the same object. The carry-over
                // below therefore runs only while the service still holds a different playlist
                // object.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // Leave the service alone if the new playlist
                    // doesn't match the service's playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A playlist that does not match the service's one is not pushed, so a
                        // service playing some other list keeps it untouched.
                        return;
                    }

                    // Update the current index if the
                    // old track has been moved or removed.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the playing item is searched for in the new list, first as
                    // an item and then by URL. Example: the service sits at index 4, but its
                    // current item is now at index 1 of the new list, so index 1 becomes current.
                    boolean indexIsValid =
                            (-1 != index
                                    && AudioItem.isSameItem(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()));

                    if (!indexIsValid) {
                        AudioItem item = audioService.getCurrentItem();

                        if (null != item) {
                            index = newPlaylist.indexOf(item);

                            if (-1 == index) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only an index that newPlaylist.isValidIndex accepts is applied; otherwise the new
                    // list keeps the current index it was loaded with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's Playing, Paused or Stopped state is copied onto the new list
                // before the hand-over, so both report the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the service is bound, unless the mismatch return above was taken;
            // the service ends up holding newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0; // Track to seek to.
        }
    }

    ///
    // Show a dialog with OK and Cancel buttons.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    ///
    // Returns the name of the sound type
    // for a ringtone dialog.
    private String getSoundTypeName(int which) {
        // Accepts RingtoneManager sound types, not menu groups. Any other value throws
        // IllegalArgumentException, so menu group 3 must be translated to TYPE_ALARM before it
        // gets here.
        int soundTypeResId = 0;

        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return (getString(soundTypeResId));
    }

    private void updateAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only handed the new playlist, so the
            // RecyclerView keeps its adapter across reloads.
            if (null == recyclerView.getAdapter()) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio370142));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            // Scrolls back to the first fully visible row that savePlaybackState stored under
            // "listIndex", or to row 0 when none was stored.
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);

                if (null != layoutManager) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            // Start a requested track if there is one.
            if (playlist != null && audioService != null) {
                // A requested track index takes precedence. Otherwise, without a pending
                // auto-play, the method returns here and leaves the flag as it is.
                if (autoPlayTrackIndex < 0) {
                    if (!autoPlayPending) {
                        return;
                    }

                    boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

                    // If we have a new playlist .. or there is no track playing ..
                    // play this track.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !equalPlaylists)) {
                        playTrack(0);
                    }
                } else {
                    boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

                    // If we have a new playlist .. or there is no track playing ..
                    // play the requested track.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !equalPlaylists)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // Remove the index
                    autoPlayTrackIndex = -1;
                }

                // Clear the flag.
                autoPlayPending = false;
            }
        }
    }

    ///
    // Stops the blinker
    private void stopBlinking() {
        // The time view is forced visible, so stopping mid-blink never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Clears the track info fields before a lookup's result fills them.
    void resetTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // The info dialog opens at its top; showing it fills its views from the fields.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Forgets the finished lookup, so that cancelling the wait dialog finds none running.
    void hideTrackInfoProgress() {
        pendingTask = null;
        trackInfoItem = null;
    }

    private boolean isHtmlChanged(String html) {
        // A null URL never counts as changed.
        return html != null && (!html.equals(lastHtml));
    }

    ///
    // Displays the track info after it's been retrieved
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The request is cleared before the posted UI work runs, so a rotation in between does not
        // restart the fetch.
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    // Fill in the track info fields
                    String title;
                    String shoutcast;

                    // If it's shoutcast ..
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // .. Add the stream name
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newline + newline + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Add metadata
                        shoutcast =
                                getString(
                                        info.serverStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)
                                        + newline

                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                        + newline

                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + newline

                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + newline

                                        + getString(R.string.metadata_bitrate,

                                        info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // We're showing track info
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(2);

                    boolean htmlChanged = isHtmlChanged(item.url);
                }
            });
        }
    }

    ///
    // Pass the data on to the service. The
    // service will handle all errors.
    private void playTrack(int index) {
        // The local current index is set first, so the list shows the chosen row even when the
        // service is not bound yet.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        // Adapter will return null if there is no playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (null != adapter) {
            item = (AudioItem) adapter.getItem(index);
        }

        // If we got the item, play the track
        if (null != item && null != audioService) {
            // Hand the playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // Track to seek to.

            // Don't auto-start.
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Look up the title view again on the next update.
            trackTitleView = null;

            // If the service is not bound, for example after onStop, binding with the play intent
            // also brings it back. bindRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;

                bindService(playIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Update the button bar
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title survives rotation
        // through the saved state.
        statusText = title; // Store the status text in case View is unavailable

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    ////
    // Sets the total time field
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    ///
    // Sets a sound after making sure the storage permission is granted.
    private void setSoundWithPermission(final int which, final int itemIndex) {
        // The pending kind and index are stored first, so the rationale dialog and
        // onRequestPermissionsResult can pick them up later.
        permissionRequestCode = which;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // Show the prompt
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    // OK
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, so it matches the menu group stored above.
                                        ActivityCompat.requestPermissions(
                                                Audio370142.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    // Cancel
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // Request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which
                );
            }
        } else {
            // Permission has already been granted
            switch (which) {
                case 1:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    ///
    // Requests permission to set phone settings
    private void requestSettingsWithItem(final int which, final int itemIndex) {
        // The request is parked here and resumed by onActivityResult with request code 50 once the
        // user returns from the settings screen.
        permissionRequestCode = which;
        permissionItemIndex = itemIndex;

        // Show a prompt with OK and Cancel buttons.
        // If the user touches OK, we open the system settings and,
        // on return, resume the file operation.
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    // OK
                    case DialogInterface.BUTTON_POSITIVE:
                        // WRITE_SETTINGS can only be granted from the system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.Velsarel.SibadLagiTampan"));
                        // 50 is the request code onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        // Show the prompt
        showConfirmDialog(message, listener, cancelListener);
    }

    ///
    // Updates the RepeatMode indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int tint = inactiveColor;
            Drawable icon;

            switch (mode) {
                case ONE_TRACK:
                    icon =
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    icon =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = activeColor;
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    icon =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = inactiveColor;
                    break;
                default:
                    icon =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = inactiveColor;
                    break;
            }

            imageView.setImageDrawable(icon);

            imageView.setColorFilter(
                    tint,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    ///
    // Refreshes the playlist from the playlist resource IDs
    private void expandPlaylist() {
        // The manager's last playlist is seeded with the saved modes first; the PLAYLIST_EXPANDED
        // handler reads it back through getLastPlaylist.
        Intent serviceIntent = new Intent("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio370142_PlaylistManager.class);

        // Build the playlist that we'll load the data into.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.playlistPath = "Audio370142/playlist_837328_633959_370142";
        playlistBuilder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio370142_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        // Start the PlaylistManager service and specify the playlist resources to expand.
        serviceIntent.putExtra(
                "com.SampleDev.SibadLagiTampan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio370142_track_files);

        serviceIntent.putExtra(
                "com.SampleDev.SibadLagiTampan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio370142_track_titles);

        serviceIntent.putExtra(
                "com.SampleDev.SibadLagiTampan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370142_track_descriptions);

        serviceIntent.putExtra(
                "com.SampleDev.SibadLagiTampan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370142_track_types);

        serviceIntent.putExtra(
                "com.SampleDev.SibadLagiTampan.PlaylistManager.extra.FILENAME",
                "Audio370142_playlist.json");

        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        serviceIntent.putExtra(
                "com.SampleDev.SibadLagiTampan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        // The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
        startRefreshAnimation();
    }

    ///
    // Applies the control colors, derived from the toolbar theme
    // when no contrasting color is given
    private void applyColorScheme(int contrastingColor) {
        // Get the contrasting foreground color
        if (contrastingColor == -1) {
            // If none is given, derive it from the toolbar theme
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            // A theme attribute of 0 means none is defined; activeColor then keeps its previous
            // value.
            if (0 != resId) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, resId);

                contrastingColor = ThemeUtils.getTextColor(toolbarContext);

                activeColor = contrastingColor;
            }
        } else {
            activeColor = contrastingColor;
        }

        // The inactive color starts out the same as the active color
        inactiveColor = activeColor;

        // Now update the tint based on the toolbar theme color
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (0 != resId) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, resId);

            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeColor);
        }

        // Update the UI elements
        ImageView imageView;

        // Play
        if (null != (imageView = (ImageView) findViewById(R.id.play))) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        if (null != (imageView = (ImageView) findViewById(R.id.pause))) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);

        if (null != textView) {
            textView.setTextColor(activeColor);
        }

        // Current time
        textView = (TextView) findViewById(R.id.time_current);

        if (null != textView) {
            textView.setTextColor(activeColor);
        }

        // Previous
        if (null != (imageView = (ImageView) findViewById(R.id.prev))) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        if (null != (imageView = (ImageView) findViewById(R.id.next))) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle mode indicator
        if (null != (imageView = (ImageView) findViewById(R.id.indicator_shuffle))) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat mode indicator
        if (null != (imageView = (ImageView) findViewById(R.id.indicator_repeat))) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);

        if (null != textView) {
            textView.setTextColor(activeColor);
        }
    }

    ///
    // Updates the player UI
    private void updatePlaybackUi() {
        // Update the UI
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Leave if there is no seek bar
        if (null == seekBar) {
            return;
        }

        // If there is an audio service and it's playing our playlist.
        if (null != audioService && isPlayingCurrentPlaylist()) {
            // Enable the seek bar
            seekBar.setEnabled(true);

            // If the service has a track, resume the progress updates.
            if (audioService.isActive()) {
                // Set the seek bar to the track duration.
                seekBar.setMax(audioService.getDuration());

                // Restore the title if it hasn't been set yet, or if it's "none".
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the current time
                String currentTime;
                final int seekPositionInt = audioService.getCurrentPosition();

                if (seekPositionInt != -1) {
                    seekBar.setProgress(seekPositionInt);
                    currentTime = TimeFormatter.format(seekPositionInt);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);

                // Update the total time
                String totalTime;
                int totalTimeInt = audioService.getDuration();
                totalTime =
                        (totalTimeInt != -1) ?
                                TimeFormatter.format(totalTimeInt) :
                                "0:00";

                setTotalTimeText(totalTime);

                // If the track is playing, update the progress
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }// if(audioService.isActive())
            // If there is no track, set the progress to 0.
            else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each call. A touch seeks only while the service
            // plays this playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                    // Notification handler for progress changes
                    // This allows the user to drag to seek
                    new SeekBar.OnSeekBarChangeListener() {
                        // Ignore these events
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                            if (fromTouch && audioService != null) {
                                // If the service is playing ..
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        // Else, if the player is not active
        else {
            // With no bound service, or with another playlist playing, the controls are reset and
            // the title shows the "no track" placeholder.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Show the play buttons and hide the pause button.
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Disable blinking
            stopBlinking();

            // Update the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    ///
    // Sets the text in the current time text view
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    ///
    // Starts the refresh animation on the refresh menu item,
    // or defers it until the menu item exists.
    private void startRefreshAnimation() {
        // With no refresh item yet, the flag is left set so onCreateOptionsMenu starts the
        // animation once the menu exists.
        boolean retainState = true;

        if (null != refreshMenuItem) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            retainState = false;
        }

        // Start the animation once the menu is created.
        startProgressWhenActionReady = retainState;
    }

    ///
    // Makes sure that the refresh menu item is no longer animating.
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            refreshMenuItem.setActionView((View) null);
        }

        startProgressWhenActionReady = false;
    }

    ///
    // Starts the SetRingtoneService to set the item as a sound.
    private void startSetSoundService(int itemIndex, int which) {
        // Abort if there is no external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(which)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (null == playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }

        // Start setting a ringtone if we got the item
        if (null != item) {
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(which)),
                        Toast.LENGTH_LONG).show();

                return;
            }

            // A device without phone capability can't set a ringtone.
            if (hasPhoneService() || which != RingtoneManager.TYPE_RINGTONE) {
                Intent setRingtoneIntent =
                        new Intent(this, SetRingtoneService.class);

                setRingtoneIntent.putExtra(
                        "com.example.audioplayer.SetRingtoneService.AUDIO_ITEM",
                        item);

                // Add the folder, if there is one
                setRingtoneIntent.putExtra(
                        "com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setRingtoneIntent.putExtra(
                        "com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE",
                        which);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on the main thread once bindService completes. The order matters: the UI is
            // refreshed first, then the playlists are reconciled, then any requested track is
            // started, and the mode indicators are set last from preferences.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the user interface.
            updatePlaybackUi();

            // Blink the time to indicate paused state
            if (null != audioService
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If there's a playlist,
            // see if we need to make changes to it.
            if (null != playlist
                    && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has no tracks yet, as on its first run, so it takes this activity's
                // playlist. Auto-start is turned off, so handing the list over does not start
                // playback.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) { // Before first run
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // Track to seek to.
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0; // Track to seek to.
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Track selected from notification or layout on adapter click
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    // Remove the index
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            } // if(playlist != null && audioService != null)

            // Update the modes
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is selected before this playlist's entries are preloaded.
            cacheService.selectCache("audio_cache.dat");

            // Tell the cache to load the item status for items on this playlist.
            cacheService.preload("Audio370142_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio370142.this;
            cacheSyncTask.execute();
        } // onServiceConnected method

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    ///
    // Updates the ShuffleMode indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            Drawable icon = null;
            int tint = inactiveColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    // icon stays null here, so the shuffle button keeps its current drawable and
                    // only its tint changes.
                    tint = activeColor;

                    break;

                case SEQUENTIAL:
                    icon =
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            );
                    tint = inactiveColor;

                    break;
                default:
                    icon =
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            );
                    tint = inactiveColor;

                    break;
            }

            if (icon != null) {
                button.setImageDrawable(icon);
            }

            button.setColorFilter(
                    tint,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    ///
    // Handler for user shuffle mode changes.
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String overlayText) {
        // Update this activity's playlist
        if (null != playlist) {
            playlist.shuffleMode = newShuffleMode;

            // The local playlist is reshuffled every time SHUFFLE is chosen.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service playlist
        Playlist servicePlaylist = null;

        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = newShuffleMode;

            // The service's list is reshuffled only when it lacks some local items, or when there
            // is no local playlist. When both refer to the same object, as after
            // onServiceConnected adopts it, the shuffle above already reached it.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update the indicator
        updateShuffleIndicator(newShuffleMode);

        // Save it to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key getSavedShuffleMode reads; commit makes it visible to the
                // next read immediately.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // If the user clicked the button, display overlay text
        if (null != overlayText && overlayText.length() > 0) {
            showToast(overlayText);
        }
    }

    ///
    // Handler for user repeat mode changes.
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String overlayText) {
        // Update the player if it exists.
        if (null != audioService) {
            audioService.setRepeatMode(newRepeatMode);
        }

        // Update the playlist if it exists.
        if (null != playlist) {
            playlist.repeatMode = newRepeatMode;
        }

        // Update the indicator
        updateRepeatIndicator(newRepeatMode);

        // Save it to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key getSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // If the user clicked the button, display overlay text
        if (null != overlayText && overlayText.length() > 0) {
            showToast(overlayText);
        }
    }

    ///
    // Shows a toast message
    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            // Display the toast
            if (toast == null) {
                // One Toast is reused, so quick taps replace the text instead of queueing several
                // toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    ///
    // Updates the Play/Pause buttons
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while the service is playing this activity's playlist;
        // exactly one of play and pause is visible.
        if (playing && isPlayingCurrentPlaylist()) {
            // If the service is playing, show the pause button
            // and hide the play button.
            playing = true;
        } else {
            // Otherwise, show the Play button and hide
            // the pause button.
            playing = false;
        }

        // Play button
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ///
    // Saves the current playlist through the PlaylistManager.
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.action.SAVE",
                null,
                this,
                Audio370142_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.SampleDev.SibadLagiTampan.PlaylistManager.extra.FILENAME",
                "Audio370142_playlist.json");

        // The manager saves whatever getLastPlaylist returns, so it is set before the service
        // starts. The file name must match loadPlaylist.
        Audio370142_PlaylistManager.setLastPlaylist(playlist);
        startService(serviceIntent);
    }

    ///
    // Returns a "listening to" description of an item,
    // used when sharing.
    private String describeItem(AudioItem item) {
        // Example: title "T", album "A", artist "B", year "1999" gives "T (A, B, 1999)", and a
        // remote item adds a space and its URL. The result is always wrapped in the listening_to
        // text.
        String result = "";

        // Get the name
        if (null != item) {
            // If it has a name (title) ..
            if (item.title != null && item.title.length() > 0) {
                // .. start with that.
                result = item.title;

                // Now add the album, artist, and year as available.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean ha = album != null && album.length() > 0;
                boolean haa = artist != null && artist.length() > 0;
                boolean hay = year != null && year.length() > 0;

                // If any are present ..
                if (ha || haa || hay) {
                    // .. prepare to gather them.
                    result += " (";

                    // Album is the first choice.
                    if (ha) {
                        result += album;

                        // If there is an artist ..
                        // .. add it.
                        if (haa) {
                            result += ", " + artist;
                        }

                        // If there is a year ..
                        // .. add it.
                        if (hay) {
                            result += ", " + year;
                        }
                    }

                    // Otherwise, if an artist is listed ..
                    // .. add it.
                    else if (haa) {
                        result += artist;

                        // If there is a year ..
                        // .. add it.
                        if (hay) {
                            result += ", " + year;
                        }
                    }

                    // Otherwise, if a year is listed ..
                    // .. add it.
                    else if (hay) {
                        result += year;
                    }

                    // Now close the parenthesis.
                    result += ")";
                }

                // Add the URL of remote items.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.url;
                }
            }
            // Otherwise, fall back to the URL.
            else if (item.url != null && item.url.length() > 0) {
                result = item.url;
            }
        }

        return (getString(R.string.listening_to, result));
    }
}
