/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * to the rest of the app through local broadcasts. onHandleIntent picks the job by the intent
 * action: LOAD reads a file into a playlist, EXPAND rebuilds the current playlist with tracks from
 * four string-array resources, and SAVE writes the current playlist to a file. Every step records
 * a PlaylistStatus both in a field and in shared preferences, so other components can ask through
 * the static getters what the service is doing. The static current playlist is the hand-off point:
 * LOAD and EXPAND replace it, and EXPAND and SAVE start from it. A CANCEL intent is acted on in
 * onStartCommand, before it reaches the queue.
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

public class Audio370140_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist; EXPAND and SAVE fail when it is null.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the worker thread. Once cancelled is set it stays true for the
   * life of this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio370140_PlaylistManager()
  {
    super("Audio370140_PlaylistManager");
  }

  /**
   * Passes a maximum age of 0, which turns off the age check in loadPlaylist, so the file is
   * accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.example.SibadLagiTampan.Audio370140.PlaylistManager.action.LOAD", null, context, Audio370140_PlaylistManager.class);
    intent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null whenever no playlist is produced, and leaves the reason in status. If the loader
   * was cancelled without failing, status stays LOADING, and onHandleIntent then reports the
   * cancellation.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the read, so the age is measured from when loading started rather than when
        // it ended.
        long now = System.currentTimeMillis();
        this.playlistLoader.readFile(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Example: now 10,000, file timestamp 4,000, so age 6,000; with a maximum of 5,000 this
          // is STALE, and with 0 it is accepted.
          long age = now - this.playlistLoader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent stores the playlist and broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.example.SibadLagiTampan.Audio370140.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the field, so any component with a context can call it,
   * even when no service instance exists. It yields UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.example.SibadLagiTampan.Audio370140.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isBusySaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as busy saving, and isLoading also counts it, because an expand may end in
    // a save.
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus an
   * error broadcast that carries the file name. Only a successful write reaches SAVED and
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.writeFile(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.example.SibadLagiTampan.Audio370140.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field is updated first because broadcastError and onDestroy read it. commit writes the
   * preference synchronously on the calling thread, so a later getStatus from another component
   * sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.example.SibadLagiTampan.Audio370140.PlaylistManager", MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (preferences != null)
    {
      editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from the current field, so callers set the failure status before
   * calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.SibadLagiTampan.Audio370140.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled, because every branch of onHandleIntent and savePlaylist
    // broadcasts through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while status is SAVING, so a write in progress is not cut off; loads
    // and pending work are marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.SibadLagiTampan.Audio370140.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before the file name is checked, so even a bad request passes through
        // LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.example.SibadLagiTampan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // A CANCEL that arrives during the read is caught here through the flag or the cancelled
          // loader, and turns the result into CANCELLED_LOADING with an error broadcast.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.example.SibadLagiTampan.Audio370140.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast, so receivers that call getCurrentPlaylist get the
                // playlist named by the PLAYLIST_ID extra.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.example.SibadLagiTampan.Audio370140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.example.SibadLagiTampan.Audio370140.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The expansion always starts from the current playlist; without one it fails at once with
        // ERROR_EXPANDING and an error broadcast that carries neither file name nor id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int saveAfterExpanding = 0;
          // All four resource ids must be supplied. Each defaults to 0, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.example.SibadLagiTampan.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.example.SibadLagiTampan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.example.SibadLagiTampan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, because "".equals(null) is false; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.example.SibadLagiTampan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = 1;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The new builder keeps the source id and name, and the following lines copy
              // description, folder and author, so the expanded playlist stands in for the old one
              // under the same id.
              this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder expander = this.playlistExpander;
                expander.description = sourcePlaylist.description;
                expander.folder = sourcePlaylist.folder;
                expander.author = sourcePlaylist.author;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after building, so a cancel that arrives during addTracks or build discards
          // the result, and the current playlist is left unchanged.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.example.SibadLagiTampan.Audio370140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before the broadcast and before the
              // optional save, which writes this same object.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.example.SibadLagiTampan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding != 0)
            {
              // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and
              // the save gets its own broadcast.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.example.SibadLagiTampan.Audio370140.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at the time this intent is handled, which may come
        // from an earlier LOAD or EXPAND in the same queue.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.example.SibadLagiTampan.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.example.SibadLagiTampan.Audio370140.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can stop work that
    // onHandleIntent is doing on the worker thread. The CANCEL intent is still passed to super and
    // later reaches onHandleIntent, which does nothing with it.
    if ((intent != null) && ("com.example.SibadLagiTampan.Audio370140.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // Asks the service to stop; IntentService's onDestroy then follows and cancels any loader or
      // expander still running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
