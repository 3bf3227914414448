/*
 * Shows one playlist of audio tracks with a player bar and sends playback and download commands to
 * AudioService and AudioCacheService, either through the bound instance or through start-service
 * intents. The playlist is built directly from resource arrays, or obtained from
 * Audio370144_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts. onStart binds both services and registers four local receivers, and onStop
 * undoes all of it, so the service-backed fields are usable only between those two calls. Once the
 * cache service connects, CacheSyncTask reconciles each track's cache record with the files on
 * disk and the player state, and then the list is redrawn. Each row's context menu can set the
 * track as a ringtone, notification or alarm sound (after a write-settings step and a
 * storage-permission step), share it, or show its metadata through two managed dialogs.
 */
package com.Velsarel.SibadLagiTampan;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ProgressBar;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles the player bar buttons itself and receives row taps and row menu creation from the
 * PlaylistAdapter that refreshList builds with this activity as its listeners.
 */
public class Audio370144 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    // Number of milliseconds in standard cache time period (24 hours)
    private static final long CACHE_DURATION_MILLISECS = 24 * 60 * 60 * 1000;

    // Context menu group IDs
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids are also used as runtime-permission request
     * codes, so onRequestPermissionsResult can map a result back to the sound type; they must not
     * collide with other codes that reach that callback.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * onCreateTrackMenu adds none of the groups from here down, but onContextItemSelected still
     * acts on any menu item that carries one of them.
     */
    private static final int CONTEXT_MENU_PLAY_AND_CACHE_TRACK = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_ALTERNATE = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_CLEAR_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    private static boolean defaultEnabled = true;
    /**
     * Static, so a single checker is shared by every instance; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder's service reference on connection and so may be null; nearly every use
     * checks it first, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; cleared in onStop
     * and on disconnection, so a failed bind is retried at the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled in onStop before the cache
     * service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows; onSaveInstanceState stores them and onCreate
     * reads them back, so a recreated screen can refill the dialog without repeating the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata lookup for this item is pending or running; onPrepareDialog for
     * dialog 3 starts the lookup from it, and it is saved across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    BackgroundTask backgroundTask;
    /**
     * isNewHtml compares a live-stream URL against this value; volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays must be expanded through the playlist manager; it then governs
     * loading on create and restart and saving on stop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service connects or the list refreshes; both of those
     * places clear it.
     */
    private boolean startPlaylistPending;
    /**
     * Set when a non-configuration instance is retained and cleared on each pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists or when the refresh action was removed; updateRefreshMenu
     * uses this to decide whether to show the spinner now or later.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can apply it;
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Null while the playlist manager is still loading or expanding; replaced by the manager's
     * result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheCallback cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme color of the app.
     */
    int themeColor = -1;
    /**
     * A sound request waiting for a permission answer, stored as the menu group and the track
     * index; -1 in both means none, and every path sets or clears the two together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text already showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors at the end of onCreate and again when the
     * toolbar swatch arrives; inactiveColor tints the shuffle and repeat icons while their mode is
     * off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bind that has been requested and serviceBound a live connection;
     * onStop unbinds when either is set, so a bind still waiting for its callback is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the matching context menu entry and its handler; showShareMenu instead
     * governs the toolbar share action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Flag to control blinking.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so every runnable posted to it runs on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;
    /**
     * Index of track to immediately play when activity is launched.
     */
    private int autoPlayTrack = -1;

    /**
     * Monitors the state of the AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once the bind from onStart or playTrack completes; it stores the service, brings
        // the player bar up to date, reconciles playlists with the service, and handles any
        // requested auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Get binder to service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // refreshPlayerState reads audioService, so it must run after the reference is stored
            // above.
            refreshPlayerState();

            // A paused track of this playlist restarts the blinking of the current-time label,
            // just as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty playlist that counts as this one, the
            // activity adopts the service's instance so both share the current index and state; if
            // the service holds nothing, it gets this playlist; if it holds a different non-empty
            // playlist, neither is touched and its audio keeps playing.
            if (playlist != null && audioService != null) {
                // Check to see if the service has a playlist
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Force list to rebuild
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Set AudioService playlist to this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A launch-requested track wins over startPlaylistPending, and both are cleared so
                // that refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    // Start the player
                    playTrack(autoPlayTrack);

                    // Clear the auto play track
                    autoPlayTrack = -1;

                    // Ensure we don't start the playlist later
                    startPlaylistPending = false;
                } else if (startPlaylistPending) {
                    playTrack(0);
                    startPlaylistPending = false;
                }
            }

            // The indicators follow the saved preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Monitors the state of the AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Selects the shared cache file and preloads this activity's cache file before starting
        // the sync task, so the task works against those records.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Get binder to service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Audio370144_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly from its worker thread, so the
            // reference must be set before execute.
            cacheSyncTask.activity = Audio370144.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }

    };

    /**
     * Each tick toggles the current-time label; the timer is started when this playlist pauses and
     * stopped by resetBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Nothing happens until setCurrentTime has looked the label up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Updates the seek bar and current time while playing.
     */
    private Runnable progressRunnable = new Runnable() {

        // Posted on the seek bar, so it runs on the UI thread; it reposts itself every 1000 ms
        // only while the service is playing, so it stops on its own once playback pauses or stops,
        // or once seekBar is cleared in onStop.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                // A position of -1 means the player has none; ProgressBar clamps that to its
                // minimum, so the bar shows 0 and the label "0:00".
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // For example, playback at 0 ms yields updates at about 1 s, 2 s, 3 s, each
                    // re-read from the service instead of being counted up locally.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370144_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, so an item with
     * album and year but no artist gives "title (album, year)"; a remote item gets its URL added
     * after a space, and an item with no title uses its URL alone. A null item, or one with
     * neither title nor URL, still returns the listening_to string formatted with an empty text.
     */
    private String getItemDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then either asks for the storage permission or applies the sound at
     * once; the request code is the menu group, which is how onRequestPermissionsResult later
     * knows the sound type.
     */
    private void setSoundWithPermission(int setType, int trackIndex) {
        pendingRequestCode = setType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has already declined once, a confirmation dialog explains the request
            // first; OK asks the system, while Cancel or dismissing it forgets the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals setType here, because it was set
                                // at the top of the method.
                                ActivityCompat.requestPermissions(Audio370144.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setType);
            }
        } else {
            // The permission is already granted, so the sound is applied now; any other setType
            // does nothing, and the pending request is cleared either way.
            switch (setType) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission; the result code is ignored and canWriteSettings is rechecked
     * instead. If access is now granted, the stored request continues into the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play, pause and stop buttons do nothing until the service is bound. Prev and next steer
     * the service only when it is playing this playlist; otherwise they move this playlist's
     * cursor and redraw the rows, or show an error toast if there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts at its current
                    // index, or at 0 when there is no playlist, which also replaces whatever
                    // playlist the service had.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewID == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (viewID == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (viewID == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button acts as an
                // on/off toggle.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (viewID == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
                return;
            }
        }
    }

    /**
     * onCreateTrackMenu adds every entry with the track index as its item id and the action as its
     * group id, so id is the track's position; an id of -1 goes straight to the base class, and
     * each handled group returns true even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows progress dialog 3; onPrepareDialog starts the
            // matching metadata lookup, and its result opens dialog 2.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Setting a sound takes two grants: system write-settings, then storage. On API 23 and
            // up without write access, for example, the steps are the explanation dialog, the
            // settings screen, onActivityResult(50), setSoundWithPermission, a storage request
            // with code 1, and finally setRingtone(index, TYPE_RINGTONE) from
            // onRequestPermissionsResult.
            case CONTEXT_MENU_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, id);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, id);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                // Shares the item's description as plain text, falling back to the app name when
                // the description is empty; a missing playlist or item shows an error toast
                // instead.
                if (showShareOption) {
                    String description;
                    int errorResId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            description = getItemDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Builds a play intent for this track and wraps it in a PendingIntent that the cache
            // service fires once the download allows playback; the intent carries the playlist id,
            // the manager's action prefix, the title, and a second PendingIntent that reloads the
            // playlist JSON, so the service can rebuild the playlist itself.
            case CONTEXT_MENU_PLAY_AND_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value;
                        // PendingIntents that differ in request code are distinct, so with flags 0
                        // neither hands back an earlier one with older extras.
                        int requestCode = RequestCodes.next();
                        final Playlist finalPlaylist = playlist;
                        final String finalTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                        if (finalPlaylist != null) {
                            serviceIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", finalPlaylist.id);
                        }
                        serviceIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio370144_PlaylistManager.getActionPrefix());
                        if (finalTitle != null && !finalTitle.isEmpty()) {
                            serviceIntent.putExtra("com.example.audioplayer.extra.TITLE", finalTitle);
                        }
                        Intent loadIntent = Audio370144_PlaylistManager.createLoadIntent(this, "Audio370144_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same URL and
                            // play intent go in a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio370144.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download only, with auto-play off; live streams and items that cannot be
            // cached are skipped.
            case CONTEXT_MENU_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling a download needs a bound cache service; without one the action does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_TRACK_ALTERNATE:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE_TRACK:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu on any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case CONTEXT_MENU_CLEAR_POSITION:
                if (audioService != null && playlist != null) {
                    boolean positionCleared = false;
                    // For the current track the player is also rewound to 0 before its cached
                    // position is cleared.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                        }
                        positionCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                        positionCleared = true;
                    }

                    // The list is redrawn only when a position was actually cleared.
                    if (positionCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached file through the bound service, or with a DELETE intent that
            // starts the service when it is not bound.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is read before the playlist is set up, and theme colors are applied last, once every view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title now to avoid it appearing later
        setToolbarTitle(R.string.Audio370144_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub passes no id to the inflated root, so it keeps the id from its
            // own layout.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }

        }

        // Each button is wired only if the inflated layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that its own size does not change with the adapter's
        // contents, so content changes do not relayout the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set theme to use app's primary color
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Read saved state
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was
        // pending; either case loads the playlist file below with a maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title so the bar does not flash the placeholder before the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // A recreated screen, as after a rotation, has already played its launch request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaylistPending = false;

        // There are three paths: when the manager is idle and the playlist is expandable, the
        // playlist file is requested; when it is not expandable, the playlist is built here from
        // the resource arrays; when the manager is already working, for example after a rotation,
        // the screen waits for its broadcast and only restores the flags and the spinner.
        if (!Audio370144_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370144_track_types,
                    R.array.Audio370144_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh launch passes 86,400,000 ms; a screen that is restoring the info dialog
                // passes 0 instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? CACHE_DURATION_MILLISECS : 0;
                requestPlaylistFile(maxAge);
            } else {
                // Create playlist without using playlist manager
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same path, load behavior and id on the playlist it
                // builds.
                builder.playlistPath = "Audio370144/playlist_837328_633959_370144";
                Playlist.PlaylistBuilder playlistBuilder = builder.addTracks(this,
                        R.array.Audio370144_track_files,
                        R.array.Audio370144_track_titles,
                        R.array.Audio370144_track_descriptions,
                        R.array.Audio370144_track_types);
                playlistBuilder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModeSetting();
                playlistBuilder.repeatMode = getRepeatModeSetting();
                // The class name serves as the playlist id, which the play-and-cache intent sends
                // to the service.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            // With saved state the flags come from the bundle; without it they are worked out
            // again from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio370144_track_types,
                        R.array.Audio370144_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio370144_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // When playing audio and this activity is showing, direct the volume buttons to
        // control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the rotation the screen was created in.
            lastRotation = display.getRotation();
        }

        // Now that all UI elements are initialized, apply the theme colors.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the Activity creates each id once and caches it, calling onPrepareDialog
     * before every show; removeDialog(3) discards the progress dialog so the next showDialog(3)
     * creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            // Track info dialog
            case 2:
                // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState
                // can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

            // Progress dialog while the track info is retrieved
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops the running lookup and forgets the item; removeDialog
                // ensures the next request builds a new dialog. If no lookup is running,
                // cancelling does nothing further.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }

                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item becomes a permanent toolbar action or is removed; the refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument variant, passing the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        // The timer's ticks would hold on to this screen's views.
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When processed stays false, the item is also passed to the base class.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // Saves the list state, then starts a fresh expansion; expandPlaylist also shows
                // the spinner, which stops when PLAYLIST_EXPANDED or an expansion error arrives.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave processed false, so the base class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; otherwise they fall through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.share:
                // Text comes from the first available source: the active service's now-playing
                // text (unless it is the placeholder) plus the URL of a remote current item; then
                // this playlist's current item; then the app name.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += playingItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getItemDescription(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                // Create an intent to share the currently playing track
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                // Send the intent
                startActivity(shareIntent);

                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Stop always counts as handled, even with no bound service.
                processed = true;
                break;

            default:
                // Do nothing. Super class will handle it.
        }

        if (!processed) {
            return super.onOptionsItemSelected(item) || processed;
        }

        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state on each pause, so refreshList can restore
        // them later.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields, and each of its five sections is hidden
        // when its text is empty; dialog 3 starts the metadata lookup that suits the item.
        switch (id) {
            case 2:
                // Set the content
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // leaving the header blank.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the dialog has laid out its text;
                                // scrolling earlier would be clamped against content that has not
                                // been measured yet.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (gettingTrackInfo != null) {
                    final AudioItem selectedItem = gettingTrackInfo;
                    // For a live stream, a URL that differs from lastHtml gets a LiveMetadataTask;
                    // otherwise the dialog is shown straight away through ShowTrackInfoRunnable
                    // without a fetch.
                    if (selectedItem.trackType.isLiveStream()) {
                        if (isNewHtml(selectedItem.url)) {
                            gettingTrackInfo = selectedItem;
                            LiveMetadataTask.DataListener listener = new TrackDataListener(this, selectedItem);

                            LiveMetadataTask task = new LiveMetadataTask(listener);
                            backgroundTask = task;
                            task.execute(new String[]{selectedItem.url});
                        } else if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, selectedItem));
                        }
                    } else {
                        // Read the track's own metadata
                        gettingTrackInfo = selectedItem;
                        TrackInfoCallback listener = new TrackInfoHandler(this, selectedItem);

                        // Bundled assets are read through a file descriptor from AssetManager; any
                        // other item is fetched by URL with RemoteMetadataTask.
                        if (selectedItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            backgroundTask = task;
                            try {
                                String fileName = selectedItem.url;
                                // A screen recreated while its list still loads has no list yet.
                                String fileFolder = (playlist != null) ? playlist.folder : null;
                                // For example, folder "f" and URL "t.mp3" give "f/t.mp3", while a
                                // null or empty folder gives just "t.mp3".
                                String path = fileFolder != null && !"".equals(fileFolder) ? fileFolder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                backgroundTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new ShowNoInfoRunnable(this));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            backgroundTask = task;
                            task.execute(new String[]{selectedItem.url});
                        }
                    }
                } else {
                    // Reached when the dialog is prepared with no pending item, for example after
                    // the wait was cancelled; the user sees the no-info message.
                    if (handler != null) {
                        handler.post(new ShowNoInfoRunnable(this));
                    }
                }
                break;

        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Initialize the set shuffle mode menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Initialize the repeat mode menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group saved by setSoundWithPermission, and the track comes from
     * pendingTrackIndex; a denial, or an empty grant array from an interrupted request, applies
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including the ones passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's saved status decides what to do:
     * EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour age limit, and any
     * other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist is expandable, check playlist manager status
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio370144_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistFile(CACHE_DURATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing; otherwise onCreate reads
        // the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the playback service, registers the four receivers, binds the cache service, then
     * redraws the player bar, which shows the idle state until the connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind from being started while the first is still waiting
        // for onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for messages from the playback service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters it and
            // nulls the field, so starts and stops stay paired.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for messages from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for messages from playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SibadLagiTampan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist back through the manager unless a save is already running.
        if (playlistExpandable) {
            if (!Audio370144_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // The sync task is cancelled before the cache service is unbound, because its worker
        // thread reads activity.audioCacheService, and the loop checks isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is ended too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Clear view variables after this point
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primaryColor of -1 means no swatch color; otherwise the controls take the toolbar color,
     * and the secondary color becomes the active tint, with -1 falling back to the toolbar theme's
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            // Make the music controls match the toolbar color
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row index as its item id; an invalid index or missing playlist leaves
     * the menu empty, and the ringtone entry also requires a telephony radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows a confirmation dialog whose buttons both report to the given listener.
     *
     * @param message                   Message displayed in the dialog.
     * @param onClickListener           OnClickListener for positive and negative button clicks.
     * @param onDialogCancelledListener OnCancelListener for cancellation of the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onDialogCancelledListener) {
        // Both buttons report to the same listener, which tells them apart by the button constant
        // it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onDialogCancelledListener)
                .create()
                .show();
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * An argument of -1 uses the toolbar theme's text color, or keeps the previous activeColor if
     * no toolbar theme is set; inactiveColor is the theme's secondary text color, or activeColor
     * when there is no theme. The transport controls and time labels get the active tint and the
     * shuffle and repeat icons the inactive one, until their update methods recolor them for the
     * current mode.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            // Use the toolbar theme's text color, if a toolbar theme is set
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = color;
        }

        // Set inactive color to toolbar theme secondary text color, or to active color if not set
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts; callers pass only the
     * three types handled here, and any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int setType) {
        int titleID;

        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(titleID);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and, for the ringtone type only, a telephony radio. The first failure shows a toast; if all
     * pass, SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int setType) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {

                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && setType == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", setType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it can be saved across recreation
        // and compared with the placeholder later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Like the other label setters, the view is looked up lazily and the text is dropped when the
     * layout lacks it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The manager receives a base playlist with path, modes and id but no tracks through its
     * static setter, then an EXPAND intent naming the four track arrays and asking it to save the
     * result to the JSON file; the outcome arrives as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.example.audioplayer.Audio370144.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio370144_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = "Audio370144/playlist_837328_633959_370144";
        builder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.id = getClass().getName();
        Audio370144_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370144_track_files);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370144_track_titles);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370144_track_descriptions);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370144_track_types);

        // Save to file after expanding
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio370144_playlist.json");
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshMenu();
    }

    /**
     * The local cursor moves even without a service, but playback needs both an adapter item at
     * the index and a bound service. Clearing trackTitleView makes refreshPlayerState fetch the
     * title from the service again, and a bind is requested if the connection is not up yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent myIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            myIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
            startService(myIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(myIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the app preferences, defaulting to SEQUENTIAL; Enum.valueOf throws
     * for a stored name that is not a mode, and the fallbacks below apply only when there are no
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Same pattern for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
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

    /**
     * Stores the first completely visible row (0 when none is), and the playback state and current
     * index when there is a playlist, in this activity's private preferences, not the app-wide
     * file used for the modes; commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards just rebinds it, then restores the
     * saved scroll row. Auto-play runs only if the service is stopped, or paused on another
     * playlist; for example, with the service paused on this same playlist, the request is
     * discarded without starting playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio370144));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                // Clear the auto play track
                autoPlayTrack = -1;

            } else if (startPlaylistPending) {
                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaylistPending = false;
        }

    }

    /**
     * App-wide file holding the shuffle and repeat modes, kept apart from the per-activity
     * preferences that savePreferences writes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is bound and holds a playlist that counts as this activity's
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Saves the request, explains it in a dialog, and on OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int setType, int trackIndex) {
        pendingRequestCode = setType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new
                                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means the device has no voice
     * radio, so ringtone entries are hidden and ringtone setting is refused.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A ProgressBar as the action view replaces the refresh icon with a spinner; without the item
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView((View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call and does nothing without it. If the service is not
     * playing this playlist, the bar is reset to the idle placeholder state; otherwise the range,
     * times and title are taken from the service, the progress loop restarts while playing, and
     * the seek listener is attached.
     */
    private void refreshPlayerState() {

        // Try to get seek bar again if necessary
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            // Service not running, or a different playlist is playing, so nothing is playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // This playlist is playing
        seekBar.setEnabled(true);
        if (audioService.isActive()) {
            seekBar.setMax(audioService.getDuration());

            // Retrieve title if not already set
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPos = audioService.getCurrentPosition();
            String timeStr = "0:00";
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                timeStr = TimeFormatter.format(currentPos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeStr);

            int duration = audioService.getDuration();
            timeStr = "0:00";
            if (duration != -1) {
                timeStr = TimeFormatter.format(duration);
            }
            setTotalTime(timeStr);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from the progress loop also triggers this callback; ignoring those
                // calls keeps the player from seeking on each tick.
                if (!fromUser) {
                    // We're not changing the seekbar
                    return;
                }

                if (audioService != null) {
                    // Alert Media Player of progress change
                    if (isPlayingPlaylist()) {
                        // Only the playlist the service is playing may be seeked; the label is
                        // updated at once rather than waiting for the next tick.
                        audioService.seekTo(progress);
                    }

                    // Update UI without waiting for MediaPlayer async call
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible when both exist; pause shows only while this
     * playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldPause = playing && isPlayingPlaylist();

        // Try to get play/pause buttons again if necessary
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cached file for the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Runs on the sync task's worker thread; a missing service, or an empty or null name,
        // counts as absent.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and its live stream info.
     */
    private void populateTrackInfo(AudioItem selectedItem, ShoutcastInfo shoutcastInfo) {
        // ShoutcastInfo.empty() is compared by identity. With a song title, the item title and the
        // song are separated by a blank line, for example "Radio", empty line, "Tune"; the stream
        // text lists status, current and unique listeners, peak, maximum and bitrate, one per
        // line. Artist, album and year are always cleared, since a stream has none.
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? selectedItem.title + sep + sep + shoutcastInfo.getSongTitle() : selectedItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackInfoTitle = selectedItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selectedItem.description;
    }

    /**
     * The lookup bookkeeping is cleared on the calling thread, while the dialog swap runs on the
     * main thread through the handler: the wait dialog is removed, the fields are filled, and the
     * info dialog opens at the top.
     */
    void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo shoutcastInfo) {
        backgroundTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Hide the progress bar
                    removeDialog(3);

                    populateTrackInfo(selectedItem, shoutcastInfo);

                    // Show track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(selectedItem.url);
                }

            });
        }
    }

    /**
     * Updates the shuffle button image.
     *
     * @param mode Current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only changes the tint and keeps whatever image the button has; every other mode
        // resets the shuffle image and uses the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat button image.
     *
     * @param mode Current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // ONE_TRACK and ALL_TRACKS both use the active tint and differ only in their image;
            // OFF and any other mode use the plain repeat image with the inactive tint.
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this playlist first, then the service's playlist only when its order differs from
     * this one; when both are the same instance, hasSameOrder holds, so the list is not shuffled
     * twice. The mode is saved and the optional message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, recolors the icon, saves the
     * preference, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void resetBlink() {
        // Stopping mid-blink could leave the label hidden, so it is forced visible; nothing
        // happens until the label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the track info fields before a lookup's result fills them.
     */
    void resetTrackInfo() {
        // Chained assignment sets all six fields to the empty string.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * The info dialog opens at its top; showing it fills its views from the fields.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the finished lookup, so that cancelling the wait dialog finds none running.
     */
    void hideTrackInfoProgress() {
        backgroundTask = null;
        gettingTrackInfo = null;
    }

    private boolean isNewHtml(final String urlStr) {
        // A null URL never counts as new; any URL other than lastHtml does.
        return (urlStr != null && !urlStr.equals(lastHtml));
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void requestPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.example.audioplayer.Audio370144.PlaylistManager.action.LOAD", null, this,
                Audio370144_PlaylistManager.class);
        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio370144_playlist.json");
        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist, possibly null, reaches the manager through its static setter before the SAVE
     * intent starts it.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.example.audioplayer.Audio370144.PlaylistManager.action.SAVE", null, this,
                Audio370144_PlaylistManager.class);
        saveIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio370144_playlist.json");

        // Load the current playlist into the PlaylistManager
        Audio370144_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track if possible.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // A null service playlist just receives the new one. A service playlist that is the same
        // instance as the old local one only has its playback state copied. A different instance
        // that counts as the same playlist has its current track carried over: its index is kept
        // if its item matches the service's current item, otherwise the item is searched for, then
        // its URL, so index 3 might become 5 after reordering. A different playlist leaves the
        // service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Change the current track to match the service's item
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the saved modes and push it to
     * the service and the list; LOADED also writes the file back, refreshes the player and resumes
     * blinking, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding from
     * resources, and an ERROR_EXPANDING status also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // playlist; a service with no playlist counts as a match.
                boolean sameServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio370144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    savePlaylistFile();

                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio370144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action taken

            } else if ("com.example.audioplayer.Audio370144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws when the STATUS extra is not a known status
                    // name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * The receiver's intent filter matches only the cache status-change action, so every
         * broadcast it gets redraws the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed; its row shows it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this playlist. A state change
         * updates the bar for that state and then redraws the rows so each row shows its status;
         * position, now-playing text and error broadcasts update only the bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an AudioService.PlaybackState name; valueOf throws for a
                // missing or unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause straight away and resets the time, so the bar reacts
                    // before playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A real title is blanked when playback stops, but the placeholder is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; while stopped, a real title is blanked as
                // in the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
                // Show any audioService errors
                String errMsg = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line, replacing the track title.
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and the
     * player's state on a worker thread, then redraws the list on the main thread if anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set before execute; the worker reads the activity's fields through it.
         */
        Audio370144 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache-disabled storage counts as missing files, and queued downloads restart
                // only when queueing is enabled.
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsSelected = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() keeps isSelected false for every item when the service is
                    // on another playlist.
                    AudioItem selectedItem = playlistIsSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Look at all urls in the playlist and update cached status
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String uri = audioItem.url;
                            boolean isSelected = audioItem.isSameTrack(selectedItem);

                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // It is marked as available; verify that the file exists
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;

                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) && (!playlistIsSelected || !isSelected)) {
                                    // Stop tracks that have a status that indicates playing
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playlistIsSelected && isSelected) {
                                // This item is playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // This item is paused
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only file availability is checked; playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String uri = audioItem.url;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // It is marked as available; verify that the file exists
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // continue skips the changed flag, so only records that
                                        // were actually changed cause a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The redraw is skipped if the task was cancelled in onStop, if nothing changed, or if
            // there is no list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
