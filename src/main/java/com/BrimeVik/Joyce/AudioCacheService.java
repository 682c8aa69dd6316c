package com.BrimeVik.Joyce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service driven by intent actions in onStartCommand and as a bound
 * CacheControl whose public methods act on cacheMap; those methods fall back to a neutral value
 * (-1, NONE, false, an empty path or an empty item) or do nothing when cacheMap is null, as it is
 * after onDestroy.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * Number of downloads started by startDownload that have not yet ended; startDownload is the
     * only place that raises it, and each terminal result counted as active lowers it, clamping at
     * zero so it never goes negative.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchFile or setCurrentFile
     * picks a file. It goes out with every download and cancel request, and the downloader
     * receiver compares the name carried back with it to decide whether a result belongs to the
     * current file.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose plain load is running; loadCache refuses to start a second load of
     * the same name while it is set, and the loader receiver clears it to empty when that load is
     * loaded, cancelled or fails. Merge loads started by mergeCache never set it.
     */
    private String loadingFileName;
    /**
     * Set in onCreate; every broadcast helper and receiver in this class sends through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so the foreground notification and
     * later progress updates share one builder and its title.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys with a download in flight, as seen by isDownloading; it holds no duplicates and is set
     * back to null whenever its last key is removed, so null means nothing is pending. Keys are
     * added by startDownload and by DOWNLOADING broadcasts and removed by each terminal result.
     */
    private Set<String> pendingDownloads;
    /**
     * Shared by all instances of the service and kept after onDestroy; it is created on the first
     * put. A ConcurrentHashMap holds no null keys or values, so putCacheMap removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * A change is unsaved while lastChangeMillis is greater than lastSaveMillis. Status changes
     * and loads advance the first; only a SAVED result advances the second, to saveStartMillis,
     * so changes made while a save runs stay unsaved.
     */
    private long lastChangeMillis = 0;
    private long lastSaveMillis = 0;
    /**
     * Time at which startSaving launched the running save; the saver receiver copies it into
     * lastSaveMillis when that save reports SAVED.
     */
    private long saveStartMillis = 0;
    /**
     * The four receivers are registered in onCreate and unregistered and set to null in onDestroy;
     * onCreate only registers those that are still null, so none is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Name of the file a running save is writing; startSaving will not start another save for the
     * same name while it is set, and only saver results carrying this name are acted on. It is
     * cleared when such a result arrives and reset in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * When set, receives each status change after the local STATUS_CHANGE broadcast has gone out.
     */
    private CacheControl.CacheStatusListener externalStatusListener = null;
    /**
     * File to load once the running save ends; each saver result that matches savingFileName
     * starts loadCache for it and then empties it. loadCache and a plain LOADED result for the
     * same name also empty it.
     */
    private String pendingFileName = "";
    /**
     * Given to every map this service creates and reattached to each map taken from the registry,
     * so a delete finished inside any of them becomes a DELETED broadcast or, on failure, an ERROR
     * broadcast carrying the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the delete listener only; onCreate attaches broadcastListener and replaces the
     * map if it is the shared EMPTY instance, and onDestroy sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached as statusListener to each map that becomes current. Every state change in that map
     * moves lastChangeMillis forward, which is what makes saveIfChanged write the map later, and
     * goes out as STATUS_CHANGE with the state's enum name under STATUS and the key under FILE.
     */
    private CacheControl.CacheStatusListener broadcastListener = new CacheControl.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.BrimeVik.Joyce.extra.STATUS", state.name());
            intent.putExtra("com.BrimeVik.Joyce.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles results from AudioCacheLoader. A LOADED result either merges a loaded file into the
     * current cache when MERGE_AND_DELETE is set or, for a plain load, adopts the current file's
     * loaded map. CANCELLED acts only on loadingFileName; for merge loads FILE_NOT_FOUND only
     * flags the name and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheMap tempMap;
            String action = intent.getAction();
            if ("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop the loaded file
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            // The loaded map is taken from the registry by name; a merge of the
                            // current file's own name, or of a name with no registered map, does
                            // nothing and sends no LOADED broadcast.
                            tempMap = AudioCacheService.getCacheMap(fileName);
                            if (tempMap != null) {
                                tempMap.deleteListener = AudioCacheService.this.deleteListener;
                                tempMap.statusListener = AudioCacheService.this.broadcastListener;
                                // The in-memory entries of the current map are merged into the
                                // loaded map, which then replaces cacheMap and is registered under
                                // currentFileName. For example, with current file a and merged
                                // file b, the map registered under b ends up under a as well, and
                                // the steps below delete b's file and drop b from the registry.
                                if (tempMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    tempMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = tempMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted on a FileDeleteTask and the
                                // outcome of that delete is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // Flagging the name makes later mergeCache calls skip it, and
                                // removing it from the registry leaves the merged map reachable
                                // only under the current name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                // Stamping the change makes the next saveIfChanged write the
                                // merged cache under the current name.
                                AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is flagged so mergeCache does not ask for it again;
                // for the awaited plain load the failure goes out as a generic ERROR with an empty
                // FILE extra.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without flagging the name, so mergeCache may
                // try that file again.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. SAVED, CANCELLED and ERROR are each acted on only when
     * their name matches savingFileName, so results of an earlier save to another name are
     * ignored; each ends the save and then starts any load queued in pendingFileName, whatever the
     * outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Example: a save starts at t=1000 and a status change lands at t=1500; when
                    // SAVED arrives lastSaveMillis becomes 1000, still below lastChangeMillis
                    // 1500, so the next saveIfChanged saves again.
                    AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saveStartMillis;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.BrimeVik.Joyce.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFileName = "";
                    // loadCache returns without clearing pendingFileName when that name is already
                    // loading, so it is emptied here as well and the queued load is attempted only
                    // once.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled save leaves lastSaveMillis unchanged, so the changes still count
                    // as unsaved for the next saveIfChanged.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // As with a cancel, the save time is not advanced; the failure is reported as
                    // a generic ERROR broadcast with an empty FILE extra.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts when a finished
     * download belongs to a cache file other than the current one. A SAVED result is reported as
     * DOWNLOADED, and every result for a key that is still pending also releases its share of the
     * active-download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrimeVik.Joyce.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.BrimeVik.Joyce.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
                    // The autoplay flag and PendingIntent are read from the updater's result; a
                    // PendingIntent that has been cancelled is skipped silently.
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The count is lowered only while the key is still pending, and the key is
                    // removed first, so a second result for the same key cannot lower the count
                    // again.
                    if (AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // When the last active download ends, pending changes are saved and
                        // stopForeground(true) leaves the foreground and removes the progress
                        // notification.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.BrimeVik.Joyce.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.BrimeVik.Joyce.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is acted on when the AUDIO_CACHE_FILENAME it
     * carries, which startDownload and cancelDownload set to the current name in their requests,
     * equals currentFileName, or when the current map tracks the key anyway; the separate if
     * blocks never overlap because each tests a different action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.AUDIO_CACHE_FILENAME");
            // A missing file name counts as not current.
            boolean isCurrent = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            if ("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
                // Marking DOWNLOADING goes through the status listener, and the key is added to
                // the pending set even if startDownload already put it there, since the set keeps
                // a single copy.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    String toPath = intent.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.BrimeVik.Joyce.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(key)) {
                        String toPath = intent.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH");
                        // A finished file is pinned and marked DOWNLOADED in the current map
                        // before any autoplay intent is sent.
                        AudioCacheService.this.cacheMap.setPinned(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isDownloading reads
                        // the pending set and would return false afterwards. A result for the
                        // current file lowers the count even if its key was not pending.
                        boolean active = isCurrent || AudioCacheService.this.isDownloading(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        if (active) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        // Both branches can run: for example, a download started while file a was
                        // current finishes after a switch to b; if b's map also tracks the key it
                        // is updated above, and a is handed to the updater here. The hand-off
                        // needs a non-empty file name, key and path.
                        String toPath = intent.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The intent copies all downloader extras and then overrides the file
                            // name, key and path; ContextCompat.startForegroundService starts it
                            // as a foreground service on Android O and later and as a plain
                            // service before that.
                            Intent updaterIntent = new Intent("com.BrimeVik.Joyce.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.BrimeVik.Joyce.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.BrimeVik.Joyce.extra.KEY", key);
                            updaterIntent.putExtra("com.BrimeVik.Joyce.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    long progress = intent.getLongExtra("com.BrimeVik.Joyce.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.BrimeVik.Joyce.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH");
                    String shownName = "";
                    if (toPath != null) {
                        // Only the last path segment is shown: for /files/audio/ep1.mp3 the text
                        // is ep1.mp3. A backslash is searched only when there is no slash, and a
                        // path with neither is shown whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        shownName = toPath;
                        if (index >= 0) {
                            shownName = shownName.substring(index + 1);
                        }
                    }
                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                    builder.setContentText(shownName);
                    builder.setProgress((int) max, (int) progress, false);
                    // Notifying with the same id that startForeground used updates the foreground
                    // notification in place instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, builder.build());
                }
            }
            if ("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    // A cancel is recorded in the map even for a key that was not pending, but
                    // only a current-file or pending download gives back its count.
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE");
                    // Without a message the generic ERROR broadcast is sent instead, with an empty
                    // FILE and no key.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        // A supplied message is sent under ERROR_MESSAGE with the key under
                        // FROM_URI, where the episode screens read them.
                        broadcastIntent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Saves directly through a running service, otherwise asks the service to save
    static void saveCache(Context context, AudioCacheService service) {
        if (context == null) {
            return;
        }
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        // A null context does nothing and a running service saves directly. Otherwise SAVE_CACHE
        // goes out with ONLY_IF_CHANGED and no file name, so onStartCommand saves the current file
        // and only when it has unsaved changes.
        Intent saveIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
        saveIntent.putExtra("com.BrimeVik.Joyce.extra.ONLY_IF_CHANGED", true);
        context.startService(saveIntent);
    }

    /**
     * Stores the map for a file name or, for a null map, removes it; a null or empty name is
     * ignored, and the registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null) {
            if (filename.length() <= 0) {
                return;
            }
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps == null) {
                return;
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when a status change or load has happened
     * after the last completed save; it runs when the last download ends, from saveCache and from
     * onDestroy.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Records in the private AudioCacheService preferences that a file could not be found or has
     * been merged away, under notfound_ followed by its name; mergeCache reads the same key. apply
     * writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Nothing happens for an empty name, a null map or a name already being saved. The saver
     * intent carries only the file name, so the map is put in the registry under that name first,
     * then savingFileName and the start time are recorded before the service starts. Starting a
     * save for a different name replaces savingFileName, and results of the earlier save are then
     * ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (!filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.BrimeVik.Joyce.extra.FILENAME", filename);
            this.savingFileName = filename;
            this.saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current. With no map registered for it, an empty map is created, registered
     * and loaded through loadCache, and the old map's entries are left behind; with one
     * registered, the listeners move to it and, when mergeCurrent is set, the old map's entries
     * are merged in. currentFileName is updated last in both cases.
     */
    private void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap nextMap = getCacheMap(filename);
        if (nextMap == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.broadcastListener;
            putCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            nextMap.deleteListener = this.deleteListener;
            nextMap.statusListener = this.broadcastListener;
            if (mergeCurrent && this.cacheMap != null && nextMap != this.cacheMap) {
                nextMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = nextMap;
        }
        this.currentFileName = filename;
    }

    private boolean isChangedSinceSave() {
        return this.lastChangeMillis > this.lastSaveMillis;
    }

    /**
     * Created once and kept; the channel id audio_cache matches the channel that onCreate creates
     * on Android O and later. Callers set content text and progress on the shared builder before
     * building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName; switchFile
     * calls it with the old name before changing files.
     */
    private void saveFile(String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves a single copy.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * -1 when no map is loaded; otherwise the map's stored progress for the key.
     */
    @Override
    public final int getProgress(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getProgress(key);
        }
        return -1;
    }

    /**
     * Sends ERROR with an empty FILE and no message or key; used when a load, a save or a download
     * fails without its own message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.Joyce.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Like setProgress and setState around it, this only forwards to the current map and does
     * nothing once onDestroy has cleared it.
     */
    public final void updateProgress(String key, int progress, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.updateProgress(key, progress, state);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }
    }

    /**
     * Reports a finished file with its key under FROM_URI and its path under TO_PATH; sent for
     * direct downloader results and for updater results alike.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
        intent.putExtra("com.BrimeVik.Joyce.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads without overwriting an existing cached copy and without an autoplay PendingIntent.
     */
    public final boolean downloadFile(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Returns true without counting again when the key is already pending. The count is raised and
     * the foreground started only once a download is really queued, since only its end lowers them.
     */
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns true before any check of the map or storage.
        if (isDownloading(key)) {
            return true;
        }
        if (this.cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        // A cached copy whose file still exists is marked READY and reported as ALREADY_IN_CACHE
        // with no count or foreground change; if the file is gone the method falls through and
        // downloads it again.
        if (!overwrite && this.cacheMap.isDownloaded(key)) {
            final String path = this.cacheMap.getFilePath(key);
            File file = new File(path);
            if (file.exists()) {
                this.cacheMap.setState(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
                intent.putExtra("com.BrimeVik.Joyce.extra.TO_PATH", path);
                this.localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Returning here leaves the count, state and foreground untouched.
        if (!StorageUtils.isExternalStorageAvailable()) {
            return false;
        }
        // The count is raised and the foreground started before the request goes out, with empty
        // content text until a PROGRESS broadcast names the file.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
        this.cacheMap.setState(key, CacheItem.CacheState.QUEUED);
        // Creates the cache directory if needed, then builds a fresh path for the key and stores
        // it in the map, so TO_PATH below reads back that new path.
        new File(this.cacheMap.getDirectory()).mkdirs();
        String newPath = this.cacheMap.createPath(key);
        this.cacheMap.setPath(key, newPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
        intent.putExtra("com.BrimeVik.Joyce.extra.TO_PATH", this.cacheMap.getFilePath(key));
        intent.putExtra("com.BrimeVik.Joyce.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", autoplay);
        // Tags the request with the file that is current now, so a result arriving after
        // switchFile is seen as belonging to another file and passed to the updater.
        intent.putExtra("com.BrimeVik.Joyce.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.BrimeVik.Joyce.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite; the overwrite argument only decides
        // whether an existing cached copy is reused above.
        intent.putExtra("com.BrimeVik.Joyce.extra.OVERWRITE", false);
        // Responses typed text/html are listed to the downloader as unacceptable.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.BrimeVik.Joyce.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key becomes pending only after the service is started; the DOWNLOADING broadcast
        // adds it again without making a duplicate.
        addPendingDownload(key);
        return true;
    }

    @Override
    public final CacheItem.CacheState getState(String key) {
        return this.cacheMap != null ? this.cacheMap.getState(key) : CacheItem.CacheState.NONE;
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
        intent.putExtra("com.BrimeVik.Joyce.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setPinned(key, pinned);
        }
    }

    /**
     * Starts AudioCacheLoader for a plain load of filename; an empty name or one already loading
     * is ignored. The result arrives at the loader receiver, which applies it only if filename is
     * still current by then.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.BrimeVik.Joyce.extra.FILENAME", filename);
        this.loadingFileName = filename;
        startService(intent);
        if (filename.equals(this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    /**
     * Puts the key under both FILE and FROM_URI, so listeners reading either extra can tell which
     * item failed.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.BrimeVik.Joyce.extra.FILE", key);
        intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read filename with MERGE_AND_DELETE set; the loader receiver then merges
     * it into the current map and deletes the file. Names flagged in preferences as not found or
     * already merged, and the current name, are skipped. filename must not be null, and
     * loadingFileName is left alone, so a merge never blocks a plain load.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.BrimeVik.Joyce.extra.FILENAME", filename);
                intent.putExtra("com.BrimeVik.Joyce.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Does nothing for an empty name or the current name. With no current name yet, the new file's
     * map absorbs the in-memory entries; otherwise the current map is registered and saved under
     * its old name and the new file becomes current without merging. filename must not be null.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(this.currentFileName, this.cacheMap);
                saveFile(this.currentFileName);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Tests only the pending set, so a key counts as downloading from startDownload or a
     * DOWNLOADING broadcast until a terminal result removes it.
     */
    final boolean isDownloading(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Only a key the map shows as QUEUED or DOWNLOADING is cancelled; the request goes to
     * FileDownloader, and the outcome returns as its CANCELLED broadcast, which releases the
     * count.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(key);
            if (state != CacheItem.CacheState.QUEUED) {
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    return;
                }
            }
            Intent intent = new Intent("com.BrimeVik.Joyce.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key);
            intent.putExtra("com.BrimeVik.Joyce.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.BrimeVik.Joyce.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, external storage is unavailable or the
     * key has no downloaded file. An existing file is deleted on a FileDeleteTask and true returns
     * at once, with the result reported later; a file already gone is unpinned and set READY now.
     * An empty path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0 || !StorageUtils.isExternalStorageAvailable() || !this.cacheMap.isDownloaded(key)) {
            return false;
        }
        final String path = this.cacheMap.getFilePath(key);
        // The map the delete started in: onDestroy clears cacheMap before a late result.
        final AudioCacheMap map = this.cacheMap;
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        // On success the map the delete started in is unpinned and set READY
                        // before DELETED is broadcast; on failure only an error message goes out
                        // and the map is left unchanged.
                        if (success) {
                            map.setPinned(key, false);
                            map.setState(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
                return true;
            }
            this.cacheMap.setPinned(key, false);
            this.cacheMap.setState(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * An empty item stands in when no map is loaded.
     */
    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    /**
     * Announces that a cache file has been loaded or merged into the current cache.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.Joyce.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled load or save of the named file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVik.Joyce.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVik.Joyce.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the broadcast manager and, on Android O and later, the low-importance
        // audio_cache channel used by the download notification, then readies cacheMap and
        // registers the four receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // A quiet channel kept off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY instance is replaced by a fresh map with this service's
        // delete listener; broadcastListener is then attached to whichever map is in use.
        if (this.cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        } else if (this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.broadcastListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Registering the saver and loader receivers also resets savingFileName and
                // loadingFileName, so no save or load is treated as running.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.BrimeVik.Joyce.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.BrimeVik.Joyce.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.BrimeVik.Joyce.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers first, so results that arrive later are not handled, then
        // saves unsaved changes while cacheMap is still set, because startSaving needs the map.
        // The map's listeners are detached before the field is cleared; any entry for it in the
        // static registry remains.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY. START only starts the service, SAVE_CACHE and
        // LOAD_CACHE act on a file, SET_ITEM is accepted and ignored, and DOWNLOAD and DELETE take
        // the key from FROM_URI.
        String action = intent.getAction();
        if (action.equals("com.BrimeVik.Joyce.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.BrimeVik.Joyce.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
            // A missing name falls back to the current file; with no current file either, the null
            // or empty name reaches startSaving, which ignores it.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and nothing unsaved, no save starts and the method falls
            // through to the same return value.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
                return Service.START_NOT_STICKY;
            }
        } else if (action.equals("com.BrimeVik.Joyce.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // A name that is still null or empty here is ignored by loadCache.
            loadCache(filename);
        } else if (!action.equals("com.BrimeVik.Joyce.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT");
                // The autoplay flag and PendingIntent go out with the download request, and a
                // cached copy is reused unless OVERWRITE is set.
                startDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.BrimeVik.Joyce.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
                deleteCachedFile(key);
            }
        }
        return Service.START_NOT_STICKY;
    }
}
