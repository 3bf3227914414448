/*
 * Runs as an Android service that keeps a map from audio URIs to cached files and drives separate
 * loader, saver, downloader and updater services by intents, learning their results through local
 * broadcasts handled by four inner receivers. Requests arrive either as start commands or as
 * direct calls on the service object, which onBind hands out in a binder. Downloads put the
 * service in the foreground, and a count of active downloads decides when it leaves. The active
 * map is held in cacheMap under the name currentKey, while other maps sit in a static registry
 * keyed by cache file name. A change time compared with the start time of the last confirmed save
 * tells whether the map must be written again, and status changes the map reports are rebroadcast
 * locally.
 */
package com.Velsarel.SibadLagiTampan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Static, so registered maps outlive any one service instance and stay reachable through
     * putCacheMap and getCacheMap; created on the first put, so every lookup before that returns
     * null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    private StatusCallback listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads still holding the service in the foreground; raised in startDownload and lowered
     * through endDownload, which clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are being counted; created on first add and set back to null whenever
     * the last entry is removed, so null and empty both mean nothing queued.
     */
    private Set<String> queuedFiles;
    /**
     * lastChangeTime is stamped on every reported status change and after loads; lastSaveTime
     * takes saveStartTime only when a save is confirmed. Example: a save starts at 1000, a change
     * lands at 1500, the confirmation sets lastSaveTime to 1000, and 1500 > 1000 still reads as
     * unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Name of the cache file the active map belongs to; stamped into downloader intents so their
     * results can be matched back to it.
     */
    private String currentKey = "";
    /**
     * Name of the save in flight; startSaver drops a second save of the same name until a saver
     * result for it resets this.
     */
    private String pendingSaveFile;
    /**
     * Name of the load in flight; loadFile drops a repeat request for the same name until a loader
     * result resets this.
     */
    private String loadingFile;
    /**
     * A key whose load waits for the pending save; each saver result for the pending file loads it
     * and resets it, and loadFile resets it when it loads that key directly.
     */
    private String nextKey = "";
    /**
     * Relays the outcome of a delete done by the map: success broadcasts DELETED with key and
     * path, failure broadcasts ERROR with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Target of the lookup and status methods; replaced by switchCache and by merge loads, and
     * null after onDestroy, which the simple delegating methods near the end check for.
     */
    AudioCacheMap cacheMap;

    /**
     * The change time is stamped before broadcasting, so any status change the map reports makes
     * hasUnsavedChanges true; the status goes out by enum name and then to listener if one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public final void onStatusChange(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent internalIntent;

            internalIntent = new Intent();
            internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.STATUS_CHANGE");
            internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
            internalIntent.putExtra("com.example.SibadLagiTampan.extra.STATUS", status.name());
            internalIntent.putExtra("com.example.SibadLagiTampan.extra.FILE", key);
            localBroadcastManager.sendBroadcast(internalIntent);
            if (listener != null) {
                listener.onStatusChange(key, status);
            }
        }
    };

    /**
     * The map is built in the constructor, so it exists before onCreate; onCreate replaces it only
     * if it is null or the static emptyMap.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = new ServiceBinder<>(this);
        return ret;
    }

    /**
     * Registers a map under a name or, with a null map, removes the name; null or empty names are
     * ignored. ConcurrentHashMap rejects null values, so a null map is turned into a removal
     * instead.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {

        if (key == null || key.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String key) {

        if (key == null || key.length() <= 0) {
            return null;
        }

        if (cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Ends one download's share of the foreground state. When none is left, the count is reset to
     * zero, pending changes are saved and the service leaves the foreground.
     */
    private void endDownload() {
        activeDownloads--;
        // The <= test and reset keep the count from staying negative when more ends arrive than
        // starts: 0 - 1 = -1 is set back to 0.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the download notification shown by startForeground.
            stopForeground(true);
        }
    }

    /**
     * Starts a save of the active map under currentKey only if a change is newer than the last
     * confirmed save; startSaver still drops it if currentKey is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences that a cache file is absent or already merged,
     * so preload skips it later; apply writes in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }

        // preload reads the same preferences file and "notfound_" prefix, so both places must
        // change together.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }

        return;
    }

    /**
     * Sets up the notification channel and the four local receivers, each only if not yet
     * registered, and attaches the status callback to the map.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(
                AudioCacheService.this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that no channel is created and the channel id
        // given to the builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one getNotificationBuilder passes; low
            // importance makes the notice appear without sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Without this, status changes on the map would neither be broadcast nor stamp
        // lastChangeTime.
        cacheMap.statusCallback = statusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter;

            // Every action sent by the downloader must be listed here to reach the receiver;
            // CATEGORY_DEFAULT is added because an intent matches only if all its categories are
            // in the filter.
            fileDownloaderFilter = new IntentFilter("com.example.SibadLagiTampan.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.example.SibadLagiTampan.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.example.SibadLagiTampan.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.example.SibadLagiTampan.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.example.SibadLagiTampan.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter;

            saverFilter = new IntentFilter("com.example.SibadLagiTampan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.SibadLagiTampan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.SibadLagiTampan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset together with registration so no leftover name makes startSaver drop a
                // save.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter;

            loaderFilter = new IntentFilter("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter;

            updaterFilter = new IntentFilter("com.example.SibadLagiTampan.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.SibadLagiTampan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.SibadLagiTampan.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

        return;
    }

    /**
     * Receivers are unregistered first, and the in-flight save and load names are reset with them,
     * so no result is handled once the map is detached.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the active map in the static registry, so the map stays reachable
        // after cacheMap is set to null below.
        saveIfChanged();
        if (cacheMap != null) {
            // Callbacks are detached so a map still held in the registry no longer calls into this
            // service.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
     * service, and other actions are ignored. The return value is the same for every action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        action = intent.getAction();
        if (action.equals("com.example.SibadLagiTampan.AudioCache.action.START")) {
        } else if (action.equals("com.example.SibadLagiTampan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
            // A missing or empty name falls back to currentKey; if both are empty, startSaver
            // rejects the empty name.
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                fileName = currentKey;
            }
            // With ONLY_IF_CHANGED set and no change since the last confirmed save, nothing is
            // saved.
            if (intent.getBooleanExtra("com.example.SibadLagiTampan.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
            } else {
                saveFile(fileName);
            }
        } else if (action.equals("com.example.SibadLagiTampan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
            // Same fallback as for saving; with no name at all, loadFile does nothing.
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                fileName = currentKey;
            }
            loadFile(fileName);
        } else if (action.equals("com.example.SibadLagiTampan.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.SibadLagiTampan.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.SibadLagiTampan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.SibadLagiTampan.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.SibadLagiTampan.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.example.SibadLagiTampan.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to resume this command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * With no registered map, a fresh one is registered under the key and filled by an
     * asynchronous load. With a registered map, its listeners are rewired to this service. Either
     * way, if keepOldItems is set, the outgoing map's items are merged into it.
     */
    private void switchCache(String key, boolean keepOldItems) {
        AudioCacheMap map;

        map = getCacheMap(key);
        if (map == null) {
            // The outgoing map is kept in map so its items can be merged before cacheMap is
            // replaced.
            map = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (keepOldItems && map != null) {
                cacheMap.mergeFrom(map);
            }
            cacheMap.statusCallback = statusListener;
            // Registered before the load, so when LOADED for this key arrives, switchCache finds
            // this entry and rewires it instead of creating another map and load.
            putCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            map.deleteListener = mapListener;
            map.statusCallback = statusListener;
            // The identity test keeps a map from being merged into itself.
            if (keepOldItems && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // currentKey is set last, after cacheMap, so both name the same map when the method
        // returns.
        currentKey = key;
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds; equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so content text and progress set on it stay on later notifications
     * until changed; startDownload resets the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The intent carries only the file name; the map is placed in the registry under that name
     * just before the saver starts.
     */
    private void startSaver(String fileName, AudioCacheMap theCacheMap) {
        if (fileName == null || fileName.length() <= 0 || theCacheMap == null) {
            return;
        }

        // A second request for a name already being saved is dropped, not queued; changes made
        // meanwhile stay unsaved by the time rule in the saver receiver.
        if (fileName.equals(pendingSaveFile)) {
            return;
        }

        Intent intent;
        intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        putCacheMap(fileName, theCacheMap);

        intent.putExtra("com.example.SibadLagiTampan.extra.FILENAME", fileName);
        pendingSaveFile = fileName;
        // Recorded before the saver starts, so the confirmed save time never lies after a change
        // the save might have missed.
        saveStartTime = System.currentTimeMillis();
        // startForegroundService lets the saver start while the app is in the background on API
        // 26+, where the started service must then call startForeground promptly.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Adding a URI already in the set changes nothing.
     */
    private void addQueued(String uri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(uri);
    }

    final void broadcastCancelled(String filename) {
        Intent internalIntent;

        internalIntent = new Intent();
        internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.CANCELLED");
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(internalIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent internalIntent;

        internalIntent = new Intent();
        internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.LOADED");
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(internalIntent);
    }

    /**
     * ERROR without a message and with an empty FILE extra, used where the failing file or reason
     * is not passed on.
     */
    final void broadcastError() {
        Intent internalIntent;

        internalIntent = new Intent();
        internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.ERROR");
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(internalIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent internalIntent;

        internalIntent = new Intent();
        internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.ERROR");
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.ERROR_MESSAGE", errorMessage);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(internalIntent);
    }

    final void broadcastDownloaded(String uri, String filename) {
        Intent internalIntent;

        internalIntent = new Intent();
        internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.DOWNLOADED");
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", uri);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(internalIntent);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent internalIntent;

        internalIntent = new Intent();
        internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.DELETED");
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", uri);
        internalIntent.putExtra("com.example.SibadLagiTampan.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(internalIntent);
    }

    /**
     * Starts the loader for key unless key is empty or already loading; loadingFile is set before
     * startService so a repeat call in between is dropped.
     */
    final void loadFile(String key) {
        if (key == null || key.length() <= 0 || key.equals(loadingFile)) {
            return;
        }

        Intent intent;
        intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.SibadLagiTampan.extra.FILENAME", key);
        loadingFile = key;
        startService(intent);

        // Loading the deferred key directly fulfils it, so the saver receiver will not load it
        // again.
        if (key.equals(nextKey)) {
            nextKey = "";
        }
    }

    final boolean isQueued(String uri) {
        return queuedFiles != null && uri != null && queuedFiles.contains(uri);
    }

    /**
     * Forwards a percentage for uri to the active map; nothing happens when the service holds no
     * map.
     */
    public final void setProgress(String uri, int percentDone) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percentDone);
        }
    }

    /**
     * Returns true when the URI is already queued, already cached on disk, or a download was
     * started, and false when nothing could start. Every path past the queued check raises
     * activeDownloads and either leaves it for a receiver to lower or calls endDownload before
     * returning.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isQueued(uri)) {
            return true;
        }

        Intent intent;
        // The shared builder's text is reset to empty, clearing a file name left from an earlier
        // progress update.
        Notification notification = getNotificationBuilder().setContentText("").build();

        // Matched by endDownload in the receivers on DOWNLOADED, CANCELLED and ERROR, and below
        // when no download starts.
        activeDownloads++;
        // The foreground is entered before any check; paths that start no download leave it again
        // through endDownload.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            String cachePath;

            // Unless overwrite is set, a cached entry whose file still exists is marked READY and
            // reported as ALREADY_IN_CACHE instead of fetched; if the file is gone, the download
            // goes ahead.
            if (!overwrite && cacheMap.isCached(uri)) {
                cachePath = cacheMap.getCachePath(uri);
                File testFile;
                testFile = new File(cachePath);
                if (testFile.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent internalIntent;
                    internalIntent = new Intent();
                    internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    internalIntent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", uri);
                    internalIntent.putExtra("com.example.SibadLagiTampan.extra.TO_PATH", cachePath);
                    localBroadcastManager.sendBroadcast(internalIntent);
                    endDownload();
                    return true;
                }
            }

            // With caching disabled, nothing is started and the method falls through to return
            // false.
            if (CachePreferences.isCacheEnabled()) {
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                File dir;
                dir = new File(cacheMap.getDirectory());
                // mkdirs also returns false when the directory already exists, so its result is
                // not used.
                dir.mkdirs();
                String tmpPath;
                tmpPath = cacheMap.getTempPath(uri);
                // The entry's path is set to the temporary path before TO_PATH is read back from
                // getCachePath below.
                cacheMap.setPath(uri, tmpPath);
                intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", uri);
                intent.putExtra("com.example.SibadLagiTampan.extra.TO_PATH", cacheMap.getCachePath(uri));
                intent.putExtra("com.example.SibadLagiTampan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", autoPlay);
                // Tags the download with the active cache file, so a result that arrives after a
                // switch to another file gets isCurrent false in FileDownloaderReceiver.
                intent.putExtra("com.example.SibadLagiTampan.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.example.SibadLagiTampan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.example.SibadLagiTampan.extra.OVERWRITE", false);
                // HTML is listed as an unacceptable response type for the downloader.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.SibadLagiTampan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marked queued after the start, so a repeat call for the same URI returns early
                // without counting twice.
                addQueued(uri);

                return true;
            }
        }

        endDownload();
        return false;
    }

    /**
     * Same as startDownload with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Asks the loader to load key for merging into the active map, unless key is current or marked
     * not found. key must not be null; an empty key does nothing.
     */
    public final void preload(String key) {
        if (key.length() > 0) {
            boolean knownMissing = false;

            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    knownMissing = prefs.getBoolean("notfound_" + key, false);
                }
            }

            // loadingFile is not set here; the loader receiver tells merge loads apart by the
            // MERGE_AND_DELETE extra on their results.
            if (!knownMissing && !key.equals(currentKey)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.example.SibadLagiTampan.extra.FILENAME", key);
                intent.putExtra("com.example.SibadLagiTampan.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the downloader's CANCELLED broadcast then
     * updates the status and the download count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = cacheMap.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.example.SibadLagiTampan.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", uri);
            intent.putExtra("com.example.SibadLagiTampan.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.SibadLagiTampan.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, no key, caching is off or the key is not cached, and
     * true once removal is handled or started. An existing file is deleted by FileDeleteTask, so
     * its entry update and broadcast happen later in the callback.
     */
    public final boolean deleteCached(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }

        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        if (cacheMap.isCached(key)) {
            String path = cacheMap.getCachePath(key);
            // A cached entry without a path counts as deleted, with the entry left as it is.
            if (path == null || path.length() <= 0) {
                return true;
            }

            File testFile = new File(path);
            if (testFile.exists()) {
                // key and path are captured, but cacheMap is read when the callback runs, so the
                // update goes to whichever map is active then.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cacheMap.setAvailable(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                cacheMap.setAvailable(key, false);
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
            return true;
        }

        return false;
    }

    /**
     * With no map, an empty CacheItem is returned rather than null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isKnown(String uri) {
        if (cacheMap != null) {
            return cacheMap.isKnown(uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        } else {
            return false;
        }
    }

    public final String getCachePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(uri);
        } else {
            return "";
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setAvailable(String uri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(uri, available);
        }
    }

    /**
     * Makes cache file key the active one. key must not be null; an empty key or the current key
     * does nothing.
     */
    public final void selectCache(String key) {
        if (key.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (key.equals(currentKey)) {
                return;
            }
            // With no current name the active map was never tied to a file, so its items are
            // carried into the new map instead of saved.
            if (currentKey == null || currentKey.length() <= 0) {
                switchCache(key, true);
                return;
            }
            // The outgoing map is registered and saved under its old name before the switch
            // replaces cacheMap.
            putCacheMap(currentKey, cacheMap);
            saveFile(currentKey);
        }

        // Also reached when cacheMap is null; the switch then loads or reuses key without merging.
        switchCache(key, false);
    }

    /**
     * Applies downloader results to the active map when they were tagged with currentKey or their
     * URI is known to it; DOWNLOADED results for another cache file are also forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String fromUri, toPath;
            String audioCacheFileName;
            boolean isCurrent, mustDecrement;

            action = intent.getAction();

            audioCacheFileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false both for results from another cache file and for untagged ones.
            isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentKey);

            if ("com.example.SibadLagiTampan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.example.SibadLagiTampan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isKnown(fromUri)) {
                        toPath = intent.getStringExtra("com.example.SibadLagiTampan.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // The URI joins the queued set, so its later result ends a download
                        // through isQueued.
                        addQueued(fromUri);
                        Intent internalIntent = new Intent();
                        internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.DOWNLOADING");
                        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        internalIntent.putExtra("com.example.SibadLagiTampan.extra.FROM_URI", fromUri);
                        internalIntent.putExtra("com.example.SibadLagiTampan.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(internalIntent);
                    }
                }
            } else if ("com.example.SibadLagiTampan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.SibadLagiTampan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isKnown(fromUri)) {
                        toPath = intent.getStringExtra("com.example.SibadLagiTampan.extra.TO_PATH");
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so autoplay just does
                                    // not happen.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI leaves the queue below, since isQueued would be
                        // false afterwards.
                        mustDecrement = isCurrent || isQueued(fromUri);

                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (mustDecrement) {
                            endDownload();
                        }
                    }
                    // The download belongs to another cache file; let the updater record it there.
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.example.SibadLagiTampan.extra.TO_PATH");
                        // Forwarding needs the cache file name, URI and path; if any is missing,
                        // nothing is sent.
                        if (audioCacheFileName == null || audioCacheFileName.length() <= 0 || fromUri == null || fromUri.length() <= 0
                                || toPath == null || toPath.length() <= 0) {

                        } else {
                            Intent internalIntent = new Intent("com.example.SibadLagiTampan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them,
                                // are copied, then the three fields for the updater are set
                                // explicitly.
                                internalIntent.putExtras(intent.getExtras());
                            }
                            internalIntent.putExtra("com.example.SibadLagiTampan.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            internalIntent.putExtra("com.example.SibadLagiTampan.extra.KEY", fromUri);
                            internalIntent.putExtra("com.example.SibadLagiTampan.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, internalIntent);
                        }
                    }
                }
            } else if ("com.example.SibadLagiTampan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.example.SibadLagiTampan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isKnown(fromUri)) {
                        long progress, max;

                        progress = intent.getLongExtra("com.example.SibadLagiTampan.extra.PROGRESS_BYTES", 0L);
                        max = intent.getLongExtra("com.example.SibadLagiTampan.extra.TOTAL_BYTES", 0L);

                        String notificationText = "";
                        toPath = intent.getStringExtra("com.example.SibadLagiTampan.extra.TO_PATH");
                        // Only the last path segment is shown; a forward slash is tried first,
                        // then a backslash. Example: /data/cache/a.mp3 shows as a.mp3.
                        if (toPath != null) {
                            notificationText = toPath;
                            int pos;
                            pos = notificationText.lastIndexOf('/');
                            if (pos < 0) {
                                pos = notificationText.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                notificationText = notificationText.substring(pos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder() .setContentText(notificationText) .setProgress((int)max, (int)progress, false).build();

                        // Same id as startForeground, so the foreground notification is updated in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.SibadLagiTampan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.SibadLagiTampan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isKnown(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // Only downloads this service counts lower activeDownloads: those tagged
                        // with currentKey or still in the queued set.
                        if (isCurrent || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }

                            endDownload();
                        }
                    }
                }
            } else if ("com.example.SibadLagiTampan.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.example.SibadLagiTampan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isKnown(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.SibadLagiTampan.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on; without one the generic
                        // ERROR is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Same counting rule as for CANCELLED.
                        if (isCurrent || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }

                            endDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for pendingSaveFile only; each outcome resets the pending name and
     * then loads any deferred key.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String fileName;

            action = intent.getAction();

            if ("com.example.SibadLagiTampan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. lastSaveTime is
                // set only on a confirmed save, to when it started, so a change made while the
                // saver wrote still counts as unsaved.
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    lastSaveTime = saveStartTime;
                    Intent internalIntent = new Intent();
                    internalIntent.setAction("com.example.SibadLagiTampan.AudioCache.broadcast.SAVED");
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    internalIntent.putExtra("com.example.SibadLagiTampan.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(internalIntent);
                    pendingSaveFile = "";

                    if (nextKey != null && nextKey.length() > 0) {
                        loadFile(nextKey);
                        nextKey = "";
                    }
                }
            } else if ("com.example.SibadLagiTampan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";

                    if (nextKey != null && nextKey.length() > 0) {
                        loadFile(nextKey);
                        nextKey = "";
                    }
                }
            } else if ("com.example.SibadLagiTampan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // A failed save likewise leaves lastSaveTime unchanged.
                    broadcastError();
                    pendingSaveFile = "";

                    if (nextKey != null && nextKey.length() > 0) {
                        loadFile(nextKey);
                        nextKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a normal load of currentKey brings that map in, while a
     * MERGE_AND_DELETE load started by preload takes over the active map's items, deletes the
     * loaded file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, fileName;

            action = intent.getAction();

            if ("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.SibadLagiTampan.extra.MERGE_AND_DELETE", false)) {
                        // A merge load of the current file itself is ignored.
                        if (fileName != null && fileName.length() > 0 && fileName.equals(currentKey)) {

                        } else {
                            // If no map is registered under the loaded name, the result is dropped
                            // without a broadcast.
                            AudioCacheMap thisCacheMap = getCacheMap(fileName);

                            // Merge the loaded cache into the current one, then drop its file.
                            if (thisCacheMap != null) {
                                File pathFile;
                                String absPath;

                                thisCacheMap.deleteListener = mapListener;
                                thisCacheMap.statusCallback = statusListener;

                                if (thisCacheMap != cacheMap && cacheMap != null) {
                                    // The active map's items are merged into the loaded map, which
                                    // then replaces the active map.
                                    thisCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = thisCacheMap;

                                // Registered under currentKey, so the next save writes the merged
                                // items to the current file.
                                putCacheMap(currentKey, cacheMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; that file is deleted in the background and the
                                // outcome is not checked.
                                pathFile = getFileStreamPath(fileName);
                                absPath = pathFile.getAbsolutePath();
                                if (pathFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(absPath);
                                }
                                // Marked not found so preload does not request this merged file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    // Removed from the registry so the merged map stays listed
                                    // only under currentKey.
                                    cacheMaps.remove(fileName);
                                }
                                // Counts as a change, so the merge is written by the next save
                                // that checks for changes.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A normal load is applied only while its name is still current; a load
                        // for a file switched away from is not applied.
                        if (fileName.equals(currentKey)) {
                            // switchCache rewires the map registered under this name to the
                            // service and, if it differs from the active map, merges the active
                            // map's items into it.
                            switchCache(fileName, true);
                            if (fileName.equals(nextKey)) {
                                nextKey = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
                // For a merge load, a missing file is only marked not found so preload stops
                // asking; no ERROR is broadcast.
                if (intent.getBooleanExtra("com.example.SibadLagiTampan.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.SibadLagiTampan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.example.SibadLagiTampan.extra.FILENAME");
                // Errors of merge loads are not reported.
                if (!intent.getBooleanExtra("com.example.SibadLagiTampan.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads forwarded by FileDownloaderReceiver. A URI still in
     * the queued set is removed and its download ended here; other keys only get the DOWNLOADED
     * broadcast on success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, key;

            action = intent.getAction();

            if ("com.example.SibadLagiTampan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.example.SibadLagiTampan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.SibadLagiTampan.extra.PATH");
                    // Autoplay for a forwarded download fires here, once the updater reports it
                    // saved.
                    if (intent.getBooleanExtra("com.example.SibadLagiTampan.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.SibadLagiTampan.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Same counting as in the downloader receiver: only URIs still queued lower
                    // activeDownloads.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        endDownload();
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.example.SibadLagiTampan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.SibadLagiTampan.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update ends the download only if it is still counted; no
                    // broadcast is sent.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        endDownload();
                    }
                }
            } else if ("com.example.SibadLagiTampan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.SibadLagiTampan.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update likewise only ends a still-counted download, without an
                    // ERROR broadcast.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        endDownload();
                    }
                }
            }
        }
    }
}
