/*
 * Background writer for AudioCacheService's registered maps. It copies the map's items into a
 * HashMap, serializes that copy to the named private file, replacing older contents, and
 * broadcasts the result. It goes into the foreground before each intent is queued, using the
 * notification id and channel it shares with AudioCacheUpdater.
 */
package com.BrimeVik.Joyce;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's private files and broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so the service stays in the
        // foreground for the whole write.
        startForeground(R.id.audio_cache_file_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // An unregistered file name yields ERROR and leaves the file untouched.
        if (map != null) {
            try {
                writeCacheMap(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.BrimeVik.Joyce.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.Joyce.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void writeCacheMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces an existing file rather than appending to it.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // The copy is what gets serialized, so only the records are stored and not the
            // listeners; AudioCacheLoader reads it back as a Map.
            out.writeObject(new HashMap<>(map.items));
        } finally {
            out.close();
        }
    }

    /**
     * The quiet notification the saver and the updater show while they run, on the channel
     * AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download_done).setShowWhen(false).build();
    }
}
