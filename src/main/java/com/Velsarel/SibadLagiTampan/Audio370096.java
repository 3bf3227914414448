/*
 * Runs a playlist screen: it lists audio tracks, shows playback controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloaded copies. The playlist is
 * either built at once from resource arrays or requested from Audio370096_PlaylistManager through
 * LOAD and EXPAND intents. The results come back as local broadcasts, and PlaylistManagerReceiver
 * swaps the new list in and syncs it into the service. onStart binds both services and registers
 * four receivers, onStop saves, unbinds and unregisters them, and the service's state broadcasts
 * update the seek bar, title and buttons between those two calls. Repeat and shuffle modes persist
 * in a named preferences file, the list scroll position in the activity's own preferences, and the
 * track-info dialog state in the saved-instance bundle.
 */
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the bottom controls and also receives PlaylistAdapter's
 * row-click and row-menu callbacks. Its state lives in the fields declared near the end of the
 * class and is shared by the receivers, the two service connections and the lifecycle methods, all
 * of which run on the main thread except CacheSyncTask.doInBackground.
 */
public class Audio370096 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    // Android required functions
    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain the music_controls ViewStub, the recycler list and
        // the contentAdLayout container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the single static themeHelper shared by every instance, asking about the
        // "material" parent.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource, so changing the
        // navigation parent means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio370096_activity_title);
    }

    //-----------------------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // Set the bottom playback controls container view to the swatch color
        if(swatchColor != -1)
        {
            // -1 is the no-swatch marker. A real colour is kept in toolbarColor and painted onto
            // the inflated controls bar, which may be missing when the stub did not inflate, hence
            // the null check.
            toolbarColor = swatchColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if(container != null)
                { container.setBackgroundColor(toolbarColor); }
        }

        // Apply the playback colors
        applyThemeColors(titleTextColor);
    }

    //-----------------------------------------------------------------------------------------------------------
    // Refreshes the other UI in response to service state changes

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Receives the player service's local broadcasts registered in onStart and maps each
            // action to a UI update.
            String actionName = intent.getAction();
            // Every broadcast is dropped unless the service is connected and playing this screen's
            // playlist, so playback of another list, or a broadcast arriving before the
            // connection, leaves these controls untouched.
            if(!(isPlayingCurrent()))
                { return; }

            if(Audio370096.BROADCAST_STATE_CHANGED.equals(actionName))
            {
                // Update the play/pause buttons and select the list row
                String stateName = intent.getStringExtra(Audio370096.EXTRA_STATE);
                intent.getIntExtra(Audio370096.EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on a missing or unknown name, so the service must always send one
                // of the PlaybackState constant names in EXTRA_STATE.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting: show its title, show the pause button, stop any
                    // pause blinking and put the seek bar and clock back to zero before the first
                    // position update arrives.
                    case Preparing:
                        if(audioService != null)
                            { setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if(seekBar != null)
                            { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the clock and bar are zeroed and the play button returns. The title
                    // is blanked unless it already says "no track", which stays as the idle
                    // message.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // Remove any status message except the "no track" message
                        if( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
                            { setTrackTitle(""); }

                        break;

                    // refreshControls reads the duration and position again and restarts the
                    // once-a-second progressRunnable, which stops posting itself while the player
                    // is not playing.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused playback makes the current-time label blink through BlinkTimer until
                    // a later Preparing, Stopped or Playing state resets it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row highlight follows the
                // player. recyclerView is assumed set, as onCreate always assigns it.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    { a.notifyDataSetChanged(); }
            }

            else if(Audio370096.BROADCAST_POSITION_CHANGED.equals(actionName))
            {
                if(seekBar != null)
                {
                    // The position comes in the same units as the seek bar max set from
                    // getDuration, and a missing extra reads as 0.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if(Audio370096.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(actionName))
            {
                // An empty title becomes the "no track" string. If the player is stopped and the
                // title shows some other message, the new text is blanked instead, matching the
                // Stopped case. For example, stopped with "Buffering" shown and "Song" received,
                // the title becomes "".
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if( (title == null) || (title.length() == 0) )
                    { title = getString(R.string.no_track); }
                else if( (audioService != null) &&
                         (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) &&
                         (!statusText.equals(getString(R.string.no_track))) )
                    { title = ""; }
                setTrackTitle(title);
            }

            else if(Audio370096.BROADCAST_TRACK_CHANGED.equals(actionName))
            {
                ;
            }

            else if(Audio370096.BROADCAST_ERROR.equals(actionName))
            {
                // Error text replaces the track title only when the service sent one; a null
                // message leaves the title as it was.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(message != null)
                    { setTrackTitle(message); }
            }
        }
    }

    /**
     * Any cache status change may alter a row's download indicator, so the whole list is redrawn
     * rather than a single row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed; its row shows it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                { adapter.notifyDataSetChanged(); }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(actionName))
            {
                ;
            }

            else if("com.example.audioplayer.SetRingtoneService.ERROR".equals(actionName))
            {
                ;
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install a new playlist,
     * NOT_LOADED falls back to expanding from resources, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list: true when the service has no list or is on the one this
                // screen showed.
                boolean playlistMatchesService = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                          (audioService.getPlaylist().isSamePlaylist(playlist)) );
                // The modes are read from preferences first and copied onto the loaded list, so
                // the user's saved choices win over whatever modes were stored with the file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio370096_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The new list is pushed into the service, while keeping its playing item
                    // selected, before the adapter and icons are refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The freshly loaded list is written back through the manager's SAVE action.
                    savePlaylist();
                    // When the service was on the old list, or had none, it is pointed at the new
                    // instance again, so the screen and the player share one object.
                    if(playlistMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    // After a reload onto a paused player the clock blink restarts, since
                    // refreshControls does not start it.
                    if( (audioService != null) && isPlayingCurrent() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) )
                    {
                        startBlink();
                    }
                }
            }

            else if("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
            {
                // Without a stored playlist the list is rebuilt from the resource arrays; the
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
            {
                // Same install steps as LOADED, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding. The spinner is
                // stopped even when no playlist came back.
                boolean playlistMatchesService = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                          (audioService.getPlaylist().isSamePlaylist(playlist)) );
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio370096_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if(playlistMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName))
            {
                ;
            }

            else if("com.example.player.Audio370096.PlaylistManager.broadcast.ERROR".equals(actionName))
            {
                // The status extra is a PlaylistStatus name, and valueOf throws on an unknown one.
                // Only ERROR_EXPANDING has a visible effect, ending the refresh spinner started by
                // expandPlaylist.
                String statusStr = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if(statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status)
                    {
                        case ERROR_LOADING: break;
                        case ERROR_SAVING: break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    // Interacts with the service
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder bin)
        {
            // The binder carries a reference to the service whose get() may return null, so
            // audioService can stay null even after a successful bind; later code checks it.
            audioService = (AudioService)((ServiceBinder)bin).serviceReference.get();
            serviceBound = true;
            refreshControls();
            if( (audioService != null) && (isPlayingCurrent()) &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) )
            {
                startBlink();
            }

            // Reconciles playlists on connect. An empty or absent service list is replaced by this
            // one, and a matching list is adopted from the service, so index and playback state
            // are read from the object the player is really using.
            if( (playlist != null) && (audioService != null) )
            {
                // Tell the player to use our playlist if the one already set is blank
                Playlist serviceList = audioService.getPlaylist();
                // Case: the service has no usable list, so it takes ours from the start, with
                // auto-resume off.
                if( (serviceList == null) || (serviceList.size() == 0) )
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // Case: the service already holds the same playlist, possibly a different
                    // instance. Ours is replaced by the service's instance and the adapter is
                    // re-pointed to it. A different playlist in the service is left alone.
                    boolean isSameList = playlist.isSamePlaylist(serviceList);
                    if(isSameList)
                    {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            { adapter.setPlaylist(serviceList); }
                    }
                }
                // A track index from the launch intent is played once the player is reachable and
                // then cleared, so a reconnect does not replay it.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay)
                {
                    // A pending autoplay without an index starts the first track.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference, so other code
            // guarding on audioService != null still reaches it.
            serviceBound = false;
        }
    };

    // Controls the cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder bin)
        {
            // The cache index file is selected before the per-activity cache file is preloaded,
            // and only then does the sync task start, since it reads cacheService through the
            // activity.
            cacheService = (AudioCacheService)((ServiceBinder)bin).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache(AUDIO_INFO_FILENAME);
            cacheService.preload(CACHE_INFO_FILENAME);
            // activity must be set before execute, because doInBackground dereferences it on the
            // worker thread at once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio370096.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is only cleared in onStop, after unbinding.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Fires a Runnable to update the 'blinking' time indicator
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips the clock label between visible and invisible. Before
                // setCurrentTimeText has looked the label up the tick does nothing.
                if(currentTimeView == null)
                    { return; }

                if(blinkVisible)
                    { currentTimeView.setVisibility(View.VISIBLE); }
                else
                    { currentTimeView.setVisibility(View.INVISIBLE); }
                blinkVisible = !blinkVisible;
            }
        }
    );

    // Updates the progress seekbar once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the player instead of waiting for broadcasts, and reschedules itself every
            // 1000 ms only while isPlaying is true, so a pause or stop ends the loop.
            if(audioService == null)
                { return; }
            if(seekBar != null)
            {
                // -1 is the player's "no position" value; in that case the clock reads 0:00.
                int position = audioService.getCurrentPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    { seekBar.postDelayed(progressRunnable, 1000L); }
            }
        }
    };

    //-----------------------------------------------------------------------------------------------------------
    // Some of the content saved to our shared preferences file
    private SharedPreferences getPrefs()
    {
        // A named file separate from getPreferences, which is used for list position and player
        // state; repeat and shuffle modes live here.
        return getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. For example, a stored "ONE_TRACK" gives
     * ONE_TRACK and an absent key gives OFF. valueOf throws on any other stored text.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String modeStr = prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        // Only reached when no preferences object was returned; the fallback then prefers the
        // playlist's mode, then the service's, then OFF.
        if(mode == null)
        {
            if(playlist != null)
                { mode = playlist.repeatMode; }
            else if(audioService != null)
                { mode = audioService.getRepeatMode(); }
            else
                { mode = Playlist.RepeatMode.OFF; }
        }

        return mode;
    }

    /**
     * Reads the saved shuffle mode the same way, defaulting to SEQUENTIAL; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String modeStr = prefs.getString(PREFS_KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if(mode == null)
        {
            if(playlist != null)
                { mode = playlist.shuffleMode; }
            else if(audioService != null)
                { mode = audioService.getShuffleMode(); }
            else
                { mode = Playlist.ShuffleMode.SEQUENTIAL; }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the player state and the current track into the
     * activity's own preferences; repeat and shuffle modes live in the separate named file of
     * getPrefs.
     */
    private void savePlaybackState()
    {
        // Without a layout manager nothing is saved, not even the player state.
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or a row taller than the
            // screen; 0 is stored so refreshList scrolls to the top.
            if(listIndex == -1)
                { listIndex = 0; }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(PREFS_KEY_LIST_INDEX, listIndex);
                    if(playlist != null)
                    {
                        editor.putString(PREFS_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // Misc. other functions

    private void requestWriteSettingsAccess(int requestType, int trackIndex)
    {
        // The request is remembered in the fields, because the system settings screen returns
        // through onActivityResult, which resumes from them.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The same listener serves both buttons, and which tells them apart. Anything
                    // but OK, as well as cancelling by back or an outside tap, drops the pending
                    // request.
                    switch(which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            // Opens the system screen where the user can let this package change
                            // system settings, addressed by a package: URI.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step for saving a sound, asking for WRITE_EXTERNAL_STORAGE. When it is granted the
     * save runs at once; otherwise the request type doubles as the permission request code, and
     * onRequestPermissionsResult finishes it using pendingTrackIndex.
     */
    private void requestRingtoneAccess(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        int status = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(status != PackageManager.PERMISSION_GRANTED)
        {
            // If the user denied before, an explanation dialog comes first and OK re-issues the
            // request with the stored type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio370096.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Already granted, for example an alarm on row 3, runs setTrackAsSound(3, TYPE_ALARM)
            // at once and clears the pending request.
            switch(requestType)
            {
                case REQUEST_SAVE_RINGTONE: setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_SAVE_NOTIFICATION_SOUND: setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_SAVE_ALARM_SOUND: setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Handy function for getting our analytics event name
    private static String getAnalyticsEventName()
    {
        // Lower-cases the literal and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    //-----------------------------------------------------------------------------------------------------------
    // Misc. other functions

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        // Rows build their menus in onCreateTrackMenu with the action as the group id and the
        // track index as the item id, so both are read back here.
        int index = item.getItemId();

        // An item id of -1 carries no track index, so it goes to the superclass.
        if(index == -1)
            { return super.onContextItemSelected(item); }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Each sound type follows the same chain: system write-settings access first, then
            // storage permission, and only then setTrackAsSound. A disabled menu flag makes the
            // item a no-op.
            case PLAYLIST_CONTEXT_MENU_ITEM_RINGTONE:
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                        { requestRingtoneAccess(REQUEST_SAVE_RINGTONE, index); }
                    else
                        { requestWriteSettingsAccess(REQUEST_SAVE_RINGTONE, index); }
                }
                break;

            case PLAYLIST_CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                        { requestRingtoneAccess(REQUEST_SAVE_NOTIFICATION_SOUND, index); }
                    else
                        { requestWriteSettingsAccess(REQUEST_SAVE_NOTIFICATION_SOUND, index); }
                }
                break;

            case PLAYLIST_CONTEXT_MENU_ITEM_ALARM_SOUND:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                        { requestRingtoneAccess(REQUEST_SAVE_ALARM_SOUND, index); }
                    else
                        { requestWriteSettingsAccess(REQUEST_SAVE_ALARM_SOUND, index); }
                }
                break;

            // Shares a one-line text description of the row through ACTION_SEND. Problems with the
            // list or the row are reported by toast and no chooser opens.
            case PLAYLIST_CONTEXT_MENU_ITEM_SHARE:
                if(shareMenuEnabled)
                {
                    intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String shareStr = describeTrack(audioItem);
                            // describeTrack always wraps its result in the listening_to string, so
                            // this app-name fallback applies only when that formatted string comes
                            // out empty.
                            if(shareStr.length() == 0)
                            {
                                shareStr = getString(R.string.listening_to,
                                                        AppInfo.getAppName(this, defaultColor));
                            }
                            String shareMimeType = "text/plain";
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType(shareMimeType);
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareStr);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        { startActivity(intent); }
                }
                break;

            // Only records the row and opens the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts the real lookup.
            case PLAYLIST_CONTEXT_MENU_ITEM_INFO:

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        infoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Both play items start the row through playTrack, which needs a connected service to
            // have any effect.
            case PLAYLIST_CONTEXT_MENU_ITEM_PLAY:
            case PLAYLIST_CONTEXT_MENU_ITEM_PLAY_REMOTE:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this row is the one the service is playing from this
            // same playlist, and they are sent as startService intents to the service's own class.
            case PLAYLIST_CONTEXT_MENU_ITEM_PAUSE_PLAYER:
                if( (audioService != null) && (playlist != null) )
                {
                    boolean isNowPlaying =
                            ( (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)) );
                    if(isNowPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case PLAYLIST_CONTEXT_MENU_ITEM_STOP_PLAYER:
                if( (audioService != null) && (playlist != null) )
                {
                    boolean isNowPlaying = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)));
                    if(isNowPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Clears a saved resume position. The playing row is also sought to 0, while another
            // row only has its cached progress reset, and the list redraws if either happened.
            case PLAYLIST_CONTEXT_MENU_ITEM_CLEAR_PLAYBACK_POSITION:
                if( (audioService != null) && (playlist != null) )
                {
                    boolean isNowPlaying = ( (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                             (playlist.isCurrentIndex(index)) );
                    boolean positionCleared = false;
                    if(isNowPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            { cacheService.setProgress(playlist.getItemUrl(index), 0); }
                        positionCleared = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUrl(index), 0);
                        positionCleared = true;
                    }

                    if(positionCleared)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            { adapter.notifyDataSetChanged(); }
                    }
                }
                break;

            // Queues a background download for a cacheable, non-live row, through the bound
            // service or, when unbound, through a DOWNLOAD intent with autoplay off.
            case PLAYLIST_CONTEXT_MENU_ITEM_START_CACHE_DOWNLOAD:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if( (audioItem != null) &&
                        (audioItem.isCacheable()) &&
                        (!audioItem.trackType.isLiveStream()) )
                    {
                        if(cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound service; with no binding the item does
            // nothing.
            case PLAYLIST_CONTEXT_MENU_ITEM_PAUSE_CACHE_DOWNLOAD:
                if( (playlist != null) && (cacheService != null) )
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                        { cacheService.cancelDownload(audioItem.url); }
                }
                break;

            // Removes a row's cached copy through the service, or with a DELETE intent when
            // unbound.
            case PLAYLIST_CONTEXT_MENU_ITEM_CLEAR_CACHE_DOWNLOAD:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        if(cacheService != null)
                            { cacheService.deleteCached(audioItem.url); }
                        else
                        {
                            Intent i = new Intent("com.example.SibadLagiTampan.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra(EXTRA_FROM_URI, audioItem.url);
                            startService(i);
                        }
                    }
                }
                break;

            // Starts a download that plays the row once it is ready. A PLAY intent for the player,
            // carrying the index, playlist id, manager prefix, optional title and a nested
            // PendingIntent that reloads the playlist, is wrapped as a PendingIntent and handed to
            // the cache service.
            case PLAYLIST_CONTEXT_MENU_ITEM_PLAY_FROM_CACHE:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if( (audioItem != null) &&
                        (audioItem.isCacheable()) &&
                        (!audioItem.trackType.isLiveStream()) )
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // system does not merge it with an existing PendingIntent that has the
                        // same code and an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent autoPlayActionIntent = new Intent("com.example.audioplayer.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayActionIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        autoPlayActionIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if(currentList != null)
                            { autoPlayActionIntent.putExtra(EXTRA_PLAYLIST_ID, currentList.id); }
                        autoPlayActionIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio370096_PlaylistManager.getActionPrefix());
                        if( (title != null) && (!title.isEmpty()) )
                            { autoPlayActionIntent.putExtra(EXTRA_TITLE, title); }
                        // The nested load intent lets whoever fires the PLAY intent rebuild the
                        // playlist from PLAYLIST_FILENAME first.
                        Intent loadIntent = Audio370096_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        autoPlayActionIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode,
                                    autoPlayActionIntent, 0);
                        if(autoPlayIntent != null)
                        {
                            // Bound: startDownload is called directly with autoplay set. Unbound:
                            // the same request travels as a DOWNLOAD intent holding the
                            // PendingIntent.
                            if(cacheService != null)
                            {
                                cacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item handled, even when its action was skipped.
        return true;
    }

    /**
     * Before API 23 apps do not need the user's approval to write system settings, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener is used for both buttons; callers tell OK from Cancel by the which
        // argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Reports a phone unless the device explicitly says PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone, so only a device declaring no phone loses the
     * ringtone option.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephoneManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if( (telephoneManager == null) ||
            (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) )
            { return true; }
        return false;
    }

    /**
     * Reuses one Toast, so rapid mode taps replace the text instead of queueing several messages.
     * Null or empty text shows nothing.
     */
    private void showToast(String message)
    {
        if( (message != null) && (message.length() > 0) )
        {
            if(toast == null)
                { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * tintColor colours the main controls and the active mode icons; iconColor, the theme's
     * secondary text colour, marks inactive shuffle and repeat icons.
     */
    private void applyThemeColors(int titleTextColor)
    {
        // -1 means no color was supplied; take it from the toolbar theme
        if(titleTextColor == -1)
        {
            // When the toolbar theme attribute is missing, tintColor keeps its previous value,
            // which starts as 0xDFFFFFFF.
            int idx = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(idx != 0)
            {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, idx));
                tintColor = titleTextColor;
            }
        }
        else
            { tintColor = titleTextColor; }
        iconColor = tintColor;
        // iconColor defaults to tintColor and is replaced only when the theme resolves.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            { iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), tintColor); }

        // Set up the colors of our playback buttons
        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null)
            { button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }
        button = (ImageView)findViewById(R.id.pause);
        if(button != null)
            { button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            { textView.setTextColor(tintColor); }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            { textView.setTextColor(tintColor); }
        button = (ImageView)findViewById(R.id.prev);
        if(button != null)
            { button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }
        button = (ImageView)findViewById(R.id.next);
        if(button != null)
            { button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if(button != null)
            { button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null)
            { button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            { textView.setTextColor(tintColor); }
    }

    // Does the actual saving of the ringtone file; this call is assumed to have passed the
    //  permission check
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // Asks SetRingtoneService to store the track as the given sound type, after checking that
        // external storage is mounted, that the index is valid, that the track is not a live
        // stream, and, for ringtones, that the device has a phone. Its outcome arrives as
        // SetRingtoneService broadcasts.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if( (playlist != null) )
            {
                AudioItem item = ( (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null );
                if(item != null)
                {
                    // A live stream has no fixed file to copy, so every sound type is refused with
                    // the type's label in the message.
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if( (!hasPhoneService()) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE) )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the track item, the playlist's asset folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int resId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Before the menu exists there is no refresh item, so refreshAnimating remembers the request.
     * For example, expandPlaylist called from onCreate sets it true, and onCreateOptionsMenu then
     * starts the spinner.
     */
    private void startRefreshAnimation()
    {
        boolean needAnimate = true;
        if(refreshItem != null)
        {
            // The action view is replaced by an indeterminate ProgressBar while the manager works.
            refreshItem.setActionView(new ProgressBar(this));
            needAnimate = false;
        }
        refreshAnimating = needAnimate;
    }

    /**
     * Clearing the action view brings back the refresh icon, and the pending flag is dropped too.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
            { refreshItem.setActionView((View)null); }
        refreshAnimating = false;
    }

    private void startBlink()
    {
        if(blinker != null)
            { blinker.start(); }
    }

    /**
     * Stops blinking and forces the label visible, since a blink tick may have left it hidden.
     */
    private void resetTimeBlink()
    {
        if( (blinker != null) && (currentTimeView != null) )
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * seekBar is nulled in onStop, so it is looked up again here.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            { seekBar = (SeekBar)findViewById(R.id.seekbar); }
        if(seekBar != null)
            { seekBar.setProgress(0); }
        setCurrentTimeText("0:00");
    }

    /**
     * Views are cached after the first lookup; if the layout lacks them the text is silently
     * dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if(currentTimeView != null)
            { currentTimeView.setText(text); }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if(totalTimeView != null)
            { totalTimeView.setText(text); }
    }

    /**
     * Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean refresh)
    {
        // false forces the play button whatever the player does; true still needs the service to
        // be on this playlist before pause shows.
        boolean playing = ((refresh) && (isPlayingCurrent()));

        if(playButton == null)
            { playButton = (ImageButton)findViewById(R.id.play); }
        if(playButton != null)
        {
            if(playing)
                { playButton.setVisibility(View.GONE); }
            else
                { playButton.setVisibility(View.VISIBLE); }
        }

        if(pauseButton == null)
            { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null)
        {
            if(playing)
                { pauseButton.setVisibility(View.VISIBLE); }
            else
                { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * statusText mirrors the title. It is saved in the bundle and compared with the "no track"
     * string in several places, so titles must go through this method.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(titleView == null)
            { titleView = (TextView)findViewById(R.id.track_title); }
        if(titleView != null)
            { titleView.setText(title); }
    }

    /** Clears the track info fields before a lookup's result fills them. */
    void resetTrackInfo()
    {
        infoTitle = infoArtist = infoAlbum = infoYear = infoShoutcast = infoDescription = "";
    }

    /** The info dialog opens at its top; showing it fills its views from the fields. */
    void updateTrackInfoViews()
    {
        infoScrollY = 0;
    }

    /** Forgets the finished lookup, so that cancelling the wait dialog finds none running. */
    void hideTrackInfoProgress()
    {
        infoTask = null;
        infoItem = null;
    }

    /**
     * True for a non-null value different from lastHtml; onPrepareDialog passes the stream URL to
     * decide whether metadata must be fetched again.
     */
    private boolean hasNewHtml(String html)
    {
        return ( (html != null) && (!html.equals(lastHtml)) );
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Needs the bound service, a non-empty file name and an existing file at the cache path;
        // CacheSyncTask calls it from its worker thread.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    // Makes the service use the new playlist, keeping the currently playing track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the playing track selected. Callers have
        // already set the field playlist to newPlaylist, so isSameInstance compares the service's
        // list with the new one.
        if( (audioService != null) && (newPlaylist != null) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // Only a different instance needs the index carried over; the same instance
                // already holds the state.
                if(!servicePlaylist.isSameInstance(playlist))
                {
                    // If the service is on an unrelated playlist, it is left completely untouched.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        { return; }
                    // The service's own current index is tried first. For example, index 4 whose
                    // item equals the playing item stays 4 and is applied to the new list if valid
                    // there.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // When that index is -1 or points to another item, the playing item is looked
                    // up in the new list by item, then by URL, and -1 when nothing matches, which
                    // leaves the new list's index alone.
                    if( (newIndex == -1) ||
                        (!AudioItem.isSameItem(servicePlaylist.getItem(newIndex),
                                         audioService.getCurrentItem())) )
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if(newIndex == -1)
                                { newIndex = newPlaylist.indexOfUrl(audioItem.url); }
                        }
                        else
                            { newIndex = -1; }
                    }
                    if(newPlaylist.isValidIndex(newIndex))
                        { newPlaylist.setCurrentIndex(newIndex); }
                }
                // The new list takes the player's state, so row highlighting and savePlaybackState
                // see the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list at all, which then simply adopts the new
            // one from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Fills the info dialog fields for a live stream. Only the exact ShoutcastInfo.empty()
     * instance counts as no metadata, since it is compared by reference.
     */
    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        String shoutcastText;
        if( (metadata != null) && (metadata != ShoutcastInfo.empty()) )
        {
            String crlf = System.getProperty("line.separator");
            // With a song title the dialog title becomes the stream name, a blank line and the
            // song, for example "Station", blank line, "Song"; otherwise just the item title.
            infoTitle = (metadata.getSongTitle().length() > 0) ?
                    item.title + crlf + crlf + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline status (any non-zero serverStatus counts as
            // online), current and unique listeners, peak, maximum and bitrate, separated by the
            // system line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(crlf)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(crlf)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows a live stream's metadata after a lookup finishes. The UI work is posted through
     * infoHandler, created with the activity, so this may be called from a background result.
     */
    void showStreamMetadata(final AudioItem item, final ShoutcastInfo metadata)
    {
        // Cleared first, so cancelling the progress dialog afterwards finds no running task.
        infoTask = null;
        infoItem = null;
        if(infoHandler != null)
        {
            // The progress dialog is removed rather than dismissed, so the next showDialog builds
            // a fresh one; the info dialog opens scrolled to the top.
            infoHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's list and on the service's list, saves it and
     * optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if(playlist != null)
        {
            // Turning shuffle on reorders this list at once; turning it off only changes the mode
            // field.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                { playlist.shuffle(); }
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            { servicePlaylist = audioService.getPlaylist(); }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service shares our instance, it already has the order just shuffled and
                // is not shuffled twice; a separate list with another order is shuffled on its
                // own.
                boolean sameOrder = ( (playlist != null) && (servicePlaylist.hasSameOrder(playlist)) );
                if(!sameOrder)
                    { servicePlaylist.shuffle(); }
            }
        }

        // The icon changes before the preference is written, so a failed write still leaves the UI
        // consistent for this session.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if( (toastText != null) && (toastText.length() > 0) )
            { showToast(toastText); }
    }

    /**
     * The indicator is an ImageButton and is skipped when the controls bar did not inflate.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button == null)
            { return; }

        switch (mode)
        {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE only recolours with tintColor and keeps the current drawable, which is
            // always the shuffle icon.
            case SHUFFLE:
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The mode goes to the service first, through its setter, then to this screen's list, and is
     * then saved.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if(audioService != null)
            { audioService.setRepeatMode(mode); }
        if(playlist != null)
            { playlist.repeatMode = mode; }

        // onClick cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and this icon
        // update shows each step.
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREFS_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if( (toastText != null) && (toastText.length() > 0) )
            { showToast(toastText); }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view == null)
            { return; }

        switch (mode)
        {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            // Repeat-one uses its own drawable; both active modes take tintColor, while OFF uses
            // the dimmer iconColor.
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Icons follow the saved preferences rather than the playlist objects.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the service is connected and its playlist counts as the same playlist as
     * ours; most of the UI only reacts to the player in that case.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshControls()
    {
        // The seek bar is fetched on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Set up the seek bar and label
            if( (audioService != null) && (isPlayingCurrent()) )
            {
                // Enabled only while the player is on our playlist; otherwise the else branch
                // disables and zeroes everything.
                seekBar.setEnabled(true);

                // Running at all?
                if(audioService.isActive())
                {
                    // Set up the seek bar and titles
                    seekBar.setMax(audioService.getDuration());
                    // The service title is copied only when no title is known yet or the idle
                    // message is showing, so a status or error line already displayed stays put.
                    if( (titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getCurrentPosition means no position yet, and the bar and clock then
                    // show zero.
                    int seekPos = audioService.getCurrentPosition();
                    String positionText = "0:00";
                    if(seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        positionText = TimeFormatter.format(seekPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if(duration != -1)
                        { durationText = TimeFormatter.format(duration); }
                    setTotalTimeText(durationText);

                    // Starts the once-a-second update loop; progressRunnable keeps posting itself
                    // while isPlaying stays true.
                    if(audioService.isPlaying())
                        { seekBar.postDelayed(progressRunnable, 1000); }
                }
                else
                    { seekBar.setProgress(0); }

                // Handle seek requests
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onStopTrackingTouch(SeekBar seekBar) { ; }
                        public void onStartTrackingTouch(SeekBar seekBar) { ; }
                        public void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser)
                        {
                            // Only drags by the user seek the player, and only when our playlist
                            // is playing; programmatic setProgress calls come in with fromUser
                            // false and are ignored.
                            if((fromUser) && (audioService != null))
                            {
                                // Seek the service if playing
                                if (isPlayingCurrent())
                                { audioService.seekTo(progress); }

                                // Update only the text label
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                );
                // Passing isPlaying makes a paused or preparing player show the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle UI: disabled bar, zero clocks, "no track" title, steady clock label and a
                // list redraw to clear row highlights.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    { a.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Builds share text. For example, title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)"; a remote item then gets " " plus its URL, and an item without a title
     * falls back to its URL alone.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackStr = "";
        if(audioItem != null)
        {
            String name = audioItem.title;
            if( (name != null) && (name.length() > 0) )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );
                // The brackets appear only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if(hasArtist || hasAlbum || hasYear)
                {
                    name += " (";
                    if(hasArtist)
                    {
                        name += artist;
                        if(hasAlbum)
                            { name += ", " + album; }
                        if(hasYear)
                            { name += ", " + year; }
                    }
                    else if(hasAlbum)
                    {
                        name += album;
                        if(hasYear)
                            { name += ", " + year; }
                    }
                    else if(hasYear)
                    { name += year; }
                    name += ")";
                }
                if(audioItem.isRemote())
                {
                    if(name.length() > 0)
                    { name += " "; }
                    name += audioItem.url;
                }
                trackStr = name;
            }
            else
            {
                String trackUrl = audioItem.url;
                if( (trackUrl != null) && (trackUrl.length() > 0) )
                { trackStr = audioItem.url; }
            }
        }

        // The result is always passed through the listening_to format string, even when trackStr
        // is empty.
        return getString(R.string.listening_to, trackStr);
    }

    /**
     * Selects the row in our list, then has the connected service play it from position 0. Without
     * a service connection nothing is sent, though the selection has already moved.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            { playlist.setCurrentIndex(index); }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, so a missing adapter, or a row the adapter cannot
        // return, stops playback here.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if(item != null)
        {
            // The service gets our list first, so the PLAY intent's index refers to this playlist.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Dropping the cached title view makes setTrackTitle look it up again.
                titleView = null;
                // When no bind is active, the same PLAY intent is used to bind, and
                // onServiceConnected refreshes the controls once it arrives.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    { refreshControls(); }
            }
        }
    }

    /**
     * Points the adapter at the current playlist, restores the saved scroll position and handles a
     * pending autoplay request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            { return; }

        // Set adapter
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as its context and as both
            // listeners; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio370096));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                { adapter.setPlaylist(playlist); }
        }

        // Scroll to the last played item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads the first-visible row saved by savePlaybackState, defaulting to 0.
            int listIndex = prefs.getInt(PREFS_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                { layoutManager.scrollToPosition(listIndex); }
        }


        // Handle autoplay
        if(playlist != null)
        {
            if(audioService != null)
            {
                // A requested track plays when the player is stopped, or when it is paused on a
                // different playlist. A paused same list, or a playing player, is left alone, but
                // the request is still consumed.
                if(autoPlayTrack >= 0)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if(audioService.isStopped())
                    {
                        playTrack(autoPlayTrack);
                    }
                    else if(audioService.isPaused())
                    {
                        // A paused same playlist is kept paused, so the user's place is not lost.
                        if(!samePlaylist)
                            { playTrack(autoPlayTrack); }
                    }
                    // Cleared whether or not it played, so later refreshes do not trigger it.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay)
                {
                    // Same rules as above, but for a request without an index, which starts at
                    // track 0.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if(audioService.isStopped())
                    {
                        playTrack(0);
                    }
                    else if(audioService.isPaused())
                    {
                        if(!samePlaylist)
                            { playTrack(0); }
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager must exist before onStart registers the receivers.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio370096_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            // The stub inflates the shared controls layout, and NO_ID lets the inflated root keep
            // its own id, music_controls, which onToolbarSwatchReady looks up.
            stub.setLayoutResource(R.layout.music_controls);
            // A null result from inflate hides the stub so no empty space is left.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                { stub.setVisibility(View.GONE); }
        }
        // Every control is optional; each listener is attached only when the view exists.
        if(playButton == null)
            { playButton = (ImageButton)findViewById(R.id.play); }
        if(playButton != null)
            { playButton.setOnClickListener(this); }
        if(pauseButton == null)
            { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null)
            { pauseButton.setOnClickListener(this); }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            { button.setOnClickListener(this); }

        // recyclerView is used without null checks elsewhere, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // defaultColor holds the value later passed to AppInfo.getAppName for the share text, and
        // is set only once per instance.
        if(defaultColor == -1)
            { defaultColor = AppInfo.getAppNameResId(this); }

        // Restore the track info dialog state
        boolean trackInfoPending;
        // Restores the track-info dialog state and the toolbar flags after recreation. A non-null
        // infoItem means a lookup was running, so the dialog counts as pending.
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_HTML);
            infoItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // Pending info keeps the list from being reloaded with an age limit below, so the
            // dialog's data is not disturbed.
            if(infoItem != null)
                { trackInfoPending = true; }
            infoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, 0);
            // The last title, including error text, is restored through setTrackTitle so
            // statusText and the view match.
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if(statusText != null)
                { setTrackTitle(statusText); }
            refreshAnimating = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
            { trackInfoPending = false; }

        Intent intent = getIntent();
        // A recreated screen, as after a rotation, has already played its launch request.
        if( (intent != null) && (savedInstanceState == null) )
        {
            // -1 means no autoplay. The fromNotification extra is read, but its result is not
            // used.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Launch requests only use autoPlayTrack; this flag starts false on every creation.
        pendingAutoPlay = false;

        // Load or build the playlist
        if(!Audio370096_PlaylistManager.isBusyLoading(this))
        {
            // An expandable playlist is obtained from the manager service; otherwise it is built
            // right here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370096_track_types,
                    R.array.Audio370096_track_files);
            if(playlistExpandable)
            {
                // needRefresh makes onCreateOptionsMenu keep the refresh action.
                needRefresh = true;
                // The 24-hour limit (86,400,000 ms) is passed only when no info dialog is showing
                // or pending; otherwise 0 is passed.
                loadPlaylist( (!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MILLISECS : 0L );
            }
            else
            {
                // Built synchronously, with the saved modes and this class as owner; refreshList
                // shows it straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistPath = PLAYLIST_PATH;
                builder.addTracks(this,
                        R.array.Audio370096_track_files,
                        R.array.Audio370096_track_titles,
                        R.array.Audio370096_track_descriptions,
                        R.array.Audio370096_track_types);
                // The playlist path is the asset folder that setTrackAsSound and the info lookup
                // prepend.
                builder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already loading, as after a recreation during a load. Fresh starts
            // compute the flags here, while recreated screens took them from the bundle above.
            if(savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio370096_track_types, R.array.Audio370096_track_files);
            }
            // The spinner starts only if the manager is still busy when checked again; the result
            // arrives later as a PlaylistManager broadcast.
            if(Audio370096_PlaylistManager.isBusyLoading(this))
                { startRefreshAnimation(); }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            { lastRotation = display.getRotation(); }
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // A delayed ad request loads into the same container as the one in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On coming back, an expandable list is reconciled with the manager's stored status:
        // EXPANDED expands again, SAVED reloads with the 24-hour limit, and other statuses do
        // nothing.
        if(playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio370096_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                { expandPlaylist(); }
            else if(status == PlaylistStatus.SAVED)
                { loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS); }
        }
    }

    @Override
    protected void onPause()
    {
        // Scroll position and player state are saved each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen: with access now granted and a request
        // pending, the storage-permission step continues; without access the pending request is
        // dropped.
        switch(requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if(canWriteSettings())
                {
                    if( (pendingRequestType != -1) && (pendingTrackIndex != -1) )
                        { requestRingtoneAccess(pendingRequestType, pendingTrackIndex); }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if(playlistExpandable)
        {
            boolean isSaving = Audio370096_PlaylistManager.isBusySaving(this);
            if(!isSaving)
                { savePlaylist(); }
        }
        // The sync task is cancelled with interruption; its loops check isCancelled and
        // onPostExecute skips redrawing.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is ended too.
        if(serviceBound || bindRequested)
        {
            // Unbinds even while the connection is still pending, since bindRequested marks a bind
            // that has not yet connected.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones; otherwise the
        // null checks there would skip registration.
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cache service is dropped only after unbinding.
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Cached views are dropped so later code looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A running info lookup is cancelled before the activity goes away.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        // audioService is nulled so no later callback reaches the service through this instance.
        audioService = null;
        // The timer's ticks would hold on to this screen's views.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * The playlist is not put in the intent; it is handed to the manager through the static
     * setCurrentPlaylist before the SAVE action starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.player.Audio370096.PlaylistManager.action.SAVE", null, this,
                Audio370096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Must run before startService, or the manager could act on a previously stored playlist.
        Audio370096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME, with the maximum age in milliseconds; the
     * outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.example.player.Audio370096.PlaylistManager.action.LOAD", null, this,
                Audio370096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from resource arrays. An empty playlist carrying the
     * path, load behaviour, saved modes and owner is staged first, and the array resource ids go
     * in extras.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.player.Audio370096.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio370096_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistPath = PLAYLIST_PATH;
        builder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Staged before the intent is sent, so the manager has the skeleton when it starts
        // expanding.
        Audio370096_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370096_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370096_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370096_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370096_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner; it stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // The request code is the request type from requestRingtoneAccess. A grant runs the save
        // for pendingTrackIndex, and a denial does nothing visible.
        switch(requestCode)
        {
            case Audio370096.REQUEST_SAVE_RINGTONE:
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    { setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); }
                break;

            case Audio370096.REQUEST_SAVE_NOTIFICATION_SOUND:
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    { setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); }
                break;

            case Audio370096.REQUEST_SAVE_ALARM_SOUND:
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    { setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, including codes passed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart()
    {
        // The player type preference is read into playerType on each start.
        super.onStart();

        // Fetch the preview player
        playerType = PodcastPreferences.getPlayerType(this);

        // Establish the service connections
        if( (!serviceBound) && (!bindRequested) )
        {
            // bindRequested stops a second bind while the first has not yet connected; onStop
            // clears it.
            bindRequested = true;
            Intent intent = new Intent("com.example.audioplayer.audio.action.START",
                                        null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the event filters
        if(audioServiceReceiver == null)
        {
            // The player's five broadcast actions share one filter and one receiver, which checks
            // isPlayingCurrent before acting.
            IntentFilter filter = new IntentFilter(Audio370096.BROADCAST_STATE_CHANGED);
            filter.addAction(Audio370096.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(Audio370096.BROADCAST_POSITION_CHANGED);
            filter.addAction(Audio370096.BROADCAST_TRACK_CHANGED);
            filter.addAction(Audio370096.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                { localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                { localBroadcastManager.registerReceiver(ringtoneReceiver, filter); }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.player.Audio370096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.player.Audio370096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                { localBroadcastManager.registerReceiver(playlistReceiver, filter); }
        }
        if(!cacheBound)
        {
            // cacheBound takes bindService's return value, so it is true as soon as binding
            // starts, and onServiceConnected sets it again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.SibadLagiTampan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refresh the UI
        refreshControls();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if(view == null)
            { return; }

        int id = view.getId();

        // Play hands our list to the service and plays its current index, or 0 when there is no
        // list.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index comes from our list because setPlaylist has just made it the service's
                // list.
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // Previous and next drive the player only when it is on our playlist; otherwise they
            // just move the selection in our list without starting playback.
            if(isPlayingCurrent())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // The list is redrawn so the moved selection shows.
                if(playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        { adapter.notifyDataSetChanged(); }
                }
                else
                    { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrent())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        { adapter.notifyDataSetChanged(); }
                }
                else
                    { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes, using the saved preference as the current
            // value.
            shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                { setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
            else
                { setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Items left unhandled are passed to the superclass.
        switch(item.getItemId())
        {
            // Saves the scroll position, then rebuilds the list through the manager with the
            // spinner running.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null)
                    { setRepeatMode(Playlist.RepeatMode.OFF, null); }
                else
                    { handled = false; }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); }
                else
                    { handled = false; }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                    { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); }
                else
                    { handled = false; }
                break;

            // Shuffle items apply the mode but leave handled false, so the superclass still
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                // Shares the service's now-playing text (plus the URL for a remote item) while it
                // is active, otherwise a description of our selected track, and as a last resort
                // the app name.
                String listeningTo = "";
                // The idle "no track" text is not shared.
                if( (audioService != null) && (audioService.isActive()) )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if( (trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track))) )
                        { listeningTo = getString(R.string.listening_to, trackTitle); }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if( (audioItem != null) && (audioItem.isRemote()) )
                    {
                        if(listeningTo.length() > 0)
                            { listeningTo += " "; }
                        listeningTo += audioItem.url;
                    }
                }
                else if( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                    { listeningTo = describeTrack(playlist.getCurrentItem()); }
                // Fallback when nothing could be described.
                if(listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                String shareMimeType = "text/plain";
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType(shareMimeType);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            { return true; }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries that match the saved modes each time the menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleModeMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if(item != null)
                    { item.setChecked(true); }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if(repeatModeMenu != null)
            {
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuResId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK: menuResId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuResId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem item = repeatModeMenu.findItem(menuResId);
                if(item != null)
                    { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Menu items are adjusted right after inflation: share and refresh are kept or removed
        // according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced onto the toolbar with its icon.
        if(shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            { menu.removeItem(R.id.share); }

        // The refresh item exists only for expandable playlists, and its reference is kept so the
        // spinner can be attached later.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed, or carried over in the
            // bundle.
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An active lookup's item is saved so onCreate can mark info as pending.
        if(infoItem != null)
            { outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, infoItem); }
        outState.putString(BUNDLE_KEY_LAST_HTML, lastHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the last
        // infoScrollY is not written.
        if( (showingTrackInfo) && (infoView != null) )
        {
            View scroller = infoView.findViewById(R.id.scrollview);
            if(scroller != null)
            {
                infoScrollY = scroller.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, infoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown. The info dialog is filled from the info
        // fields, and the progress dialog starts the lookup that fills them.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_SHOWING_TRACK_INFO:
                // Fields are applied only while showingTrackInfo is set, which the dialog's OK and
                // cancel handlers clear.
                if(showingTrackInfo)
                {
                    if(infoView != null)
                    {
                        TextView textView;
                        View view;

                        textView = (TextView)infoView.findViewById(R.id.title_text);
                        if(textView != null)
                        {
                            // An empty title shows a placeholder instead of a blank heading.
                            String title = (infoTitle != null) && (infoTitle.length() > 0) ?
                                infoTitle : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }

                        view = infoView.findViewById(R.id.artist_heading);
                        View lineView = infoView.findViewById(R.id.artist_line);
                        textView = (TextView)infoView.findViewById(R.id.artist_text);
                        // Each section (artist, album, year, stream stats, description) hides its
                        // heading, divider and text together when its value is null or empty.
                        if( (infoArtist != null) && (infoArtist.length() > 0) )
                        {
                            if(view != null)
                                { view.setVisibility(View.VISIBLE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.VISIBLE); }
                            if(textView != null)
                            {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(view != null)
                                { view.setVisibility(View.GONE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.GONE); }
                            if(textView != null)
                                { textView.setVisibility(View.GONE); }
                        }

                        view = infoView.findViewById(R.id.album_heading);
                        lineView = infoView.findViewById(R.id.album_line);
                        textView = (TextView)infoView.findViewById(R.id.album_text);
                        if( (infoAlbum != null) && (infoAlbum.length() > 0) )
                        {
                            if(view != null)
                                { view.setVisibility(View.VISIBLE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.VISIBLE); }
                            if(textView != null)
                            {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(view != null)
                                { view.setVisibility(View.GONE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.GONE); }
                            if(textView != null)
                                { textView.setVisibility(View.GONE); }
                        }

                        view = infoView.findViewById(R.id.year_heading);
                        lineView = infoView.findViewById(R.id.year_line);
                        textView = (TextView)infoView.findViewById(R.id.year_text);
                        if( (infoYear != null) && (infoYear.length() > 0) )
                        {
                            if(view != null)
                                { view.setVisibility(View.VISIBLE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.VISIBLE); }
                            if(textView != null)
                            {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(view != null)
                                { view.setVisibility(View.GONE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.GONE); }
                            if(textView != null)
                                { textView.setVisibility(View.GONE); }
                        }

                        view = infoView.findViewById(R.id.shoutcast_heading);
                        lineView = infoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                        if( (infoShoutcast != null) && (infoShoutcast.length() > 0) )
                        {
                            if(view != null)
                                { view.setVisibility(View.VISIBLE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.VISIBLE); }
                            if(textView != null)
                            {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(view != null)
                                { view.setVisibility(View.GONE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.GONE); }
                            if(textView != null)
                                { textView.setVisibility(View.GONE); }
                        }

                        view = infoView.findViewById(R.id.description_heading);
                        lineView = infoView.findViewById(R.id.description_line);
                        textView = (TextView)infoView.findViewById(R.id.description_text);
                        if( (infoDescription != null) && (infoDescription.length() > 0) )
                        {
                            if(view != null)
                                { view.setVisibility(View.VISIBLE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.VISIBLE); }
                            if(textView != null)
                            {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Scroll the text position to the previous spot
                                final ScrollView scroller = (ScrollView)infoView.findViewById(R.id.scrollview);
                                // The saved scroll is applied in a posted runnable, after the
                                // dialog lays out its text, because scrolling earlier would be
                                // clamped to the unmeasured height.
                                if(scroller != null)
                                {
                                    scroller.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroller.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if(view != null)
                                { view.setVisibility(View.GONE); }
                            if(lineView != null)
                                { lineView.setVisibility(View.GONE); }
                            if(textView != null)
                                { textView.setVisibility(View.GONE); }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Picks the lookup for the chosen row: live stream metadata, an asset file's
                    // tags, or a remote URL's tags. infoTask keeps each task so that cancelling
                    // the dialog can stop it.
                    final AudioItem selectedItem = infoItem;
                    if(selectedItem != null)
                    {
                        // Live streams fetch new metadata only when the URL differs from lastHtml;
                        // otherwise the show runnable is posted at once.
                        if(selectedItem.trackType.isLiveStream())
                        {
                            // Live streams: fetch the stream metadata unless it was already fetched
                            if(hasNewHtml(selectedItem.url))
                            {
                                // infoItem is kept so onSaveInstanceState can record a running
                                // lookup.
                                infoItem = selectedItem;
                                LiveMetadataTask metadataFetcher = new LiveMetadataTask(
                                    new Audio370096_TrackDataListener(this, selectedItem));
                                infoTask = metadataFetcher;
                                metadataFetcher.execute(new String[]{selectedItem.url});
                            }
                            else
                                { infoHandler.post(new Audio370096_ShowTrackInfoRunnable(this, selectedItem)); }
                            break;
                        }

                        // Asset and remote lookups report through the same handler object.
                        infoItem = selectedItem;
                        TrackInfoCallback infoListener = new Audio370096_TrackInfoHandler(this, selectedItem);
                        // Assets are read through a file descriptor opened from the APK's assets.
                        if(selectedItem.isAsset())
                        {
                            AssetMetadataTask assetFetcher = new AssetMetadataTask(infoListener);
                            infoTask = assetFetcher;
                            try
                            {
                                String assetName = selectedItem.url;
                                // A screen recreated while its list still loads has no list yet.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is prepended. For example, folder "music"
                                // and URL "a.mp3" give "music/a.mp3".
                                if( (folder != null) && (!"".equals(folder)) )
                                    { assetName = folder + "/" + assetName; }
                                assetFetcher.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch(IOException ex)
                            {
                                // An unopenable asset clears the lookup and posts the no-info
                                // runnable instead of leaving the progress dialog up.
                                ex.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if(infoHandler != null)
                                {
                                    infoHandler.post(new Audio370096_ShowNoInfoRunnable(this));
                                }
                            }
                            break;
                        }

                        // Any other item is treated as a remote URL whose tags are fetched in the
                        // background.
                        RemoteMetadataTask streamFetcher = new RemoteMetadataTask(infoListener);
                        infoTask = streamFetcher;
                        streamFetcher.execute(new String[]{selectedItem.url});
                    }
                    else
                    {
                        // Without a selected item the no-info runnable is posted right away.
                        if(infoHandler != null)
                        {
                            infoHandler.post(new Audio370096_ShowNoInfoRunnable(this));
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder alertBuilder = null;

        switch(id)
        {
            case DIALOG_SHOWING_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is inflated once per dialog creation and kept, because onPrepareDialog
                // and onSaveInstanceState read views from it.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                alertBuilder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both the OK button and cancel clear the flag, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    );
                dialog = alertBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate wait dialog with no buttons; back cancels it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the running lookup and removes the dialog, so the
                            // next showDialog builds a new one and calls onPrepareDialog again.
                            if(infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                infoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Negative positions, such as a row being removed, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
            { return; }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // No menu for an invalid index or while no playlist is loaded.
        if( (playlist == null) || (!playlist.isValidIndex(index)) )
            { return; }

        AudioItem audioItem = playlist.getItem(index);
        if(audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // The action goes in the group id and the track index in the item id, which
            // onContextItemSelected decodes.
            menu.add(PLAYLIST_CONTEXT_MENU_ITEM_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
            { menu.setHeaderTitle(R.string.audio_context_menu_title); }
        // The ringtone item is offered only on devices that report a phone.
        if(ringtoneMenuEnabled)
        {
            boolean hasPhoneService = hasPhoneService();
            if(hasPhoneService)
            {
                menu.add(PLAYLIST_CONTEXT_MENU_ITEM_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if(notificationMenuEnabled)
        {
            menu.add(PLAYLIST_CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if(alarmMenuEnabled)
        {
            menu.add(PLAYLIST_CONTEXT_MENU_ITEM_ALARM_SOUND, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if(shareMenuEnabled)
        {
            menu.add(PLAYLIST_CONTEXT_MENU_ITEM_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    private static boolean enabledFlag = true;
    /**
     * One helper object shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

    /**
     * PLAYLIST_FILENAME is sent to the playlist manager for every load, save and expand.
     */
    private static final String PLAYLIST_FILENAME = "Audio370096_playlist.json";
    private static final String PLAYLIST_PATH = "Audio370096/playlist_837328_633959_370096";
    private static final String AUDIO_INFO_FILENAME = "audio_cache.dat";
    private static final String CACHE_INFO_FILENAME = "Audio370096_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit passed when loading a saved playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Keys in the named getPrefs file.
     */
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState.
     */
    private static final String PREFS_KEY_LIST_INDEX = "listIndex";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";
    private static final String PREFS_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Context-menu group ids; each must be unique, because onContextItemSelected switches on the
     * group.
     */
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_RINGTONE = 1;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_INFO = 6;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PLAY_FROM_CACHE = 11;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_START_CACHE_DOWNLOAD = 12;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PAUSE_CACHE_DOWNLOAD = 13;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PLAY = 14;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PLAY_REMOTE = 15;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PAUSE_PLAYER = 16;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_STOP_PLAYER = 17;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_CLEAR_PLAYBACK_POSITION = 18;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_CLEAR_CACHE_DOWNLOAD = 19;
    /**
     * Managed dialog ids; package-visible so helper classes in this package can use them.
     */
    static final int DIALOG_SHOWING_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Permission request codes, also used as the pending request type; they are compared with
     * group ids only through explicit mapping.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SAVE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle keys for the info dialog and toolbar state; a renamed key loses that state across
     * recreation.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    private static final String BROADCAST_STATE_CHANGED = "com.example.audioplayer.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.example.audioplayer.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.audioplayer.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.audioplayer.broadcast.ERROR";

    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.audioplayer.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_STATE = "com.example.audioplayer.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.example.audioplayer.extra.SEEK_POSITION";
    private static final String EXTRA_PLAYER_TYPE = "com.example.audioplayer.extra.PLAYER_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.example.audioplayer.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.example.audioplayer.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.example.SibadLagiTampan.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.example.SibadLagiTampan.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";

    private int toolbarColor;
    /**
     * Last title shown, compared with the "no track" string to decide whether service titles may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and nulled in onDestroy; most service calls check it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View infoView;
    /**
     * Info-dialog fields are package-visible, so the lookup helper classes can fill them before
     * the dialog shows.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Row whose info is being fetched; non-null means a lookup is running.
     */
    AudioItem infoItem;
    /**
     * Running lookup task, or null; the progress dialog's cancel handler stops it.
     */
    BackgroundTask infoTask;
    /**
     * volatile, because it may be read from a different thread than the main thread.
     */
    volatile String lastHtml;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be visible; it survives recreation through the
     * bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallback cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it.
     */
    int defaultColor = -1;
    /**
     * -1 in both means no sound-save request is waiting for permission.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * 0xDFFFFFFF is white with alpha 0xDF, used until a theme or swatch colour replaces it.
     */
    private int tintColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once connected; bindRequested is true from bindService until onStop, so
     * together they stop duplicate binds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread.
     */
    private final Handler infoHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index to autoplay from the launch intent, or -1.
     */
    private int autoPlayTrack = -1;

    // Reconciles the cache state of every playlist item with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads playlist, cacheService and audioService
         * through it from the worker thread.
         */
        Audio370096 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Becomes true when any cache record changes, so onPostExecute knows whether to
            // redraw.
            boolean result = false;
            if( (activity.playlist != null) && (activity.cacheService != null) )
            {
                // When caching is disabled, every cached file counts as missing.
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean useQueue = CachePreferences.isQueueEnabled();
                if(activity.audioService != null)
                {
                    // A placeholder item is used when the service plays another list, so the
                    // current-track checks below apply only to our list.
                    boolean isNowPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying =
                            (isNowPlaying ? activity.audioService.getCurrentItem() :
                                            AudioItem.empty());
                    int count = activity.playlist.size();
                    // Each loop stops early once the task is cancelled.
                    for(int index = 0; (index < count) && (!isCancelled()); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String trackPath = audioItem.url;
                            boolean isCurrent = (audioItem.isSameTrack(nowPlaying));
                            // Only items the cache service already knows are reconciled.
                            if(activity.cacheService.isKnown(trackPath))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackPath);
                                // A file flagged available but gone from disk, or caching switched
                                // off, is flagged unavailable.
                                if(cacheItem.available)
                                {
                                    boolean available = useCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!available)
                                    {
                                        activity.cacheService.setAvailable(trackPath, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A downloaded item not yet flagged is flagged available if
                                    // its file exists; otherwise its status goes back to NONE.
                                    boolean available = useCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(available)
                                        { activity.cacheService.setAvailable(trackPath, true); }
                                    else
                                    {
                                        activity.cacheService.setStatus(
                                                trackPath,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With queueing on, items left QUEUED are queued again if they are
                                // cacheable and not live.
                                if( (useQueue) && (status == CacheItem.CacheStatus.QUEUED) )
                                {
                                    if( (audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream()) )
                                        { activity.cacheService.enqueueDownload(audioItem.url); }
                                }
                                else if( ( (status == CacheItem.CacheStatus.PLAYING) ||
                                           (status == CacheItem.CacheStatus.STREAMING) ) &&
                                         ( (!isNowPlaying) || (!isCurrent) ) )
                                {
                                    // A PLAYING or STREAMING status on anything but the track now
                                    // playing from our list is stale and becomes STOPPED.
                                    activity.cacheService.setStatus(
                                            trackPath, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track takes the player's live state: STREAMING or
                            // PLAYING while it plays, PAUSED when paused.
                            if( (isNowPlaying) && (isCurrent) )
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(
                                                trackPath, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(
                                                trackPath, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(
                                            trackPath, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player connection only the file checks run; play statuses are left
                    // as they are.
                    int count = activity.playlist.size();
                    for(int index = 0; (index < count) && (!isCancelled()); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String trackPath = audioItem.url;
                            if(activity.cacheService.isKnown(trackPath))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackPath);
                                if(cacheItem.available)
                                {
                                    boolean available = useCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!available)
                                    {
                                        activity.cacheService.setAvailable(trackPath, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean available = useCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(available)
                                        { activity.cacheService.setAvailable(trackPath, true); }
                                    else
                                    {
                                        activity.cacheService.setStatus(
                                                trackPath,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask returns Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean item = ((Boolean)result).booleanValue();
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if( (!isCancelled()) && (item) && (activity.recyclerView != null) )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
