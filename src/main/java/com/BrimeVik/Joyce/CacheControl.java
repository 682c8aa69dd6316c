/*
 * Exposes, per key, the cache state and the kept playback progress, and declares a listener that
 * is told whenever a key's state changes.
 */
package com.BrimeVik.Joyce;

/**
 * What a holder of cache states offers its clients: the state and the kept playback progress of
 * a key.
 */
public interface CacheControl {
    int getProgress(String key);

    CacheItem.CacheState getState(String key);

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
