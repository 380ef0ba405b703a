package com.fennorex.koffee.music;

/**
 * Marks the service that keeps the audio cache. Nothing calls through it.
 */
public interface AudioCacheCallbacks {
}
