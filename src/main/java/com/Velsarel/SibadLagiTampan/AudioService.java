/*
 * Runs one MediaPlayer at a time for the current playlist item, driven by start intents carrying
 * ACTION_* strings and by the MediaPlayer and audio focus callbacks. Assets open through the asset
 * manager under the playlist folder; other tracks play from the shared audio cache copy when one
 * exists on disk, otherwise from their url. Each state, track, text, position and error change
 * goes out as a local broadcast, and the state is mirrored into the playlist. Playlists arrive
 * through static hooks that post to the main thread, and a play request for a list not yet loaded
 * waits until that list arrives.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays a playlist with MediaPlayer, assets through their file descriptor and
 * everything else by URL, and tells the screens what it does by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener
{
    /**
     * Stopped is the starting state; only Playing and Paused count as having a prepared player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * This prefix differs from the audio cache services' prefix, so these actions and extras never
     * match theirs.
     */
    private static final String PREFIX = "com.example.audioplayer.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The audio cache index the screens select. */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /** Where the next track starts, in milliseconds; used once. */
    public int startPosition;

    /** The running service, which the playlist managers' hooks hand their playlists to. */
    private static volatile AudioService instance;

    /**
     * Bound to the main looper, so receivePlaylist and the position ticker run on the main thread,
     * the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Taken from each start intent, keeping the last value when the extra is absent, and echoed in
     * every state broadcast.
     */
    private int playerType;
    private boolean autoResume;
    /**
     * Set when a transient focus loss paused playback; only then may regaining focus resume it.
     */
    private boolean pausedForFocus;
    /** A play request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * Index for the pending request; -1 means the list's current track.
     */
    private int pendingTrackIndex;

    /**
     * Broadcasts the position once a second while Playing and reposts itself; any other state ends
     * the chain.
     */
    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if(state == PlaybackState.Playing)
            {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Stored only after the broadcast and audio managers are ready, so hooks reading instance
        // find a usable service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or one without an action, changes nothing, not even playerType.
        String action = (intent != null) ? intent.getAction() : null;
        if(action == null)
            { return START_NOT_STICKY; }
        // playerType updates before the action is checked, for every action including unknown
        // ones.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if(ACTION_PLAY.equals(action))
        {
            // -1, the default when no index is sent, means the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is needed only when both an id and a load intent came and the held list is
            // absent or has another id; e.g. id "b" while "a" is held loads first, id "a" while
            // "a" is held plays at once.
            if( (playlistId != null) && (loadIntent != null) &&
                ((playlist == null) || !playlistId.equals(playlist.id)) )
            {
                // Another screen's list: it is loaded first, and played once its manager hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try
                {
                    // The request now waits; receivePlaylist plays it when a list with that id
                    // arrives. A newer request overwrites an older one.
                    loadIntent.send();
                }
                catch(PendingIntent.CanceledException e)
                {
                    // A cancelled intent drops the wait, so a later list with that id won't start
                    // playback.
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            else
                { play(index); }
        }
        else if(ACTION_PAUSE.equals(action))
            { pause(); }
        else if(ACTION_STOP.equals(action))
            { stop(); }
        else if(ACTION_NEXT.equals(action))
            { next(); }
        else if(ACTION_PREVIOUS.equals(action))
            { previous(); }
        // Not sticky: after being killed, the system won't restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The ticker goes first so no tick reads a released player; instance is cleared only if it
        // still points here, so a newer service stays reachable.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        if(instance == this)
            { instance = null; }
        super.onDestroy();
    }

    /** Called by a playlist manager's worker thread with a playlist it loaded. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        takePlaylist(playlist);
    }

    /** Called by a playlist manager's worker thread with a playlist it expanded. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        takePlaylist(playlist);
    }

    private static void takePlaylist(final Playlist newPlaylist)
    {
        // instance is read once, so the check and the post use the same service; with no running
        // service, or a null list, the list is dropped.
        final AudioService service = instance;
        if( (service == null) || (newPlaylist == null) )
            { return; }
        // Posted to the main handler, so the caller's worker thread never touches player or
        // playlist state.
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.receivePlaylist(newPlaylist);
            }
        });
    }

    /** Plays a pending request's list, or swaps in a newer copy of the list being played. */
    private void receivePlaylist(Playlist newPlaylist)
    {
        // A list matching the pending id wins: it becomes current and the saved index plays.
        if( (pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id) )
        {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingTrackIndex);
        }
        else if( (playlist != null) && playlist.isSamePlaylist(newPlaylist) && !playlist.isSameInstance(newPlaylist) )
        {
            // Otherwise a fresh copy of the held list takes over the current item's position and
            // the repeat and shuffle modes; a different list, or the very same instance, is
            // ignored.
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem));
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            setPlaylist(newPlaylist);
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The new list gets the current state at once, since setState only writes to the list held
        // at that time.
        if(playlist != null)
            { playlist.playbackState = state; }
    }

    /** Whether playback paused for another app's sound goes on once that sound ends. */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is loaded, or being loaded. */
    public boolean isActive()
    {
        return state != PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network, not from an asset or the cache. */
    public boolean isStreaming()
    {
        // Streaming means getCachedPath fell back to the url; a remote item with its cached file
        // on disk gets the file path, which differs from the url, so false.
        return isActive() && (currentItem != null) && currentItem.isRemote() &&
                currentItem.url.equals(getCachedPath(currentItem));
    }

    private boolean isPrepared()
    {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /** Milliseconds, or -1 when no track is loaded. */
    public int getCurrentPosition()
    {
        // player is only read in Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when unknown, as for a live stream. */
    public int getDuration()
    {
        // A live stream reports -1 even once prepared.
        return (isPrepared() && !currentItem.trackType.isLiveStream()) ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        // Ignored while Preparing or Stopped; a start offset for a loading track goes through
        // startPosition instead.
        if(isPrepared())
        {
            player.seekTo(position);
            broadcastPosition();
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist, OFF is reported and setRepeatMode is dropped; shuffle likewise falls
        // back to SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if(playlist != null)
            { playlist.repeatMode = repeatMode; }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at the index, or the current one for -1; a paused track resumes. */
    private void play(int index)
    {
        // An empty or missing list only broadcasts an error; the state is left as it was.
        if( (playlist == null) || (playlist.size() == 0) )
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 picks the current index, or 0 when the list reports one below 0.
        if(index == -1)
            { index = Math.max(playlist.getCurrentIndex(), 0); }
        // The same track while Paused resumes where it stopped instead of preparing again; any
        // other case, including the same track while Playing, starts it over.
        if( (state == PlaybackState.Paused) && AudioItem.isSameItem(currentItem, playlist.getItem(index)) )
        {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    private void prepareCurrent()
    {
        AudioItem item = playlist.getCurrentItem();
        // No current item leaves the old player untouched.
        if(item == null)
            { return; }
        // The old player is released before a new one is made, so at most one exists; currentItem
        // changes first, so a failure reports the new title.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if(item.isAsset())
            {
                // The asset path is folder/url, or the url alone when the folder is empty; e.g.
                // folder "rock" with url "a.mp3" opens "rock/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(
                        (playlist.folder.length() > 0) ? playlist.folder + "/" + item.url : item.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            }
            else
                { player.setDataSource(getCachedPath(item)); }
            // Text, track change and Preparing are broadcast before prepareAsync, so screens show
            // the new title while it loads.
            setNowPlayingText(item.title);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlaybackState.Preparing);
            // Preparation finishes later in onPrepared or onError.
            player.prepareAsync();
        }
        catch(IOException | RuntimeException e)
        {
            // RuntimeException is caught too, as setDataSource can throw IllegalStateException or
            // IllegalArgumentException.
            failTrack();
        }
    }

    /** The track's copy in the audio cache every screen selects, or else its url. */
    private String getCachedPath(AudioItem item)
    {
        // The shared map is looked up each call; with no registered map, an uncached url, or a
        // missing file, the url itself is returned.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILENAME);
        if( (cacheMap != null) && cacheMap.isCached(item.url) && new File(cacheMap.getCachePath(item.url)).exists() )
            { return cacheMap.getCachePath(item.url); }
        return item.url;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // startPosition applies to one preparation only and is zeroed whether used or not.
        if(startPosition > 0)
            { mediaPlayer.seekTo(startPosition); }
        startPosition = 0;
        resume();
    }

    private void resume()
    {
        // Focus is requested on each start, including resumes after a pause.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // A queued tick is removed before posting, so repeated resumes don't start a second
        // once-a-second chain.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Only AUTOMATIC lists advance on their own; when moveToNext returns false, or the list is
        // not AUTOMATIC, playback stops.
        if( (playlist != null) && (playlist.loadBehavior == Playlist.LoadBehavior.AUTOMATIC) &&
            playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED) )
            { prepareCurrent(); }
        else
            { stop(); }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        failTrack();
        return true;
    }

    private void failTrack()
    {
        // The state goes to Stopped, but unlike stop, focus is kept and the now-playing text
        // stays.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, (currentItem != null) ? currentItem.title : ""));
    }

    private void pause()
    {
        // Pause only acts while Playing; the ticker chain ends at its next run because the state
        // is no longer Playing.
        if(state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
    }

    private void stop()
    {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    private void next()
    {
        // A false moveToNext leaves the current track as it is.
        if( (playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL) )
            { prepareCurrent(); }
    }

    private void previous()
    {
        if( (playlist != null) && playlist.moveToPrevious() )
            { prepareCurrent(); }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Regaining focus resumes only a pause caused by a transient loss, with autoResume on and
        // the state still Paused; the flag is cleared either way.
        if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            if(pausedForFocus && autoResume && (state == PlaybackState.Paused))
                { resume(); }
            pausedForFocus = false;
        }
        else if(state == PlaybackState.Playing)
        {
            pause();
            // A permanent loss pauses without setting the flag, so a later gain won't resume;
            // transient losses, ducking included, set it.
            pausedForFocus = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    private void releasePlayer()
    {
        // Removing the ticker here keeps it from reading a released player.
        handler.removeCallbacks(positionTicker);
        if(player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        // The state is mirrored into the held playlist before the broadcast, so a receiver reading
        // the list sees the new state.
        state = newState;
        if(playlist != null)
            { playlist.playbackState = newState; }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition()
    {
        // Sends -1 when no track is prepared.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
