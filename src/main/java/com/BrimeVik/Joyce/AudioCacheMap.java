/*
 * Per-file audio cache records, one CacheItem per remote URI, held in a concurrent map that the
 * loader, saver and updater reach directly through items. Setters create an item on first use, so
 * any write makes the key tracked, while getters give defaults for unknown keys. Only setState
 * reports to statusListener. mergeFrom folds another map in and may delete a replaced download in
 * the background, reporting the result to deleteListener.
 */
package com.BrimeVik.Joyce;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by the remote URI of each audio file. A key is
 * tracked once anything has been recorded for it; it is downloaded while its copy is pinned.
 */
public class AudioCacheMap {
    /**
     * A shared map with no listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public CacheControl.CacheStatusListener statusListener = null;
    public DeleteListener deleteListener;
    /**
     * Serialized by AudioCacheSaver as a HashMap copy and restored by AudioCacheLoader through
     * putAll.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null key is answered as untracked here, because ConcurrentHashMap rejects null keys.
     */
    private CacheItem find(String key) {
        return key != null ? this.items.get(key) : null;
    }

    private CacheItem findOrAdd(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * The entries of other replace those of this map. A copy pinned here that other does not
     * know stays pinned while its file exists; one that other replaces by another file is
     * deleted.
     */
    public final void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem old = this.items.get(key);
            // A new item is stored rather than other's, so the two maps never share CacheItem
            // objects.
            CacheItem merged = new CacheItem();
            merged.state = item.state;
            merged.progress = item.progress;
            merged.path = item.path;
            merged.pinned = item.pinned;
            // Example: old is pinned at /a and other is not pinned. If /a still exists, the merged
            // item keeps /a pinned; otherwise other's unpinned record wins. If other is pinned at
            // /b instead, /a is deleted in the background and the merged item points to /b.
            if (old != null && old.pinned && old.path.length() > 0) {
                if (!item.pinned) {
                    if (new File(old.path).exists()) {
                        merged.pinned = true;
                        merged.path = old.path;
                    }
                } else if (!old.path.equals(item.path)) {
                    final String path = old.path;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onFileDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
            // The record is replaced even while the delete is still running; the delete's result
            // only reaches deleteListener.
            this.items.put(key, merged);
        }
    }

    public final CacheItem.CacheState getState(String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public final void setState(String key, CacheItem.CacheState state) {
        findOrAdd(key).state = state;
        // The listener fires after the item is updated, so getState already returns the new state.
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, state);
        }
    }

    public final void setPinned(String key, boolean pinned) {
        findOrAdd(key).pinned = pinned;
    }

    public final boolean isTracked(String key) {
        return find(key) != null;
    }

    public final boolean isDownloaded(String key) {
        CacheItem item = find(key);
        return item != null && item.pinned;
    }

    public final String getFilePath(String key) {
        CacheItem item = find(key);
        return item != null && item.path != null ? item.path : "";
    }

    public final void setPath(String key, String path) {
        // A null path is stored as empty, which getFilePath returns as is and mergeFrom treats as
        // no copy.
        findOrAdd(key).path = path != null ? path : "";
    }

    /**
     * A path in getDirectory() named after the last segment of the key, prefixed with the key's
     * hash so that equal names from different hosts do not meet.
     */
    public final String createPath(String key) {
        String name = key;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        // Example: for ".../show/ep 1.mp3?x=1#t" the query and fragment are cut, the last segment
        // "ep 1.mp3" is taken, and the space becomes "_", giving "ep_1.mp3".
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // A key ending in "/" or starting with "?" leaves no name, so "audio" is used.
        if (name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The app's own folder on the external storage.
     */
    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.BrimeVik.Joyce/files/audio_cache").getAbsolutePath();
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The kept playback position in ms, 0 for an untracked key.
     */
    public final int getProgress(String key) {
        CacheItem item = find(key);
        return item != null ? item.progress : 0;
    }

    public final void setProgress(String key, int progress) {
        findOrAdd(key).progress = progress;
    }

    public final void updateProgress(String key, int progress, CacheItem.CacheState state) {
        // Progress is stored before setState, so a status listener that reads getProgress sees the
        // new value.
        findOrAdd(key).progress = progress;
        setState(key, state);
    }
}
