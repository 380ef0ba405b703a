package com.fennorex.koffee.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in its file, else a new one) KEY is marked
 * downloaded to PATH, and the map is written to its file. Answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
            "com.example.koffee.music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRAPREFIX = "com.example.koffee.music.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRAPREFIX + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRAPREFIX + "KEY");
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            try {
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        cacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No file yet: the new map starts it
                    }
                }
                cacheMap.setItemPath(key, intent.getStringExtra(EXTRAPREFIX + "PATH"));
                cacheMap.setItemFlag(key, true);
                cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.example.koffee.music.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
        stopForeground(true);
    }
}
