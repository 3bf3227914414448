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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.app.AlertDialog;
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
 * Listens to its own control buttons through onClick and receives row taps and row context-menu
 * requests through the two PlaylistAdapter listener interfaces; refreshAdapter constructs the
 * adapter with this screen passed three times.
 */
public class Audio370143 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one object serves every instance of this screen; isParentReachable asks it about
	 * this screen with the key "material".
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Obtained in onCreate; every receiver here is registered on it in onStart and unregistered in
	 * onStop, so they hear only broadcasts sent within this app's process through the same
	 * manager.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the classes counted as this screen's parents, read from a string-array resource
		// each time it is asked.
		return getResources().getStringArray(com.Velsarel.SibadLagiTampan.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio370143_activity_title);
	}

    /**
     * Stays -1 until onCreate stores the app-name resource id from AppInfo; the share paths pass
     * it to AppInfo.getAppName when no track text is available.
     */
    int sourceId = -1;
    private ImageButton play;
    private ImageButton pause;
    private TextView currentTimeView, totalTimeView, titleView;
    private View trackInfoView;
    private SeekBar seekBar;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; it is null before binding
     * completes, so nearly every use checks it first. Its playlist decides isPlayingCurrent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set by cacheConnection and cleared in onStop. While it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheCallback cacheCallback;
    /**
     * The menu group (ringtone 1, notification 2, alarm 3) and track index of a set-as-sound
     * request, kept across the permission dialogs and the settings-screen round trip; -1 in either
     * means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint colours for the player pane; these start values hold only until applyThemeColors, which
	 * onCreate calls, replaces them.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Turns true when playbackConnection connects. bindRequested turns true as soon as bindService
	 * is called, so a second onStart or playTrack does not bind again while the connection is
	 * still pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds bindService's return value from onStart, so a failed bind leaves it false and onStop
	 * will not try to unbind.
	 */
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Feature switches read by the context menu and the options menu; each starts true and nothing
	 * here changes them, so every set-as-sound and share entry is offered, the ringtone entry only
	 * on devices isPhone accepts.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Mirror of the title text, written by setTrackTitle even when the view is missing; it is
	 * saved across recreation and compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;
	/**
	 * Visibility that the next blink tick applies to the current-time text.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured near the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is read only on
	 * a fresh launch and reset to -1 once playbackConnection or refreshAdapter has acted on it, so
	 * it fires at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the spinner. Saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * refreshNeeded keeps the refresh menu entry and playlistExpandable marks a playlist built by
	 * the manager service; both are saved across recreation. refreshPending asks for track 0 to
	 * play once both the playlist and the service are present; onCreate starts it false.
	 */
	private boolean refreshPending, refreshNeeded, playlistExpandable;
	/**
	 * State of the track-info dialogs, written to the instance bundle so a recreated screen can
	 * reopen the dialog at the same scroll offset or restart the lookup.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem gettingTrackInfo;
	BackgroundTask trackInfoTask;
	/**
	 * Compared with a live stream's url by hasNewHtml to decide whether to fetch stream details
	 * again. Saved and restored under the key LastBad7Html, so both ends must use that key.
	 */
	volatile String lastHtml;
	/**
	 * Turned on when the framework asks for a non-configuration instance and off again in every
	 * onPause.
	 */
	private boolean retainedInstance;

	// Toggles the visibility of the current time text while paused
	private BlinkTimer statusBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The flag is applied and then flipped. It starts false, so the first tick hides the
			// time, the second shows it, and so on; stopStatusBlink forces the time visible again
			// without touching the flag.
			if (currentTimeView != null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Turns playback broadcasts into pane updates. Registered in onStart and removed in onStop, so
	 * it acts only while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// list's playback leaves this pane alone.
			if (!isPlayingCurrent()) return;
			if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.example.audioplayer.extra.STATE");
				intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				switch(AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopStatusBlink();
						// Preparing resets the bar and time to the start while keeping the pause
						// button showing.
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current time blink until another state stops it.
						if (statusBlinkTimer != null) statusBlinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopStatusBlink();
						// Stopped blanks the title unless it already shows the no_track
						// placeholder, which is then kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws all rows, so the row marking the current track
				// follows the player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as getDuration, which refreshPlaybackUi set
					// as the bar's maximum.
					int seekPosition = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. A non-empty text
				// arriving while the service is stopped is blanked unless the title currently
				// shows the placeholder; for example, after Stopped cleared the title to "", a
				// late text change keeps it blank.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
				// Only a non-null message replaces the title.
				String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered only for the cache status-change action; the whole list is redrawn rather than a
	 * single row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed; its row shows it.
			if (playlistView.getAdapter() != null) playlistView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Saves the track-info dialog state, the title text and the refresh flags. They are read back
	 * in onCreate, not onRestoreInstanceState, so the keys here must match the ones used there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Present only while a lookup is running; onCreate treats its presence as a dialog to
		// reopen and then accepts any stored playlist.
		if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// nothing is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * A background of -1 means no swatch colour, so the pane keeps its own background; the text
	 * colour goes to applyThemeColors, where -1 likewise means fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
		// Apply the swatch color only to the player pane
		if (swatchBgColor != -1) {
			toolbarColor = swatchBgColor;
			LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
			if (player != null) player.setBackgroundColor(toolbarColor);
		}
		// Apply the swatch text color
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Builds the share text for a track
	private String getTrackDescription(AudioItem item) {
		// The title gets a bracketed tail of whichever of album, artist and year are non-empty,
		// joined by commas; a title Song with album A and year Y but no artist gives "Song (A,
		// Y)". Remote items append a space and their url, and with no title the url alone is used.
		// The result is always passed through the listening_to format string.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else {
				String audioUri = item.url;
				if (audioUri != null && audioUri.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	protected Dialog onCreateDialog(int dialog) {
		// Both ways of closing the info dialog clear showingTrackInfo, so a later restore does not
		// reopen it.
		switch(dialog) {
			case SHOWING_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;

					}
				});
				return dialogBuilder.create();
			case GETTING_TRACK_INFO:
				final ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running lookup and removes the dialog, so the next
						// showDialog builds a fresh one and prepares it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
			default:
				return super.onCreateDialog(dialog);
		}
	}

    @Override
	protected void onPrepareDialog(int dialog, Dialog d) {
        super.onPrepareDialog(dialog, d);
        if (dialog == SHOWING_TRACK_INFO) {
            if (showingTrackInfo) {
            	if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// Each optional section below has a heading, a divider line and a text
						// view; all three show only when the matching field is non-empty and are
						// set to GONE otherwise, so empty sections take no space.
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// it happens only when there is a description, restoring the
								// offset saved with the instance.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
            }
        } else if (dialog == GETTING_TRACK_INFO) {
			// Set by the track-info menu action or restored from the instance bundle.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				// Live streams are fetched only when the uri differs from lastHtml. Otherwise
				// the info shows with an empty stream record.
				if (audioItem.trackType.isLiveStream()) {
					if (hasNewHtml(audioItem.url)) {
						gettingTrackInfo = audioItem;
						final LiveMetadataTask task = new LiveMetadataTask(new Audio370143_TrackDataListener(this, audioItem));
						trackInfoTask = task;
						task.execute(audioItem.url);
					}
					else {
						// ShoutcastInfo.empty() makes fillTrackInfo leave the stream status blank.
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					// Local and remote files read their tags through a metadata task whose
					// listener is built for this item.
					gettingTrackInfo = audioItem;
					final TrackInfoCallback listener = new Audio370143_TrackInfoHandler(this, audioItem);
					// Assets live under the playlist's folder: for a folder music and url a.mp3
					// the asset opened is music/a.mp3, and an empty or missing folder uses the url
					// as it is.
					if (audioItem.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						AssetFileDescriptor afd = null;
						try {
							// Assemble the full path to the audio asset file
							String item = audioItem.url;
							// A screen recreated while its list still loads has no list yet.
							String dir = (playlist != null) ? playlist.folder : null;
							if (dir != null && !"".equals(dir)) {
								item = dir + "/" + item;
							}
							afd = getAssets().openFd(item);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (afd != null) {
							task.execute(afd);
						} else {
							// No file descriptor: the lookup is dropped and a runnable for this
							// item is posted, so it runs after this prepare call has returned.
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio370143_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						final RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.url);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Audio370143_ShowNoInfoRunnable(this));
			}
		}
    }

	/**
	 * Clears the lookup fields at once, so a cancel of the wait dialog finds nothing running, then
	 * posts the dialog swap to the handler created with this screen, so callers on any thread end
	 * up on that handler's thread. The info dialog opens scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOWING_TRACK_INFO);
					hasNewHtml(audioItem.url);
				}
			});
		}
	}

	// Fills the track info fields for a track, with stream details when available
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// With stream details, the title gains the current song after a blank line (item title
		// Radio and song Tune give Radio, an empty line, then Tune), and the status lines list
		// online state, listeners, peak, maximum and bitrate. Artist, album and year are always
		// blanked, and the description comes from the item.
		String status;
		// Compared by identity, so only the object ShoutcastInfo.empty() returns counts as having
		// no stream record; a serverStatus of 0 reads as offline.
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			status = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ separator + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    /**
     * Checks the radio items that match the stored modes; any shuffle mode other than SEQUENTIAL
     * checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Configure the sub-menu that shows the shuffle options
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem radioButton = shuffleModeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioButton != null) radioButton.setChecked(true);
            }
        }
        // Configure the sub-menu that shows the repeat options
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int radioId = R.id.repeat_mode_off;
                // OFF is also the fallback when the mode matches no case.
                switch(mode) {
                    case OFF: radioId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: radioId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: radioId = R.id.repeat_mode_all; break;
                }
                MenuItem radioButton = repeatModeMenu.findItem(radioId);
                if (radioButton != null) radioButton.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items switch mode without a toast, and repeat items act only once a playlist exists.
     * Items not marked processed go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        switch(id) {
            case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
            case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					processed = true;
				}
				break;
			}
			// Refresh stores the scroll position, then rebuilds the playlist from the resource
			// arrays through the manager service, which also starts the spinner.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			// Stop goes through startService with the service's own stop action rather than a
			// direct call.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
			case R.id.share: {
				// The share text is chosen in order: the service's now-playing text plus the url
				// of a remote current item, then the current playlist item's description, and
				// finally the app name when both give nothing.
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) message += " ";
						message += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getTrackDescription(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				processed = true;
				break;
			}
        }
        return processed ? true : super.onOptionsItemSelected(item);
    }

	/**
	 * Repeat and shuffle live here, apart from the getPreferences file that holds the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		// The file name is fixed, so every instance of this screen shares the stored repeat and
		// shuffle modes.
		return getSharedPreferences("com.Velsarel.SibadLagiTampan.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws if the stored name is not a RepeatMode
	 * constant. The playlist and service are consulted only when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, then stores
	 * it with commit, which writes synchronously; the toast shows only for a non-empty message,
	 * which the options-menu path never passes.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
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

	/** Clears the track info fields before a lookup's result fills them. */
	void resetTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	/** The info dialog opens at its top; showing it fills its views from the fields. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Forgets the finished lookup, so that cancelling the wait dialog finds none running. */
	void hideTrackInfoProgress() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

    /**
     * True when the uri is non-null and not equal to lastHtml.
     */
    private boolean hasNewHtml(String audioUri) {
		return audioUri != null && !audioUri.equals(lastHtml);
    }

    /**
     * Turning shuffle on reshuffles the local playlist; the service's playlist is reshuffled too,
     * but only when there is no local playlist or hasSameOrder reports the two orders differ.
     * Turning shuffle off only changes the mode flags and leaves the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist = null;
		if (audioService != null) playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
				playerPlaylist.shuffle();
			}
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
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
	 * One Toast is created lazily and reused, so a new message replaces the text of the previous
	 * one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * SEQUENTIAL and unknown modes tint with accentColor; SHUFFLE tints with normalColor and keeps
     * whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	@Override
	public void onTrackClick(int index) {
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(final ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry needs a device that isPhone accepts.
				if (isPhone()) menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A device without a TelephonyManager counts as a phone; otherwise any phone type other than
	 * none does.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Context-menu group ids; the ringtone, notification and alarm values also serve as runtime
	 * permission request codes and as pendingRequestCode values.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_ENQUEUE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_REMOTE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
    /**
     * Dispatches on the item's group id, with the track index taken from its item id; it returns
     * true unless the base class handles an unknown group.
     */
    private boolean handleTrackMenuItem( MenuItem item, int index) {
		boolean processed = true;
		switch(item.getGroupId()) {
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					// Setting a sound first needs write-settings access, then storage permission,
					// and only then reaches setAsSound.
					if (canWriteSettings()) checkPermissionThenSet(MENU_GROUP_ALARM_SOUND, index);
					else requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) checkPermissionThenSet(MENU_GROUP_NOTIFICATION_SOUND, index);
					else requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) checkPermissionThenSet(MENU_GROUP_RINGTONE, index);
					else requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String trackInfo = getTrackDescription(audioItem);
							// Falls back to the app name when the description comes out empty.
							if (trackInfo.length() == 0) trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// Only records the item; showDialog then reaches onPrepareDialog, which
						// starts the lookup.
						gettingTrackInfo = audioItem;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_ENQUEUE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Download-and-play applies only to cacheable items that are not live streams.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						int code = RequestCodes.next();
						Playlist playlistCopy = playlist;
						String title = audioItem.title;
						// Start service to play this track
						Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this, AudioService.class);
						// The play request is wrapped in a PendingIntent for the cache service to
						// fire when the download finishes; it carries the track index, playlist
						// id, manager prefix, title and a second PendingIntent that loads the
						// saved playlist file.
						playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) {
							playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio370143_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.example.audioplayer.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio370143_PlaylistManager.createLoadIntent(this, "Audio370143_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the platform does not treat the two as the same pending intent.
						playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
						if (pi != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
							// starts it.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true, pi);
							}
							else {
								Intent intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", true);
								intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Plain download: the same cacheable and non-stream check, queued without
					// autoplay.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancel works only while the cache service is bound; there is no intent fallback
				// here.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case MENU_GROUP_PLAY: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PLAY_REMOTE: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PAUSE: {
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing; both zero the start position and turn off auto-resume first.
				boolean isCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService != null && isCurrentList && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_STOP: {
				boolean isCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService != null && isCurrentList && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_RESET: {
				// Reset rewinds the current track to 0 and zeroes its stored cache progress; for
				// any other track it only zeroes the cache progress, which needs the cache
				// service. Rows are redrawn only when something was reset.
				boolean reset = false;
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentList && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(index), 0);
						}
						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUrl(index), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_FROM_CACHE: {
				// Delete goes to the bound cache service, or to AudioCacheService through a DELETE
				// intent when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.example.SibadLagiTampan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				processed = super.onContextItemSelected(item);
				break;
		}
		return processed;
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        final int index = item.getItemId();
        if (index != -1) {
            processed = handleTrackMenuItem(item, index);
        }
        else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and the device is a phone unless the type is other than
	 * TYPE_RINGTONE (1); each failure shows its own toast. Success starts SetRingtoneService with
	 * the item, folder and type.
	 */
	private void setAsSound(int trackIndex, int type) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.trackType.isLiveStream()) {
						if (isPhone() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		final boolean api23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		final boolean writeSettings = !api23 || Settings.System.canWrite(this);
		return writeSettings;
	}

	/**
	 * Stores the request, then either runs it at once through handleRequestResult when storage
	 * permission is held, shows a rationale dialog first, or asks for the permission with the menu
	 * group as request code, whose answer arrives in onRequestPermissionsResult.
	 */
	private void checkPermissionThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final int havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (havePermission != PackageManager.PERMISSION_GRANTED) {
			final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int result) {
						switch (result) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the group stored above, so the
								// answer is matched by the same switch.
								ActivityCompat.requestPermissions(Audio370143.this,
										new String[]{storagePermission}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			handleRequestResult();
		}
	}

	// Handles results of runtime permissions requests
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the ringtone, notification and alarm menu groups. An empty
		// grantResults, which happens when the request is interrupted, sets nothing. The pending
		// values are cleared for every code, including codes passed on to super.
		switch (requestCode) {
			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean havePermission = canWriteSettings();
			if (havePermission) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Explains the need first; OK opens the system write-settings page for this package and
	 * returns through onActivityResult with code 50, while Cancel or dismissing drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int result) {
				switch (result) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.Velsarel.SibadLagiTampan");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button value; back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder.setOnCancelListener(cancelListener);
		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

    /**
     * Maps the pending menu group to the matching RingtoneManager type; the pending values are
     * cleared afterwards whether or not a group matched.
     */
    private void handleRequestResult() {
        switch(pendingRequestCode) {
            case MENU_GROUP_RINGTONE: setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case MENU_GROUP_NOTIFICATION_SOUND: setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case MENU_GROUP_ALARM_SOUND: setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Gives audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The view is looked up once and kept; onStop does not clear this one.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * statusText is updated even when the title view cannot be found; playTrack and onStop clear
	 * titleView so it is looked up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Only the RingtoneManager types are accepted; anything else throws IllegalArgumentException.
	 * Passing the alarm request code here would throw.
	 */
	private String getTypeLabel(int type) {
        int stringId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
		return getString(stringId);
	}

	/**
	 * At most one of play and pause is visible; pause shows only when playing and the service
	 * holds this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingCurrent = isPlaying && isPlayingCurrent();
		if (play == null) play = (ImageButton)findViewById(R.id.play);
		if (play != null) {
			if (playingCurrent) play.setVisibility(View.GONE);
			else play.setVisibility(View.VISIBLE);
		}
		if (pause == null) pause = (ImageButton)findViewById(R.id.pause);
		if (pause != null) {
			if (playingCurrent) pause.setVisibility(View.VISIBLE);
			else pause.setVisibility(View.GONE);
		}
	}

	/**
	 * OFF uses the plain repeat icon in accentColor; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch(mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * An argument of -1 takes the text colour from the toolbar_theme attribute, and if that theme
	 * is missing normalColor keeps its previous value. accentColor derives from normalColor
	 * through the theme's secondary text colour, or equals it without a theme. Play, pause,
	 * previous, next, title and times use normalColor; the shuffle and repeat indicators use
	 * accentColor.
	 */
	private void applyThemeColors(int overrideColor) {
		// No explicit color given: take it from the toolbar theme
		if (overrideColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				overrideColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				normalColor = overrideColor;
			}
		}
		else {
			normalColor = overrideColor;
		}
		accentColor = normalColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView titlePrefixView = (TextView)findViewById(R.id.track_title);
		if (titlePrefixView != null) titlePrefixView.setTextColor(normalColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(normalColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(normalColor);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio370143_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is filled with the music_controls layout; NO_ID lets the inflated root keep the
		// id from its own layout. If inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
 		if (play == null) play = (ImageButton)findViewById(R.id.play);
		if (play != null) play.setOnClickListener(this);
		if (pause == null) pause = (ImageButton)findViewById(R.id.pause);
		if (pause != null) pause.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		// Using a Linear Layout Manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Set only while still at its -1 start value.
		if (sourceId == -1) {
			sourceId = AppInfo.getAppNameResId(this);
		}
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup counts as a dialog to reopen.
			if (gettingTrackInfo != null) savedShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Pushes the restored title into both the view and statusText.
			if (statusText != null) setTrackTitle(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// A recreated screen, as after a rotation, has already played its launch request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// If the manager service is not already loading, an expandable playlist is requested from
		// it and arrives later by broadcast, while a fixed one is built here from the resource
		// arrays and shown at once.
		if (!Audio370143_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio370143_track_types, R.array.Audio370143_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Any stored playlist will do while track info is being shown
				boolean savedDialog = showingTrackInfo || savedShowingTrackInfo;
				// Otherwise STALE_PLAYLIST_LIFETIME is passed as the maximum age.
				loadPlaylist(savedDialog ? 0 : STALE_PLAYLIST_LIFETIME);
			}
			else {
				// Built with the stored shuffle and repeat modes and this class as owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistPath = "Audio370143/playlist_837328_633959_370143";
				builder = builder.addTracks(this, R.array.Audio370143_track_files, R.array.Audio370143_track_titles, R.array.Audio370143_track_descriptions, R.array.Audio370143_track_types);
				builder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// The manager is busy, so its broadcast will deliver the playlist. Only a fresh launch
			// recomputes the flags; a recreated screen keeps the saved ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio370143_track_types, R.array.Audio370143_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Handle refresh icon for playlists that are expanding
			if (Audio370143_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Allows the volume keys to change this audio's volume as appropriate
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
		// layout.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	 	AdHelper.loadBannerAd(this, layout);

		// Save display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
		// Set initial text colors before theme colors arrive
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		// Stops any running lookup and the blink timer and drops the service reference; unbinding
		// itself happens in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		// The timer's ticks would hold on to this screen's views.
		statusBlinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
 		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, layout);
	}

    @Override
    protected void onPause() {
        super.onPause();
		savePlaybackState();
		retainedInstance = false;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Check for stale items that need to be refreshed
		if (playlistExpandable) {
			// For expandable playlists, a manager status of EXPANDED triggers a new expansion and
			// SAVED a reload with the one-day age; other statuses do nothing.
			AdHelper.onActivityRestart();
			final PlaylistStatus status = Audio370143_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(STALE_PLAYLIST_LIFETIME);
			}
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
 		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
			filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.audioplayer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.SibadLagiTampan.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}
		// On a first start the connection has not reported in yet, so audioService is null and the
		// pane shows the no-track state.
		refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Audio370143_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		// Cancel the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinds even when the bind is only requested, since bindService has already
			// registered the connection.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Cleared so the next lookups find the views afresh; refreshPlaybackUi looks up the seek
		// bar again anyway.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// After selecting the shared cache file and preloading this screen's own file, a sync
			// task reconciles cache records with this playlist; the task gets its activity before
			// execute because it reads the activity's fields.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.preload("Audio370143_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio370143.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its value here; only onStop clears it.
			cacheBound = false;
			cacheCallback = null;
		}
	};

	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected the pane is refreshed and, if this list is paused, the time starts
			// blinking. The service's playlist is then reconciled: an empty one receives ours, and
			// one equal to ours replaces our instance, so screen, adapter and service share one
			// object and its current index.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (statusBlinkTimer != null) statusBlinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// A launch request plays once and also cancels a pending refresh play; otherwise a
				// pending refresh plays track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn from the stored modes, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    @Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch(id) {
				case R.id.next:
					if (isPlayingCurrent()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingCurrent()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.play: {
					// Play hands the local playlist to the service and plays its current index, or
					// 0 without a playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlistIndex);
						intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					// The toggle reads the stored mode, so it follows the preferences file rather
					// than the playlist's field.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, only the request is remembered and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) refreshMenuItem.setActionView((View) null);
		progressStartPending = false;
	}

	/**
	 * The local index moves even when nothing plays; playback needs both a row item from the
	 * adapter and a service. It binds when not yet bound and otherwise refreshes the pane right
	 * away; titleView is cleared so the next title update finds the view again.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// Play row item
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void refreshPlaybackUi() {
		// Re-finds the seek bar on every call. With the service holding this list and active, the
		// bar's maximum is the duration and its progress the position, a -1 from either showing as
		// 0:00; while playing, progressUpdater is posted for one second later. Without this list
		// the pane is reset to the no-track state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when none is shown or it is the
					// placeholder, so an error or restored title survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only when it plays this list, but the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Checks that the cached file for the given name exists
	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound, a non-empty file name is given and the path
		// the service reports for it exists.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and the current playback
	 * on a background thread, then redraws the list on the UI thread when something changed. It
	 * reads the activity's fields directly, so activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio370143 activity;

		@Override
		protected final void onPostExecute(Object o) {
			boolean refreshList = (Boolean)o;
			if (!isCancelled() && refreshList && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean downloadEnabled = CachePreferences.isQueueEnabled();
				if (activity.audioService != null) {
					final boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.url;
							final boolean playing = item.isSameTrack(currentItem);
							if (activity.cacheService.isKnown(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A record marked available whose file is gone, or with caching
								// disabled, is marked unavailable.
								if (cacheItem.available) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setAvailable(key, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setAvailable(key, true);
									}
									else {
										activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are enqueued again when the queue is enabled and
								// the item can be cached.
								if (downloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.url);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentList || !playing)) {
									activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (isCurrentList) {
								if (playing) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
										}
										else {
											activity.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
										}
										changed = true;
									}
									else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else /* audioService == null */ {
					// Without the playback service only file availability is reconciled; playback
					// marks stay as they are.
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.url;
							if (activity.cacheService.isKnown(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								boolean needsChange = false;
								if (cacheItem.available) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										needsChange = false;
									}
									else {
										activity.cacheService.setAvailable(key, false);
										needsChange = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setAvailable(key, true);
									}
									else {
										activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}
									needsChange = true;
								}
								if (needsChange) changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can unbox it; false when nothing changed or the sync was
			// skipped.
			return new Boolean(changed);
		}
	}

	/**
	 * True whenever the service's playlist is the same playlist as this screen's, whatever its
	 * playback state.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The playlist is passed to the manager through its static setter before the SAVE request
	 * starts; the file name matches the one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.action.SAVE", null, this, Audio370143_PlaylistManager.class);
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.FILENAME", "Audio370143_playlist.json");
		Audio370143_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
	 */
	private static final long STALE_PLAYLIST_LIFETIME = 1000L * 60 * 60 * 24; // 1 day

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long staleThreshold) {
		final Intent intent = new Intent("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.action.LOAD", null, this, Audio370143_PlaylistManager.class);
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.FILENAME", "Audio370143_playlist.json");
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.MAX_AGE_MILLISECS", staleThreshold);
		startService(intent);
	}

	/**
	 * Hands the manager a playlist built without tracks but carrying the path, modes and owner,
	 * plus the resource ids of the track arrays, asks it to save after expanding, and starts the
	 * spinner that PLAYLIST_EXPANDED or an expand error stops.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370143_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistPath = "Audio370143/playlist_837328_633959_370143";
		builder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio370143_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370143_track_files);
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370143_track_titles);
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370143_track_descriptions);
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370143_track_types);
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.FILENAME", "Audio370143_playlist.json");
		intent.putExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Does nothing when the time view has not been found yet; otherwise it stops the blinking and
	 * leaves the time visible.
	 */
	private void stopStatusBlink() {
		if (statusBlinkTimer != null && currentTimeView != null) {
			statusBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the new playlist, then scrolls to
	 * the stored list index. A launch request or pending refresh plays only when the service is
	 * stopped, or paused on another list; with the service paused on this same list, for example,
	 * the launch request is dropped.
	 */
	private void refreshAdapter() {
		if (playlistView == null) return;
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370143);
			playlistView.setAdapter(adapter);
		}
		else {
			if ((adapter = (PlaylistAdapter)playlistView.getAdapter()) != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		// listIndex is written by savePlaybackState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshPending) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
			}
			else {
				// Nothing was waiting, so refreshPending keeps its value.
				return;
			}
			refreshPending = false;
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
	 * stored as 0. This uses getPreferences, a file separate from getPrefs; commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index == -1 ? 0 : index;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Save the playlist's player state and current track
					if (playlist != null) {
						// The playback state name and current index go in with the scroll position
						// in the same commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Managed dialog ids that onCreateDialog and onPrepareDialog switch on.
	 */
	static final int GETTING_TRACK_INFO = 3;
	static final int SHOWING_TRACK_INFO = 2;

    /**
     * Re-posts itself every 1000 ms for as long as the service reports playing; the chain ends
     * once the service pauses or stops, or once seekBar is null after onStop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	// Hands the newly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new list to playlist before calling, so isSameInstance here compares
		// with the new list. A service list that differs and is not the same playlist makes this
		// return without handing over. Otherwise the service's current track is found in the new
		// list by the service's index when that index still holds it, else by item, then by url,
		// and becomes the new list's current index.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(currentTrack);
							if (serviceTrackIndex == -1) serviceTrackIndex = newPlaylist.indexOfUrl(currentTrack.url);
						} else {
							serviceTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex)) newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
				// The new list takes over the service's playback state; a service with no playlist
				// simply receives the new one below.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the field, takes the
	 * stored modes, is reconciled with the service and shown; a failed load turns into an
	 * expansion; an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: true when the service has no playlist
				// or holds the old local one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio370143_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again and the pane refreshed; the expanded branch
					// leaves both out, having asked the manager to save after expanding.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (statusBlinkTimer != null) statusBlinkTimer.start();
					}
				}
			}
			else if ("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio370143_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Velsarel.SibadLagiTampan.Audio370143.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.Velsarel.SibadLagiTampan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
}
