/*
 * Has a single callback, whose path argument receives the item's key; in the tests that key is a
 * download URI.
 */
package com.fennorex.koffee.music;

/**
 * Told by an AudioCacheMap whenever the status of an item is set, with the item's key.
 */
public interface StatusListener {
    void onStatusChanged(String path, CacheItem.Status status);
}
