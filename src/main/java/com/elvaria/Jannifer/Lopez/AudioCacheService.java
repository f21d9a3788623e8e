/*
 * Runs an Android service that owns the live map of cached audio items for one named cache file
 * and drives the background work around it. It starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and follows their local broadcasts through four inner
 * receivers registered in onCreate. Maps are shared through a static registry keyed by cache file
 * name; the saver intent carries only that name. Status changes stamp lastChangeTime, finished
 * saves stamp lastSaveTime, and hasChanges compares them. Each started download raises
 * activeDownloads and enters the foreground; terminal download events lower it, and at zero the
 * service saves if changed and leaves the foreground.
 */
package com.elvaria.Jannifer.Lopez;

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

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind and call the
 * AudioCacheApi methods directly; intents sent to onStartCommand reach the same methods by action
 * name.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance; created lazily by registerCache and left
     * null until the first name is registered, which getCache treats as "not found".
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * currentFile starts empty, meaning no cache file has been chosen yet; SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent names no file.
     */
    private String currentFile = "";
    /**
     * When non-empty, this name is loaded as soon as the save in flight ends, whether it
     * succeeded, was cancelled or failed.
     */
    private String nextFile = "";
    /**
     * loadingFile and savingFile name the single load and save in flight, empty when none;
     * receivers ignore results for any other name, and startLoader and startSaver refuse to
     * restart the same name.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Null only after onDestroy, which is why every public accessor checks it before delegating.
     */
    AudioCacheMap cacheMap;
    /**
     * Compared by hasChanges: a change at 1000 ms and a save at 1200 ms give no pending changes;
     * another change at 1300 ms makes 1300 > 1200, so the next saveIfChanged writes again.
     */
    private long lastChangeTime, lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcaster;
    /**
     * Installed on every map that becomes live, so removals the map reports turn into a DELETED
     * broadcast on success or an ERROR broadcast with the formatted message on failure.
     */
    private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onRemoved(String key, String path, boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Counts downloads started by startDownload that have not yet reached a terminal event;
     * decrements clamp at zero, and reaching zero triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Keys seen as started or downloading; set to null instead of left empty once the last key is
     * removed, so isPending and addPending both handle null.
     */
    private Set<String> pendingDownloads;
    private StatusListener statusListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Every status change from the live map stamps lastChangeTime, which marks the map for the
     * next saveIfChanged, then broadcasts STATUS_CHANGE and forwards to statusListener when one is
     * set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A map exists from construction on; onCreate keeps it unless it is null or EMPTY_MAP.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * A null or empty name is ignored; a null map removes the entry. For example
     * registerCache("a", m) stores m under "a", and registerCache("a", null) drops it.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Saves under currentFile only when a change is newer than the last confirmed save; startSaver
     * then ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile);
        }
    }

    // remembers that the given cache file does not exist, so it is not merged again
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The name must not be null, since length() is called on it; an empty name always reads as
     * found.
     */
    private boolean isNotFound(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this same instance in a new binder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any broadcast helper
        // runs, since all of them use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // used in getDownloadNotification. The channel is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY_MAP so the live map has this service's delete
        // listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this, status changes would neither be broadcast nor mark the map as changed.
        cacheMap.statusListener = statusChangeListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters and
        // nulls them, so a repeated onCreate never registers one twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elvaria.Jannifer.Lopez.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elvaria.Jannifer.Lopez.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Clears any stale name so the first save for any file can start.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM only keep the service started.
        String action = intent.getAction();
        if (action.equals("com.elvaria.Jannifer.Lopez.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.elvaria.Jannifer.Lopez.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
            // An empty or missing name falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED false the save always starts; with it true the save starts only
            // when hasChanges is true.
            if (!intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elvaria.Jannifer.Lopez.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.elvaria.Jannifer.Lopez.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.elvaria.Jannifer.Lopez.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is dropped here; outcomes reach clients only
            // through broadcasts.
            startDownload(intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.elvaria.Jannifer.Lopez.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI"));
        }
        // START_NOT_STICKY: after the system kills the process, the service is not recreated
        // unless start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result broadcast is handled while the service tears
        // down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged lets the final save start even if an
            // earlier save for the same name never reported back.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, because saveCache passes it to startSaver.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service dies, so its listeners
            // are cut loose from this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind later.
        return true;
    }

    /**
     * These three setters do nothing once the map is gone after onDestroy.
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Two paths. No map is registered under the name: a fresh empty map becomes live, is
     * registered, and a load is started to fill it. A map is registered: its listeners are rewired
     * to this service, it merges from the previous live map when updateMap is set, and it becomes
     * live. Both paths set currentFile.
     */
    private void setCurrentFile(String filename, boolean updateMap) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            if (updateMap && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFile = filename;
    }

    /**
     * True when the most recent status change, load or merge happened after the last confirmed
     * save.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager with the default category, so
     * only receivers inside this process see them.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", key);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", key);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum constant name, not as the enum itself.
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.STATUS", state.name());
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Built once and reused: later calls change the content text and progress on this same
     * builder, so each caller must set the text it needs. The channel id matches the one created
     * in onCreate.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps a key once however often it is added; the set is created on first use.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    //*************************************************
    //
    // receiver CLASSES
    //
    //*************************************************
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results for savingFile. SAVED stamps lastSaveTime, so hasChanges turns
         * false until the next change; CANCELLED and ERROR leave the timestamp alone, so changes
         * stay pending. All three clear savingFile and then start the queued load, if any.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvaria.Jannifer.Lopez.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles two kinds of loads: plain loads from startLoader, and merge requests from
     * mergeAndDelete, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: only for a name other than currentFile that has a map registered
                    // under it. That map merges from the live one, becomes live, and is registered
                    // under currentFile, which registerCache ignores when currentFile is empty.
                    // The old file is then deleted, remembered as not found, and dropped from the
                    // registry.
                    if (intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.MERGE_AND_DELETE", false)) {
                        // this is a call to merge and delete
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap mergeCache = getCache(filename);
                            if (mergeCache != null) {
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = statusChangeListener;
                                if (mergeCache != cacheMap && cacheMap != null) {
                                    mergeCache.mergeFrom(cacheMap);
                                }
                                cacheMap = mergeCache;
                                registerCache(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean status) {
                                        }
                                    })).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Stamping the change time makes the merged content count as unsaved.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
                // A missing merge source is just remembered, so mergeAndDelete will not ask for it
                // again; a missing plain load is reported as a generic error.
                if (intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME");
                // Errors during a merge request are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * made for another cache file. SAVED fires the autoplay intent when requested and always
     * broadcasts DOWNLOADED. For a pending key, SAVED, CANCELLED and ERROR also remove the key and
     * lower the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.PATH");
                    if (intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException; it is
                                // swallowed so the bookkeeping below still runs.
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e){
                                // ignore
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // For example, with two active downloads the first completion leaves 1 and
                        // the service stays in the foreground; the second reaches 0, saves if
                        // changed and removes the notification.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * The AUDIO_CACHE_FILENAME extra is the currentFile that startDownload or cancelDownload
     * recorded. Events for the current file always apply to the live map; events for any other
     * file apply only when the live map's isAvailable accepts the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.AUDIO_CACHE_FILENAME");
            boolean currentDownload = filename != null && filename.equals(currentFile);
            if ("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentDownload || cacheMap.isAvailable(key))) {
                    String path = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH");
                    // Adding the key to the pending set makes later terminal events for it count
                    // against activeDownloads.
                    cacheMap.setState(key, CacheItem.State.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentDownload || cacheMap.isAvailable(key)) {
                        // The active count is lowered only for the current file or a pending key.
                        // Other events still update the map and broadcast, but leave the counter
                        // alone.
                        boolean active = true;
                        String path = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e){
                                    // ignore
                                }
                            }
                        }
                        if (!currentDownload && !isPending(key)) {
                            active = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (active) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Any download made for another cache file is also handed to AudioCacheUpdater
                    // with action SET_DOWNLOADED. The original extras are copied and name, key and
                    // path are set again; the handoff is skipped unless all three are non-empty.
                    if (!currentDownload) {
                        String path = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent update = new Intent("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.elvaria.Jannifer.Lopez.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.elvaria.Jannifer.Lopez.extra.KEY", key);
                            update.putExtra("com.elvaria.Jannifer.Lopez.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentDownload || cacheMap.isAvailable(key))) {
                    long progress = intent.getLongExtra("com.elvaria.Jannifer.Lopez.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.elvaria.Jannifer.Lopez.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH");
                    String filenameText = "";
                    if (path != null) {
                        filenameText = path;
                        // Shows only the last path segment: "/data/x/song.mp3" gives "song.mp3"; a
                        // backslash is tried when there is no slash, and with neither the whole
                        // path is shown.
                        int idx = filenameText.lastIndexOf("/");
                        if (idx < 0) {
                            idx = filenameText.lastIndexOf("\\");
                        }
                        if (idx >= 0) {
                            filenameText = filenameText.substring(idx + 1);
                        }
                    }
                    // Both byte counts are cast to int, so values above 2,147,483,647 do not keep
                    // their value. Notifying with the foreground id updates the notification that
                    // startForeground posted.
                    Notification notification = getDownloadNotification()
                            .setContentText(filenameText)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentDownload || cacheMap.isAvailable(key))) {
                    boolean active = true;

                    // A cancelled download sends no broadcast of its own here; it only sets the
                    // state and adjusts the pending set and counter.
                    cacheMap.setState(key, CacheItem.State.CANCELLED);
                    if (!currentDownload && !isPending(key)) {
                        active = false;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (active) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentDownload || cacheMap.isAvailable(key))) {
                    boolean active = true;
                    // A download error with a message is broadcast with its key; without one, the
                    // generic sendError is used instead.
                    cacheMap.setState(key, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastError(key, message);
                    } else {
                        sendError();
                    }
                    if (!currentDownload && !isPending(key)) {
                        active = false;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (active) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The name must not be null. Switching to the same file does nothing. With a current file, the
     * live map is registered and saved under the old name, and the new name is adopted without
     * merging. With no current file, the unnamed map's entries are merged into the new file's map.
     * For example, switching "a" to "b" saves "a", then loads "b" if it is not registered.
     */
    @Override
    public void switchCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    // no change needed
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // need to save changes
                    registerCache(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    // no current file
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", key);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastError, this sends an empty FILE extra and no ERROR_MESSAGE, so receivers
     * cannot tell which item failed.
     */
    void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Ignores a null or empty name, a null map, or a name already being saved. The intent carries
     * only the name, so the map is registered under it before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Refuses to start a second load for the name already loading; unlike the saver, the loader is
     * started as a plain service. Clears nextFile if it names the same file.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }
    @Override
    public boolean downloadItem(String key) {
        return startDownload(key, false, false, null);
    }
    @Override
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.hasFile(url)) {
                String path = cacheMap.getCachedPath(url);
                if ((new File(path)).exists()) {
                    cacheMap.setState(url, CacheItem.State.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.elvaria.Jannifer.Lopez.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", url);
                    intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                Notification notification = getDownloadNotification()
                        .setContentText("")
                        .build();
                // The counter is raised and the service enters the foreground with blank text for
                // every download that is started.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(url, CacheItem.State.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The temporary path is stored on the item before the downloader starts; TO_PATH
                // is read from getCachedPath after that.
                String path = cacheMap.getTempPath(url);
                cacheMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", url);
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TO_PATH", cacheMap.getCachedPath(url));
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.OVERWRITE", overwrite);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.elvaria.Jannifer.Lopez.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(intent);
                // Adding the key after startService marks it pending, so a second call returns
                // true without starting another download.
                addPending(url);
                return true;
            }
        }
        return false;
    }
    @Override
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.State state = cacheMap.getState(key);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.elvaria.Jannifer.Lopez.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", key);
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    @Override
    public boolean deleteItem(String key) {
        // Returns false for an empty key, or when there is no live map.
        if (cacheMap != null && key != null && key.length() > 0) {
            // Returns true whenever the map knows the file, even when its path is empty and
            // nothing changes.
            if (cacheMap.hasFile(key)) {
                final String path = cacheMap.getCachedPath(key);
                // The map is kept for the callback: the service may be destroyed before it runs.
                final AudioCacheMap map = cacheMap;
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // delete the file in the background and report back
                        (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean status) {
                                if (status) {
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.State.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                        return true;
                    }
                    // The file is already gone from disk, so the item is reset at once and no
                    // DELETED broadcast is sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setState(key, CacheItem.State.READY);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean isAvailable(String key) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(key);
        }
        return false;
    }

    @Override
    public boolean hasFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    @Override
    public String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        }
        // An empty string stands for "no path" when there is no live map.
        return "";
    }

    /**
     * The name must not be null. Skips names remembered as not found and the current file. The
     * result returns to AudioCacheLoaderReceiver flagged MERGE_AND_DELETE; loadingFile is not set,
     * so plain loads are not blocked.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(filename) && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FILENAME", filename);
            intent.putExtra("com.elvaria.Jannifer.Lopez.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
}
