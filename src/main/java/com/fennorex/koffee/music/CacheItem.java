package com.fennorex.koffee.music;

/**
 * One track of the audio cache, kept in an AudioCacheMap under the track's URI.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int size;
    /**
     * Set while the item's file is in the cache.
     */
    boolean inCache;
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
