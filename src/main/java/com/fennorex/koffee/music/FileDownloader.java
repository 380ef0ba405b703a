package com.fennorex.koffee.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH, one request at a time, and answers with local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCASTPREFIX = "com.example.koffee.music.FileDownloader.broadcast.";
    private static final String EXTRAPREFIX = "com.example.koffee.music.extra.";

    /**
     * Set by onDestroy on the main thread while the worker thread copies.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent request, String name, Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer
                .setAction(BROADCASTPREFIX + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }

    private void broadcastError(Intent request, String message) {
        broadcast(request, "ERROR", new Intent().putExtra(EXTRAPREFIX + "ERROR_MESSAGE", message));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRAPREFIX + "FROM_URI");
        File toFile = new File(intent.getStringExtra(EXTRAPREFIX + "TO_PATH"));
        if (toFile.exists() && !intent.getBooleanExtra(EXTRAPREFIX + "OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + toFile);
            return;
        }
        broadcast(intent, "DOWNLOADING", new Intent());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRAPREFIX + "ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                broadcastError(intent, "HTTP " + responseCode + ": " + fromUri);
                return;
            }
            // "text/html; charset=utf-8" is of type "text/html"
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    intent.getStringArrayListExtra(EXTRAPREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable type " + contentType + ": " + fromUri);
                return;
            }
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcast(intent, "PROGRESS", new Intent()
                            .putExtra(EXTRAPREFIX + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRAPREFIX + "TOTAL_BYTES", totalBytes));
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                toFile.delete();
                broadcast(intent, "CANCELLED", new Intent());
            } else {
                broadcast(intent, "DOWNLOADED", new Intent());
            }
        } catch (IOException e) {
            toFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
