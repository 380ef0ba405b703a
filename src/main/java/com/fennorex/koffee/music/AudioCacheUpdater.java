package com.fennorex.koffee.music;

import android.app.IntentService;
import android.content.Intent;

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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);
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
        AudioCacheSaver.answer(this,
                "com.example.koffee.music.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
