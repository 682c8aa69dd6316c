/*
 * Records one finished download in a cache file on a worker thread. It takes the live map from
 * AudioCacheService when that file is registered, or reads it with AudioCacheLoader.readCacheMap.
 * It then marks the key and writes the map back with AudioCacheSaver.writeCacheMap. The outcome
 * and the request's extras go back in one local broadcast.
 */
package com.BrimeVik.Joyce;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: the
 * map of AUDIO_CACHE_FILENAME (the registered one, else the file) marks KEY downloaded at PATH
 * and is saved, then SAVED is broadcast; CANCELLED when that file does not exist, ERROR when it
 * cannot be read or written. KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT are echoed. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same notification id as AudioCacheSaver, so the two services show a single
        // notification.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.BrimeVik.Joyce.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.KEY");
        String path = intent.getStringExtra("com.BrimeVik.Joyce.extra.PATH");
        String result = "SAVED";
        // A registered map is changed in place, so its status listener, if set, hears the
        // DOWNLOADED state.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            try {
                map = AudioCacheLoader.readCacheMap(this, fileName);
            } catch (FileNotFoundException e) {
                // A missing file leaves map null, so nothing is created or written and CANCELLED
                // is sent.
                result = "CANCELLED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        if (map != null) {
            // Path and pin are set before the state, so anything woken by setState finds the
            // finished record.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try {
                // A failed write makes the result ERROR, even though a registered map already
                // holds the change.
                AudioCacheSaver.writeCacheMap(this, fileName, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.BrimeVik.Joyce.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.Joyce.extra.AUDIO_CACHE_FILENAME", fileName);
        broadcast.putExtra("com.BrimeVik.Joyce.extra.KEY", key);
        broadcast.putExtra("com.BrimeVik.Joyce.extra.PATH", path);
        broadcast.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", intent.getBooleanExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false));
        broadcast.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
