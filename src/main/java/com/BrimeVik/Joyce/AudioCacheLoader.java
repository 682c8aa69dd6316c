/*
 * Background loader that turns a serialized cache file into an AudioCacheMap and hands it to the
 * AudioCacheService registry under its file name. It then announces the outcome with a local
 * broadcast whose action ends in the result word. readCacheMap is also used by AudioCacheUpdater,
 * so its format must match AudioCacheSaver.writeCacheMap.
 */
package com.BrimeVik.Joyce;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers what it read
 * with AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = readCacheMap(this, fileName);
            // Only a map that was read completely is registered; on any failure the registry is
            // left as it was.
            AudioCacheService.putCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.BrimeVik.Joyce.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.Joyce.extra.FILENAME", fileName);
        broadcast.putExtra("com.BrimeVik.Joyce.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.BrimeVik.Joyce.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The file holds the map's items as written by AudioCacheSaver.writeCacheMap.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap readCacheMap(Context context, String fileName) throws IOException, ClassNotFoundException {
        // Opening throws FileNotFoundException when the file does not exist, before there is any
        // stream to close.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // The new map has no delete listener and no status listener.
            AudioCacheMap map = new AudioCacheMap(null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } finally {
            in.close();
        }
    }
}
