/*
 * Manages a cache of downloaded audio files keyed by source URI, holding the current AudioCacheMap
 * in cacheMap and every known map in a static registry keyed by cache file name. Downloads are
 * handed to the FileDownloader service by intent, and its local broadcasts come back to
 * FileDownloaderReceiver, which updates item status, the pending-URI set, the foreground
 * notification and the active-download counter. Persisting and restoring maps go through the
 * AudioCacheSaver and AudioCacheLoader services, whose results return to their own receivers. A
 * finished download that belongs to a cache file other than the current one is forwarded to
 * AudioCacheUpdater. Every status change stamps lastChangeTime and every confirmed save stamps
 * lastSaveTime, and comparing the two decides whether a save is started when downloads drain or
 * the service is destroyed.
 */
package com.fennorex.koffee.music;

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
 * Clients can bind, and onBind hands back a ServiceBinder wrapping this instance so they call the
 * public methods directly; they can also start it with action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service
        implements AudioCacheCallbacks {

    /**
     * Optional listener that statusListener forwards each status change to after broadcasting it;
     * while null, nothing is forwarded.
     */
    private StatusListener callbacks;

    // Parameters//
    String currentFileName = "";
    /**
     * Registry shared by all instances, created lazily by putCacheMap as a ConcurrentHashMap.
     * startSaving registers a map here before starting the saver, and the loader receiver looks
     * maps up here by file name. While it is null, getCacheMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to every AudioCacheMap this service creates; the same value is used in the
     * field initialiser, setCurrentFile and onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of the save in flight, or empty when none. startSaving ignores a second request
     * for the same name, and AudioCacheSaverReceiver only acts on results whose name matches it.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or empty when none. loadCache skips a repeat request for
     * this name, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR results for
     * other names.
     */
    private String loadingFileName;
    /**
     * Name of a load to run once the current save ends; each of the saver's outcomes (SAVED,
     * CANCELLED, ERROR) loads it and clears it, and loadCache also clears it when it starts that
     * same name.
     */
    private String queuedFileName = "";
    /**
     * Time of the latest status change, set by statusListener and by the loader receiver after a
     * merge or load.
     */
    private long lastChangeTime;
    /**
     * Time the latest save was confirmed by a SAVED broadcast matching savingFileName; needsSave
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * URIs with a download under way. Created lazily by addPending, and set back to null by the
     * receivers once the last entry is removed, so every check has to tolerate null. download
     * returns early for a URI found here, so one URI is not fetched twice at once.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that promoted the service to the foreground. Each cancelled, failed or
     * finished download that counts as pending takes one off; when it reaches zero or below it is
     * clamped to 0, an unsaved map is saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Called by the map when it drops an item: a deleted file is announced as DELETED, a file that
     * could not be deleted as an ERROR carrying the item key and a message naming the path.
     */
    private AudioCacheMap.EvictionListener evictionListener =
            new AudioCacheMap.EvictionListener() {
                @Override
                public void onEvicted(String key, String path, boolean fileDeleted) {
                    if (fileDeleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Attached to every map that becomes current. Each change stamps lastChangeTime, which makes
     * needsSave true, then broadcasts STATUS_CHANGE with the status name and the item key under
     * the FILE extra.
     */
    private StatusListener statusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(String path, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    localBroadcastManager
                            .sendBroadcast(new Intent()
                                            .setAction("com.example.koffee.music.AudioCache.broadcast.STATUS_CHANGE")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.example.koffee.music.extra.STATUS", status.name())
                                            .putExtra("com.example.koffee.music.extra.FILE", path)
                            );
                    if (callbacks != null) {
                        callbacks.onStatusChanged(path, status);
                    }
                }
            };
    /**
     * Map in use; replaced by setCurrentFile and by a merge in the loader receiver, set to null in
     * onDestroy. While it is null, the item methods return false, "", or CacheItem.empty() instead
     * of touching it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
            defaultCacheSize(),
            evictionListener);
    /**
     * Set in onCreate; every broadcast helper and every receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    // Methods//
    public static void putCacheMap(
            String fileName, AudioCacheMap cacheMap) {
        // A null or empty name is ignored, so nothing is ever registered under "".
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        // Passing a null map removes the name from the registry instead of storing null, which
        // ConcurrentHashMap would reject.
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Records in private preferences, in a file named after this class, that a cache file is gone:
     * for the name "songs" it stores the key "notfound_songs" as true. apply() writes to disk in
     * the background, so the method returns before the write is done.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefsFile =
                context.getSharedPreferences(
                        AudioCacheService.class.getSimpleName(),
                        MODE_PRIVATE);
        if (prefsFile != null) {
            SharedPreferences.Editor prefsEdit = prefsFile.edit();
            if (prefsEdit != null) {
                prefsEdit.putBoolean("notfound_" + fileName, true);
                prefsEdit.apply();
            }
        }
    }

    /**
     * Raises the counter before promoting, so that each call is matched by one decrement in a
     * receiver. The id is the same one the PROGRESS handler passes to notify, so later progress
     * updates replace this notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(
                R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing for a missing name or map, or while a save of the same name is already running.
     * The map is placed in the static registry under the name carried in the intent, and
     * savingFileName is set before the saver starts so its result broadcast will match. The saver
     * is started as a foreground service through ContextCompat.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 ||
                cacheMap == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(fileName, cacheMap);
        saverIntent.putExtra("com.example.koffee.music.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, and before any map has been
     * registered at all.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Saves unconditionally; callers that only want to save after changes check needsSave first,
     * as onStartCommand does for ONLY_IF_CHANGED.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Used when the last download ends and in onDestroy; it always saves under currentFileName,
     * not under a name given by a caller.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * True only when a change came after the last confirmed save: a change at 1000 with a save at
     * 900 gives true; once a save is confirmed at 1200 it gives false until the next change.
     */
    private boolean needsSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * With no map registered under the name, an empty map is made current, registered, and a load
     * of the file is started; when the loader later reports LOADED for this name, the loader
     * receiver calls this method again and it then picks up whatever map is registered by that
     * time. With a registered map, both listeners are attached to it and, when prevMap is true,
     * the outgoing map is merged into it unless they are the same object. currentFileName is
     * updated last in both cases.
     */
    final void setCurrentFile(String fileName, boolean prevMap) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            // No map registered under this name yet: start an empty one and load it
            cacheMap = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(),
                    evictionListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            newMap.evictionListener = evictionListener;
            newMap.statusListener = statusListener;
            if (prevMap) {
                if (cacheMap != null &&
                        newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * A null or empty name, or the name already loading, is ignored. The loader is started with
     * plain startService, unlike the saver. loadingFileName is set before the start so that the
     * loader receiver recognises the reply.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.example.koffee.music.extra.FILENAME", fileName);
        loadingFileName = fileName;
        this.startService(loaderIntent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    // Item Management//
    public final boolean download(String fromUri,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent onComplete) {
        // A URI already being downloaded counts as success without new work, whatever overwrite
        // says.
        if (isPending(fromUri)) {
            return true;
        }
        // Needs a current map and a non-empty URI; otherwise the result is false.
        if (cacheMap != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            // Unless overwrite is set, a URI the map already has a file for is checked on disk: if
            // the file exists, the item is marked READY and ALREADY_IN_CACHE is broadcast with no
            // network use; if it is missing, execution falls through and downloads it again.
            if (!overwrite &&
                    cacheMap.hasFile(fromUri)) {
                String path =
                        cacheMap.getItemPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Don't download if already there
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, path);
                    return true;
                }
                // File not found, re-DL
            }
            // Without a network the method returns false before any status, path or notification
            // is changed.
            if (!NetworkChecker.isAvailable()) {
                return false;
            }
            // QUEUED goes through statusListener, so it also stamps lastChangeTime and marks the
            // map as needing a save.
            cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
            // Creates the cache directory and any missing parents; the result is ignored, and if
            // the directory already exists nothing changes.
            new File(
                    cacheMap.getDirectory()).mkdirs();
            // A fresh target path is recorded for the item before the intent is built, so the
            // TO_PATH extra reads that new path back from the map.
            String toFile = cacheMap.generateItemPath(fromUri);
            cacheMap.setItemPath(fromUri, toFile);
            // AUDIO_CACHE_FILENAME records which cache file the download belongs to.
            // currentFileName may change before the download ends, and the receivers compare this
            // echoed name against it to route the result to the current map or to
            // AudioCacheUpdater.
            Intent fileDownloaderIntent =
                    new Intent(this, FileDownloader.class)
                            .putExtra("com.example.koffee.music.extra.FROM_URI", fromUri)
                            .putExtra("com.example.koffee.music.extra.TO_PATH",
                                    cacheMap.getItemPath(fromUri))
                            .putExtra("com.example.koffee.music.extra.ACCEPT_HEADER",
                                    "audio/*")
                            .putExtra("com.example.koffee.music.extra.AUTOPLAY", autoplay)
                            .putExtra("com.example.koffee.music.extra.AUDIO_CACHE_FILENAME",
                                    currentFileName)
                            .putExtra("com.example.koffee.music.extra.TIMESTAMP",
                                    System.currentTimeMillis());
            // The completion intent is attached only when given; FileDownloaderReceiver sends it
            // after DOWNLOADED only if the AUTOPLAY extra comes back true.
            if (onComplete != null) {
                fileDownloaderIntent.putExtra(
                        "com.example.koffee.music.extra.AUTOPLAY_INTENT",
                        onComplete);
            }
            fileDownloaderIntent.putExtra(
                    "com.example.koffee.music.extra.OVERWRITE", false);
            {
                ArrayList<String> unacceptableTypes =
                        new ArrayList<>();
                unacceptableTypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra(
                        "com.example.koffee.music.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
            }
            // Promotes the service to the foreground and raises activeDownloads before the
            // downloader is started. The text is blank because the file name is only filled in by
            // the first PROGRESS broadcast.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build()
            );
            startService(fileDownloaderIntent);
            // The URI is marked pending only after the start call, and stays pending until a
            // DOWNLOADED, CANCELLED or ERROR result removes it.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns false for a missing map, an empty URI, or a URI the map has no file for, and true
     * otherwise, including when the recorded path is empty and nothing is changed. When the file
     * exists, the item is reset only after the deletion reports success, so the return value says
     * nothing about whether the file went away. When the file is already gone from disk, the item
     * is reset immediately and no broadcast is sent.
     */
    public final boolean deleteItem(String fromUri) {
        if (cacheMap == null ||
                fromUri == null ||
                fromUri.length() <= 0) {
            return false;
        }
        if (cacheMap.hasFile(fromUri)) {
            String path = cacheMap.getItemPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the item is unflagged, set back to READY and DELETED is
                    // broadcast; on failure an ERROR naming the path is broadcast and the item
                    // keeps its flag.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setItemFlag(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })
                            .execute(path);
                } else {
                    cacheMap.setItemFlag(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no current map an empty item comes back, never null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * This setter and the two that follow change only the current map, and they do nothing while
     * cacheMap is null.
     */
    public final void setItemFlag(String fromUri,
                                  boolean inCache) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fromUri, inCache);
        }
    }

    public final void setItemSize(String fromUri,
                                  int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fromUri, size);
        }
    }

    public final void setItemStatus(String fromUri,
                                    CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    public final void setItemSizeAndStatus(String fromUri,
                                           int size,
                                           CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * Plain download: keeps an existing file, no autoplay and no completion intent, so the same
     * true or false rules as download apply.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri,
                false,
                false,
                null);

    }

    /**
     * Asks the map whether it has an item for the URI, while isCached asks whether it has a file;
     * the two can differ, for example for an item that is still QUEUED.
     */
    public final boolean isItemDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(fromUri);
        }
        return false;
    }

    /**
     * Directory of the current map, or "" when there is none.
     */
    public final String getCurrentPath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemFileName(fromUri);
        }
        return "";
    }

    // Service//
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the channel is created at low
        // importance, kept off the lock screen, with no badge, no lights and no vibration, and its
        // id "audio_cache" matches the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map, so that the status listener is attached
        // to a map owned by this service.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                    defaultCacheSize(),
                    evictionListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering, so one receiver of each kind is registered at a time.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.koffee.music.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.koffee.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.koffee.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.koffee.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.koffee.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    fileDownloaderReceiver,
                    intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.koffee.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.koffee.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.koffee.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver,
                    intentFilter);
            // The save and load guards are reset together with their receivers' registration, so a
            // stale name cannot block the first request.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.koffee.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.koffee.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.koffee.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.koffee.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.koffee.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.koffee.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.koffee.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no result changes state during teardown. The final save
     * is started before the listeners are detached and cacheMap is cleared; startSaving places the
     * map in the static registry first, so it is still registered there when this service drops
     * its reference.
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
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can outlive this service in the static registry, so its listeners are removed to
        // stop it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action reads its own extras and calls the matching method; START and SET_ITEM do
     * nothing beyond starting the service. START_NOT_STICKY means the system does not restart the
     * service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.koffee.music.AudioCache.action.START")) {
        } else if (action.equals("com.example.koffee.music.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE without a file name saves under currentFileName when that is set; with
            // ONLY_IF_CHANGED true it only saves when needsSave reports unsaved changes.
            String fileName =
                    intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
            if ((fileName == null ||
                    fileName.length() == 0) &&
                    currentFileName != null &&
                    currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            if (intent.getBooleanExtra(
                    "com.example.koffee.music.extra.ONLY_IF_CHANGED",
                    false)) {
                if (needsSave()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.koffee.music.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE falls back to currentFileName in the same way; loadCache itself ignores
            // an empty name and a repeat of the load in flight.
            String fileName =
                    intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
            if ((fileName == null ||
                    fileName.length() == 0) &&
                    currentFileName != null &&
                    currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.example.koffee.music.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.koffee.music.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes its extras straight through to download, with overwrite and autoplay
            // defaulting to false; the boolean result is not used.
            String fromUri = intent.getStringExtra("com.example.koffee.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.koffee.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.koffee.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.koffee.music.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.koffee.music.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.koffee.music.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true; // return true for onRebind to be called
    }

    /**
     * False while the set is null, which is its state whenever no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null &&
                fromUri != null &&
                pendingUrls.contains(fromUri);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when there is no specific text.
     */
    final void broadcastError() {
        localBroadcastManager
                .sendBroadcast(
                        new Intent()
                                .setAction("com.example.koffee.music.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.koffee.music.extra.FILE", "")
                );
    }

    /**
     * The first argument goes into the FILE extra; the callers in this class pass an item's URI
     * key there.
     */
    final void broadcastErrorMessage(String path, String err) {
        localBroadcastManager
                .sendBroadcast(
                        new Intent()
                                .setAction("com.example.koffee.music.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.koffee.music.extra.ERROR_MESSAGE", err)
                                .putExtra("com.example.koffee.music.extra.FILE", path)
                );
    }

    /**
     * Announces that a load finished, either for the current file or after a merge.
     */
    final void broadcastLoaded(String fileName) {
        localBroadcastManager
                .sendBroadcast(
                        new Intent()
                                .setAction("com.example.koffee.music.AudioCache.broadcast.LOADED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.koffee.music.extra.FILENAME", fileName)
                );
    }

    final void broadcastCancelled(String fileName) {
        localBroadcastManager
                .sendBroadcast(
                        new Intent()
                                .setAction("com.example.koffee.music.AudioCache.broadcast.CANCELLED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.koffee.music.extra.FILENAME", fileName)
                );
    }

    /**
     * The first argument is the source URI and the second the local path, sent as FROM_URI and
     * TO_PATH; broadcastDeleted and broadcastAlreadyCached below use the same layout.
     */
    final void broadcastDownloaded(String path, String targetPath) {
        localBroadcastManager
                .sendBroadcast(
                        new Intent()
                                .setAction("com.example.koffee.music.AudioCache.broadcast.DOWNLOADED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.koffee.music.extra.FROM_URI", path)
                                .putExtra("com.example.koffee.music.extra.TO_PATH", targetPath)
                );
    }

    final void broadcastDeleted(String path, String targetPath) {
        localBroadcastManager
                .sendBroadcast(
                        new Intent()
                                .setAction("com.example.koffee.music.AudioCache.broadcast.DELETED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.koffee.music.extra.FROM_URI", path)
                                .putExtra("com.example.koffee.music.extra.TO_PATH", targetPath)
                );
    }

    final void broadcastAlreadyCached(String path, String targetPath) {
        localBroadcastManager
                .sendBroadcast(
                        new Intent()
                                .setAction("com.example.koffee.music.AudioCache.broadcast.ALREADY_IN_CACHE")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.koffee.music.extra.FROM_URI", path)
                                .putExtra("com.example.koffee.music.extra.TO_PATH", targetPath)
                );
    }

    /**
     * The builder is made once and then reused, so text and progress set for one notification
     * carry over into the next build unless overwritten, such as the blank text set in download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(
                                    getString(R.string.status_downloading))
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
     * Handles the downloader's five broadcasts. A result counts as belonging to the current map
     * when its echoed cache file name equals currentFileName; a result for another file is still
     * applied to the current map if that map already has the URI, and otherwise DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String cacheFileName =
                    intent.getStringExtra("com.example.koffee.music.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentMap =
                    cacheFileName != null &&
                            cacheFileName.equals(currentFileName);
            // Sets the item to DOWNLOADING and marks the URI pending again, which also covers a
            // download this service did not start itself, then broadcasts the service's own
            // DOWNLOADING action with the source and target.
            if ("com.example.koffee.music.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentMap && !cacheMap.hasItem(fromUri)) {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.example.koffee.music.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    localBroadcastManager
                            .sendBroadcast(
                                    new Intent()
                                            .setAction("com.example.koffee.music.AudioCache.broadcast.DOWNLOADING")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.example.koffee.music.extra.FROM_URI", fromUri)
                                            .putExtra("com.example.koffee.music.extra.TO_PATH", toPath)
                            );
                }
            }
            // Flags the item as cached and sets it to DOWNLOADED, sends the autoplay intent if
            // requested, clears the pending entry, announces DOWNLOADED, and takes one off the
            // counter when the download counted as pending.
            if ("com.example.koffee.music.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || cacheMap.hasItem(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.example.koffee.music.extra.TO_PATH");
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.koffee.music.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.koffee.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // caught and ignored, so bookkeeping below still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException err) {
                                }
                            }
                        }
                        // Read before the pending entry is removed just below, since afterwards
                        // isPending would always be false for this URI.
                        boolean wasInQueue = isCurrentMap || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasInQueue) {
                            --activeDownloads;
                            // When the last counted download ends, the counter is clamped at 0,
                            // unsaved changes are saved, and the foreground notification is
                            // removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for a different cache file is also handed to
                    // AudioCacheUpdater, even when the current map already recorded it above,
                    // provided the file name, URI and path are all non-empty.
                    if (!isCurrentMap) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath =
                                intent.getStringExtra("com.example.koffee.music.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent(
                                    "com.example.koffee.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // Copies every original extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // which AudioCacheUpdaterReceiver reads from its SAVED broadcast; the
                            // cache name, KEY and PATH are then set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.koffee.music.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.example.koffee.music.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.koffee.music.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.example.koffee.music.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentMap && !cacheMap.hasItem(fromUri)) {
                        return;
                    }
                    long current = intent.getLongExtra("com.example.koffee.music.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.example.koffee.music.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.example.koffee.music.extra.TO_PATH");
                    // Reduces the target path to its last segment for the notification text:
                    // "/data/cache/a.mp3" gives "a.mp3", "C:\x\b.ogg" has no '/' and gives
                    // "b.ogg", a path with neither separator is shown whole, and a null path shows
                    // "".
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath;
                        int splitPoint = filePath.lastIndexOf('/');
                        if (splitPoint < 0) {
                            splitPoint = filePath.lastIndexOf('\\');
                        }
                        if (splitPoint >= 0) {
                            fileName = filePath.substring(splitPoint + 1);
                        }
                    }
                    // Byte counts are cast to int for setProgress, so counts above 2147483647
                    // bytes do not fit in the values shown.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(
                                            fileName)
                                    .setProgress(
                                            (int) total,
                                            (int) current,
                                            false)
                                    .build();
                    // Same id as the foreground notification, so this replaces its content in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and, if the download counted as current or pending, clears
            // its pending entry and decrements the counter with the same clamping, save and
            // stopForeground as DOWNLOADED.
            if ("com.example.koffee.music.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentMap && !cacheMap.hasItem(fromUri)) {
                        return;
                    }
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentMap || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and broadcasts the downloader's message when it has one,
            // otherwise the generic error; pending and counter bookkeeping then follow the
            // CANCELLED rule.
            if ("com.example.koffee.music.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentMap && !cacheMap.hasItem(fromUri)) {
                        return;
                    }
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.example.koffee.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        localBroadcastManager
                                .sendBroadcast(
                                        new Intent()
                                                .setAction("com.example.koffee.music.AudioCache.broadcast.ERROR")
                                                .addCategory(Intent.CATEGORY_DEFAULT)
                                                .putExtra("com.example.koffee.music.extra.ERROR_MESSAGE", errorMessage)
                                );
                    } else {
                        broadcastError();
                    }
                    if (isCurrentMap || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only reacts to results whose file name matches savingFileName, so results for other saves
     * are ignored. All three outcomes clear savingFileName and then start any queued load; only
     * SAVED stamps lastSaveTime, which makes needsSave false until the next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            String intentAction = intent.getAction();
            if ("com.example.koffee.music.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager
                            .sendBroadcast(
                                    new Intent()
                                            .setAction("com.example.koffee.music.AudioCache.broadcast.SAVED")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.example.koffee.music.extra.FILENAME", fileName)
                            );
                    savingFileName = "";
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.example.koffee.music.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.example.koffee.music.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, a file other than the current one is folded
     * into the current map and then removed; without it, a load of the current file is adopted
     * through setCurrentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.koffee.music.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.koffee.music.extra.MERGE_AND_DELETE", false)) {
                    boolean mergeAndDelete = false;
                    // The merge runs only for a non-empty name that differs from currentFileName
                    // and has a registered map; otherwise mergeAndDelete stays false and nothing
                    // is broadcast.
                    if (fileName != null &&
                            fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {
                        AudioCacheMap targetCacheMap = getCacheMap(fileName);
                        if (targetCacheMap != null) {
                            targetCacheMap.evictionListener = evictionListener;
                            targetCacheMap.statusListener = statusListener;
                            // The map in use is merged into the loaded map, which then becomes
                            // current and is registered under the current file name. Example: with
                            // current file "a" and merged file "b", the map registered under "b"
                            // ends up under "a", the stored file "b" is deleted, "notfound_b" is
                            // set in preferences, and "b" leaves the registry.
                            if (targetCacheMap != cacheMap && cacheMap != null) {
                                targetCacheMap.mergeFrom(cacheMap);
                            }
                            cacheMap = targetCacheMap;
                            AudioCacheService.putCacheMap(currentFileName, cacheMap);
                            // The loaded file has been merged into the current map: remove it
                            File file = AudioCacheService.this.getFileStreamPath(fileName);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean deleted) {
                                    }
                                })
                                        .execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null &&
                                    fileName.length() > 0 &&
                                    cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            mergeAndDelete = true;
                        }
                    }
                    if (mergeAndDelete) {
                        // Stamping the change time makes needsSave true, so the merged map is
                        // saved on the next check.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A load of the file that is still current is adopted with prevMap true, so
                    // items in the map used meanwhile are merged into the loaded one; a load for a
                    // name that is no longer current only clears the loading guard.
                    if (fileName != null &&
                            fileName.length() > 0 &&
                            fileName.equals(currentFileName)) {

                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName != null &&
                            fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            if ("com.example.koffee.music.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName =
                        intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
                if (fileName != null &&
                        fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // In merge mode a missing file is only recorded in preferences, with no broadcast;
            // otherwise the error is reported only for the load in flight.
            if ("com.example.koffee.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.koffee.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null &&
                            fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors during a merge are ignored; otherwise they are reported only for the load in
            // flight, which then clears the guard.
            if ("com.example.koffee.music.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.koffee.music.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null &&
                            fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads forwarded from FileDownloaderReceiver,
     * identified by the KEY extra rather than by cache file name. SAVED always announces
     * DOWNLOADED, but pending removal and the counter change happen only for a URI still pending;
     * CANCELLED and ERROR only do that bookkeeping and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.koffee.music.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.koffee.music.extra.PATH");
                    // Sends the autoplay intent carried over in the forwarded extras; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.example.koffee.music.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.koffee.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException err) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.example.koffee.music.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.KEY");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.koffee.music.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.koffee.music.extra.KEY");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
