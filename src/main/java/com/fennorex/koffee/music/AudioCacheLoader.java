package com.fennorex.koffee.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.putCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            cacheMap.load(this, fileName);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.answer(this,
                "com.example.koffee.music.AudioCacheLoader.broadcast." + result, intent);
    }
}
