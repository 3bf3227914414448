/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading from a file,
 * expanding with tracks from string-array resources, and saving to a file. Each result goes out as
 * a local broadcast whose action starts with getActionPrefix(). Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * getStatus and isLoading can read progress from any component without binding. A loaded or
 * expanded playlist is kept in the static lastPlaylist, which later EXPAND and SAVE intents work
 * on, so one of those must be set first. A CANCEL intent sets flags that the running job checks
 * between steps.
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

public class Audio370142_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for both the incoming action constants below and the broadcast actions sent
	 * back, such as prefix + "broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return "com.SampleDev.SibadLagiTampan.Audio370142.PlaylistManager.";
	}

	private static final String ACTION_CANCEL = getActionPrefix() + "action" + ".CANCEL";
	private static final String ACTION_LOAD = getActionPrefix() + "action" + ".LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action" + ".SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action" + ".EXPAND";

	private static final String PREFS = "com.sampledev.SibadLagiTampan.Audio370142.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.SampleDev.SibadLagiTampan.PlaylistManager.extra";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESC_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read or change these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private volatile Playlist.PlaylistLoader loader;

	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance; it is the input for EXPAND and SAVE and
	 * can also be replaced from outside through setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio370142_PlaylistManager()
	{
		super("Audio370142_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist so any saved copy
	 * is accepted; an intent without that extra gets the 86400000 ms (24 hour) default in
	 * onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio370142_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null whenever no usable playlist results, leaving the reason in status (STALE,
	 * NOT_FOUND or ERROR_LOADING) instead of throwing, so the caller can put it into its
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		Playlist playlist = null;

		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				loader.readFile(this, filename);

				// A failed read reports ERROR_LOADING; a cancelled one keeps the status the caller set.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Worked example: saved at timestamp 10,000 and read at now 100,000 gives age
				// 90,000; with maxAgeMillisec 60,000 it is too old and marked STALE. A negative
				// age, from a timestamp later than now, counts as stale too, while a
				// maxAgeMillisec of 0 or less skips the check.
				long age = now - loader.timestamp;

				if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec))
				{
					// We had a local copy, but it was too old to use.
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				// The playlist is built and handed to AudioService only after a read that passed
				// the age check; lastPlaylist is set by the caller, not here.
				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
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

			// errorStatus stays UNKNOWN on success, so status is only overwritten when an
			// exception was caught.
			if (errorStatus != PlaylistStatus.UNKNOWN)
			{
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from writeFile each end in
	 * ERROR_SAVING and an error broadcast; only a completed write sends PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.writeFile(this, filename);

				error = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();

			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * commit writes synchronously, so other components see the new value through getStatus as soon
	 * as this returns; the field copy is what broadcastError and onDestroy read.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", value.name());

				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading here and, in isSaving, as saving too, so both checks report an
	 * expand in progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the field, so setStatus must run before this call for the
	 * broadcast to carry the current reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending load is marked cancelled unless a save is under way, so a write in
	 * progress is not interrupted; a running or pending expander is cancelled in either case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the flags
		// while an earlier job is still inside onHandleIntent. The CANCEL intent is still passed
		// on to super and later reaches onHandleIntent, which ignores it.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoading reports true for
				// the whole job.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

				// Cancellation is checked after loadPlaylist returns and takes precedence over
				// both a loaded playlist and any failure status it left.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null)
				{
					Intent intentPlaylistNotLoaded = new Intent();

					intentPlaylistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intentPlaylistNotLoaded);

					return;
				}

				if (playlist != null)
				{
					Intent intentPlaylistLoaded = new Intent();

					intentPlaylistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

					// The loaded playlist becomes the input for later EXPAND and SAVE intents.
					lastPlaylist = playlist;

					intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
					intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(intentPlaylistLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND depends on an earlier load or setLastPlaylist; without one it fails at
				// once with ERROR_EXPANDING.
				Playlist playlist = lastPlaylist;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;
				boolean saveAfterExpanding = false;

				// The four resource ids name string arrays whose entries are passed to addTracks;
				// the builder takes the rest of its metadata from the current playlist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving after expansion is only enabled when the intent asks for it and the
				// filename is not empty.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.folder = playlist.folder;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrived while addTracks ran is detected here through the builder's
				// own flag, and ends the job before the expanded playlist replaces lastPlaylist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent intentExpandedPlaylist = new Intent();

					intentExpandedPlaylist.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					intentExpandedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

					// From here on, EXPAND and SAVE work on the expanded playlist.
					lastPlaylist = expandedPlaylist;

					intentExpandedPlaylist.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(intentExpandedPlaylist);
				}

				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds at this point: the latest loaded or expanded
				// playlist, or one set through setLastPlaylist.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Lets other components replace the playlist that EXPAND and SAVE operate on without loading a
	 * file.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
}
