/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. Load
 * reads a file and keeps it only if it is fresh enough, expand rebuilds the current playlist with
 * extra tracks taken from string-array resources and may then save it, and save writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can tell from any context whether work is in progress.
 * Cancellation arrives through onStartCommand on the main thread and flags tasks that are already
 * running.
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

/**<br> 
 * This class handles the loading (and saving) of a playlist in a<br> 
 * background thread managed by an IntentService.  When a playlist is<br> 
 * loaded, the result is broadcast locally.<br> 
 */
public class Audio370096_PlaylistManager extends IntentService {

	/** Playlist expanded.  This is broadcast at the end of expand tasks. */
	public final static String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

	public final static String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	public final static String FILENAME = "FILENAME";
	public final static String PLAYLIST_ID = "PLAYLIST_ID";

	public final static String SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	public final static String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS"; 
	public final static String FILES_RES_ID = "FILES_RES_ID";
	public final static String TITLES_RES_ID = "TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	public final static String STATUS = "STATUS";
	public final static String ERROR = "ERROR";
	public final static String ACTION_PREFIX = "com.example.player.Audio370096.PlaylistManager."; 
	/**
	 * Extras are keyed as EXTRA_PREFIX plus one of the names above, for example EXTRA_PREFIX +
	 * FILENAME.
	 */
	public final static String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";
	/**
	 * Name of the preferences file that holds the last status under the STATUS key.
	 */
	public final static String PREF_NAME = "com.example.audioplayer.Audio370096.PlaylistManager";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static String getActionPrefix() {return ACTION_PREFIX;} 

	/** Loads a playlist */
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** 
	 * Expands the current playlist from the string arrays whose<br>  
	 * resource ids are provided in the extras.<br> 
	 */
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** 
	 * Saves the playlist with the FILENAME provided.  This<br> 
	 * broadcasts PLAYLIST_SAVED at the end.<br> 
	 */
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand rather than on the worker thread, so that it can reach a job
	 * already in progress.
	 */
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + PLAYLIST_LOADED;

	/** Playlist was not loaded.  This is broadcast at the end of load tasks. */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + PLAYLIST_NOT_LOADED;

	public final static String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + PLAYLIST_EXPANDED;

	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + ERROR;
	/** We're finished saving the playlist. */
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + PLAYLIST_SAVED;

	/** Default age, in milliseconds, before a playlist is stale (one day).  It can be overridden using the EXTRA_PREFIX + MAX_AGE_MILLISECS extra. */
	private final static long DefaultMaxAgeMilliseconds = 24 * 60 * 60 * 1000; 

	/** The current playlist. */
	private static Playlist currentPlaylist;
	/**
	 * Both tasks are assigned on the worker thread but read and cancelled from the main thread in
	 * onStartCommand and onDestroy, hence volatile. During a save, loadTask holds the writer
	 * instead of a reader.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by ACTION_CANCEL; nothing in this class clears it, so it stays set for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; readers outside the service use readStatus
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructs the playlist manager.
	 */
	public Audio370096_PlaylistManager() {
		super("Audio370096_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio370096_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + FILENAME, filename);
		intent.putExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the file is fresh
	 * enough. The other outcomes return null and set STALE, NOT_FOUND or ERROR_LOADING, except a
	 * cancelled read, which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMilliseconds) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before reading, so age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loadTask.readFile(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.timestamp;		
					// A timestamp in the future gives a negative age and counts as stale. Example:
					// with the one-day limit of 86,400,000 ms, a file written two hours earlier
					// has an age of 7,200,000 and is accepted.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before the caller stores the playlist as
						// current and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; setStatus only ever stores name() values.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return status;
	}

	/** Broadcasts an error. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Both busy checks read the persisted status; EXPANDING counts for each because an expand
		// replaces the current playlist and may save it.
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// No playlist, or a null or empty filename, falls through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer is kept in loadTask while the status is SAVING, which keeps onDestroy
			// from cancelling it.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PREFIX + FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error path below, which is reached only on bad input or
				// an IOException.
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The field is static, so every instance of the service and the static accessors share one
	 * current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio370096_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcasts are sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or expand still pending or running is
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning())
				expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isBusyLoading reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
				// A missing extra defaults to one day; createLoadIntent supplies 0, which means no
				// limit.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX +
						MAX_AGE_MILLISECS, DefaultMaxAgeMilliseconds);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation wins over a result: even a playlist that was read successfully
					// is reported as CANCELLED_LOADING and not stored.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_PREFIX + STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local hides the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = null;
					String initialPlaylistId = currentPlaylist.id;
					// Each id must name a string array; a missing extra gives 0, which is not a
					// valid resource id, and getStringArray then throws
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_PREFIX +
							FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_PREFIX +
							TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_PREFIX +
							DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_PREFIX +
							TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
					// "".equals(null) is false, so a missing filename with the save flag set still
					// asks for a save, which savePlaylist reports as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + SAVE_AFTER_EXPANDING, false);
					// Catches a cancel that arrived before this job started; a later cancel is
					// seen through expandTask.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the current id and name and copies the
								// remaining metadata, so the expanded playlist takes the place of
								// the current one under the same id.
								expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (expandTask != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									expandTask.description = currentPlaylist.description;
									expandTask.folder = currentPlaylist.folder;
									expandTask.author = currentPlaylist.author;
									expandTask.imageUrl = currentPlaylist.imageUrl;
									playlist = expandTask.addTracks(files,
											titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Errors use initialPlaylistId because playlist may be null at this point.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The static field is replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs on the same worker thread after the expanded broadcast, and
						// its own outcome is broadcast separately.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
				playlist = getCurrentPlaylist();
				// A null playlist or filename is reported by savePlaylist as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) { 
				// ignore, handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this flag
				// and the task cancels reach a job already running on the worker.
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Asks the service to stop; super still queues the CANCEL intent, which
				// onHandleIntent then ignores.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// a readStatus call made right after returns the new value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

}
