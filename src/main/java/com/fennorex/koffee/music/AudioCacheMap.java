package com.fennorex.koffee.music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CacheItems by key, the track's URI, at most cacheSize of them: adding one more evicts the least
 * recently used with its file. The service and its worker services use a map at the same time,
 * so every access is synchronized.
 */
public class AudioCacheMap {

    interface EvictionListener {
        void onEvicted(String key, String path, boolean fileDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int cacheSize;
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    if (size() <= cacheSize) {
                        return false;
                    }
                    String path = eldest.getValue().path;
                    File file = new File(path);
                    boolean fileDeleted = !file.exists() || file.delete();
                    if (evictionListener != null) {
                        evictionListener.onEvicted(eldest.getKey(), path, fileDeleted);
                    }
                    return true;
                }
            };
    volatile StatusListener statusListener;
    volatile EvictionListener evictionListener;

    AudioCacheMap(int cacheSize, EvictionListener evictionListener) {
        this.cacheSize = cacheSize;
        this.evictionListener = evictionListener;
    }

    /**
     * The item under key, created when absent.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setItemFlag(String key, boolean inCache) {
        item(key).inCache = inCache;
    }

    synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setItemStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        notifyStatus(key, status);
    }

    synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        item.status = status;
        notifyStatus(key, status);
    }

    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.inCache;
    }

    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    /**
     * Where downloads go: the shared Music folder.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * A path in the download folder named after the URI's last path segment, numbered when a file
     * or another item already has it: "a.mp3", then "a-1.mp3", "a-2.mp3".
     */
    synchronized String generateItemPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int number = 1; file.exists() || isPathOfAnotherItem(key, file.getPath()); number++) {
            file = new File(getDirectory(), base + "-" + number + extension);
        }
        return file.getPath();
    }

    private boolean isPathOfAnotherItem(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts other's items into this map, replacing those with the same key.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Reads the items of the app's file fileName into this map, in their order of use.
     */
    synchronized void load(Context context, String fileName) throws IOException {
        byte[] data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.inCache = json.getBoolean("inCache");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + fileName, e);
        }
    }

    /**
     * Writes the items to the app's file fileName, least recently used first.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("inCache", item.inCache)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        out.write(array.toString().getBytes("UTF-8"));
        file.finishWrite(out);
    }
}
