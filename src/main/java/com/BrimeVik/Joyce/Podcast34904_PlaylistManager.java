/*
 * Runs playlist load, expand, save and cancel requests in the background as an IntentService, and
 * reports each outcome as a local broadcast. onHandleIntent takes queued requests one at a time on
 * the worker thread. onStartCommand sees a cancel intent first on the main thread and marks the
 * active loader or expander through shared volatile fields. The static currentPlaylist passes
 * results between requests: a load sets it, an expand reads and then replaces it, and a save
 * writes it out. The status field is changed only through setStatus, which also persists it so
 * that the static helpers can read it from SharedPreferences without a service instance.
 */
package com.BrimeVik.Joyce;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast34904_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX
        = "com.BrimeVik.Joyce.Podcast34904.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions and broadcasts, and getActionPrefix exposes
     * only the action prefix.
     */
    private static final String EXTRA_PREFIX
        = "com.BrimeVik.Joyce.PlaylistManager.";
    private static final String ACTION_LOAD
        = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE
        = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND
        = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL
        = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME
        = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS
        = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS
        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
        = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is kept in its own private preferences file under the key STATUS, as the name of
     * a PlaylistStatus constant.
     */
    private static final String SHARED_PREFS_NAME = "com.BrimeVik.Joyce.Podcast34904.PlaylistManager";
    private static final String PREF_STATUS = "STATUS"; 
    /**
     * This is static, so it outlives the service instance that set it and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, cancelled and status fields are written on the main thread in
     * onStartCommand and read on the worker thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * The in-memory status starts as UNKNOWN for each instance, while readStatus returns whatever
     * setStatus last persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Podcast34904_PlaylistManager()
    {
        super("Podcast34904_PlaylistManager");
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    static boolean isExpanding(final ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * All three checks read the persisted status, not the instance field, so they reflect the last
     * setStatus call even when no service is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * valueOf accepts only a constant name. setStatus stores name(), so stored values round-trip,
     * and a missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Stores a maximum age of 0, which makes loadPlaylist accept the file however old it is.
     * Intents without this extra fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context ctx,
                                   final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                                   Podcast34904_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file or
     * finds a stale file. The status records which of these happened, except on cancel, where it
     * stays LOADING for onHandleIntent to report.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age is measured from when loading started
                // and not from when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // loading was cancelled or failed
                    result = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example: with a one-day maximum of 86,400,000 ms and a file stamped two days
                    // earlier, the age is 172,800,000 ms, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age, which is also
                    // rejected when a maximum is set.
                    long age = now - loader.timestampMillis;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 ||
                        (age >= 0 && age <= maxAgeMillisecs))
                    {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the playlist is returned, so this
                        // happens before currentPlaylist is set and the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * A null or empty filename or a null playlist is rejected with ERROR_SAVING. A null filename
     * is then left out of the error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so a later cancel or onDestroy sees this save
            // loader instead of an earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Each request starts by setting its in-progress status, so the static helpers report LOADING,
     * EXPANDING or SAVING while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename is reported as a load error without touching the
                // loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename,
                                                     maxAgeMilliseconds);
                    // Any of the three signals counts as a cancel: the cancel flag, the loader's
                    // state, or an expander left from an earlier expand in this instance.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Only a successful load replaces currentPlaylist. Failed, stale and
                        // cancelled loads leave the previous playlist in place.
                        currentPlaylist = playlist;
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        // The broadcast carries the status set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                boolean saveAfterExpanding = false;
                int filesResourceId = 0;
                int trackTypesResourceId = 0;
                int titlesResourceId = 0;
                int descriptionsResourceId = 0;
                String[] files = null;
                String[] trackTypes = null;
                String[] titles = null;
                String[] descriptions = null;
                Playlist unexpandedPlaylist = null;
                Playlist expandedPlaylist = null;
                // Expansion works on whatever the last load, expand or setCurrentPlaylist left
                // here. With nothing loaded, it falls through to ERROR_EXPANDING with no ids.
                unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null)
                {
                    String unexpandedPlaylistId
                        = unexpandedPlaylist.id;
                    // Each of the four ids defaults to 0 when its extra is missing.
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // names no array, so callers must supply all four.
                    filesResourceId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty-string filename disables saving here. A null filename with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) &&
                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before this point stops the request before any
                    // resources are read.
                    if (cancelled)
                    {
                        // Do not expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                            if (expander != null)
                            {
                                files = resources.getStringArray(
                                    filesResourceId);
                                titles = resources.getStringArray(
                                    titlesResourceId);
                                descriptions = resources.getStringArray(
                                    descriptionsResourceId);
                                trackTypes = resources.getStringArray(
                                    trackTypesResourceId);
                                // The unexpanded playlist's repeat mode, index, shuffle flag and
                                // position are copied onto the expander before expand and build
                                // run.
                                expander.repeatMode = unexpandedPlaylist.repeatMode;
                                expander.currentIndex = unexpandedPlaylist.currentIndex;
                                expander.shuffle = unexpandedPlaylist.shuffle;
                                expander.currentPosition = unexpandedPlaylist.currentPosition;
                                expandedPlaylist
                                    = expander.expand(files, titles, descriptions,
                                                         trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand or build is reported
                    // as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        // Do not expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Finished expanding
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded playlist, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        Playlist playlist = expandedPlaylist;
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so a receiver calling getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService delivers intents here on the main thread before queueing them, so a cancel
     * takes effect even while the worker is busy with another request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Both the flag and the active workers are marked, because onHandleIntent checks
                // the flag, the loader and the expander at different points.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager must exist before any request is handled, since every outcome is
        // sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled on destroy, so a write in progress is left to
        // finish. A pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The error broadcast always carries the current status name. The filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                     playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field is updated first for broadcasts in this instance. commit then writes the name
        // synchronously, so readStatus sees the new value once setStatus returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
}
