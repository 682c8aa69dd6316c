/*
 * Holds the cache record of one remote file: its CacheState, the playback progress kept for it,
 * the path of the local copy and a pinned flag. It is Serializable so it can be written with
 * object streams.
 */
package com.BrimeVik.Joyce;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a remote file, the playback progress kept for it
 * (ms), the path of its downloaded copy, and whether that copy is pinned (downloaded).
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each state carries the string resource of its display label.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Looks the label up through the given context, so the text follows the app's current
         * locale.
         */
        public String getDisplayText(Context context) {
            return context.getString(this.labelId);
        }
    }

    CacheState state = CacheState.NONE;
    int progress = 0;
    String path = "";
    boolean pinned = false;

    /**
     * A new item with the field defaults: state NONE, progress 0, not pinned.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
