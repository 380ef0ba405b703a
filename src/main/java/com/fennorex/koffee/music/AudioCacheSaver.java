package com.fennorex.koffee.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file of the
 * app's files folder, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService goes to the foreground at once.
     */
    static void goForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    /**
     * Answers a worker's request with the broadcast action, carrying the request's extras.
     */
    static void answer(Context context, String action, Intent request) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.example.koffee.music.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        answer(this, "com.example.koffee.music.AudioCacheSaver.broadcast." + result, intent);
        stopForeground(true);
    }
}
