/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves it. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * getStatus and is... helpers can read it from any ContextWrapper. Each outcome goes out as a
 * local broadcast carrying the status name, filename or playlist id. The result is kept in a
 * static field that expanding and saving both start from, so a load or setCurrentPlaylist must
 * come first. Cancel intents are caught in onStartCommand on the main thread.
 */
package com.BrimeVik.Joyce;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Provides a background, non-UI thread, Service for loading, expanding, and saving a playlist
public class Podcast34905_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name is built from this prefix, so senders and receivers must match
   * the full concatenated strings.
   */
  public static String getActionPrefix()
  {
    return "com.example.podcastapp.Podcast34905.PlaylistManager.";
  }

  private static final String ACTION_LOAD_PLAYLIST = Podcast34905_PlaylistManager.getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = Podcast34905_PlaylistManager.getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = Podcast34905_PlaylistManager.getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL_PLAYLIST = Podcast34905_PlaylistManager.getActionPrefix() + "action.CANCEL";

  /**
   * Extra keys are spelled out in full rather than built from getActionPrefix, so their prefix
   * differs from that of the actions.
   */
  private static final String EXTRA_FILENAME = "com.example.podcastapp.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.example.podcastapp.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.podcastapp.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.podcastapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.podcastapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.example.podcastapp.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.podcastapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.podcastapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
   */
  private static final String EXTRA_STATUS = "com.example.podcastapp.PlaylistManager.extra.STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED = Podcast34905_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = Podcast34905_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = Podcast34905_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = Podcast34905_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = Podcast34905_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

  /**
   * Name of the private preferences file; the status itself is stored in it under the key
   * "STATUS".
   */
  private static final String STATUS_PREFERENCES = "com.example.podcastapp.Podcast34905.PlaylistManager";

  /**
   * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * nothing shown resets it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled = false;

  /**
   * Mirrors the last value passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Used for both loading and saving, since savePlaylist replaces it with a saving loader;
   * onDestroy uses status to tell which job it is doing.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

  /**
   * Static, so it outlives this service instance; it is written on the worker thread here and by
   * callers through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  public Podcast34905_PlaylistManager()
  {
    super("Podcast34905_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is accepted;
   * an intent that lacks this extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(Podcast34905_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Podcast34905_PlaylistManager.class);

    intent.putExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Podcast34905_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale or throws. For stale, failed and
   * exception cases the status says why. For cancelled loads it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs)
  {
    Playlist result = null;

    this.loader = new Playlist.PlaylistLoader();

    if (this.loader != null)
    {
      try
      {
        // The time is read before load, so the time spent loading does not count toward the
        // playlist's age.
        long current_system_time = System.currentTimeMillis();

        this.loader.load(this, filename);

        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // The age is the time taken before loading minus the timestamp the loader read from the
          // file.
          long age_millisecs = current_system_time - this.loader.timestampMillis;

          // Example: with a limit of 86,400,000 ms and an age of 90,000,000 ms the playlist is
          // STALE; an age of 3,600,000 ms passes. A negative age (a timestamp in the future) is
          // also STALE when a limit is set.
          if ((max_age_millisecs <= 0) || ((age_millisecs >= 0) && (age_millisecs <= max_age_millisecs)))
          {
            result = this.loader.toPlaylist(this);
            this.updateStatus(PlaylistStatus.FRESH);

            // AudioService is told only about fresh loads, and before onHandleIntent stores or
            // broadcasts the playlist.
            AudioService.onPlaylistLoaded(result);
          }
          else
            this.updateStatus(PlaylistStatus.STALE);
        }
        else if (this.loader.hasFailed())
          this.updateStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch(FileNotFoundException file_not_found_exception)
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
        // its own NOT_FOUND status.
        this.updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();

        this.updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Reads the committed status rather than the instance field, so any component can query it, even
   * when no service instance is running; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context_wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context_wrapper.getSharedPreferences(Podcast34905_PlaylistManager.STATUS_PREFERENCES, MODE_PRIVATE);

    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  static Playlist getCurrentPlaylist()
  {
    return Podcast34905_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    Podcast34905_PlaylistManager.currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context_wrapper)
  {
    return (Podcast34905_PlaylistManager.getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * This also covers a load cancelled inside loadPlaylist, whose status stays LOADING until
   * onHandleIntent sets CANCELLED_LOADING.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
  {
    PlaylistStatus status = Podcast34905_PlaylistManager.getStatus(context_wrapper);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
  {
    PlaylistStatus status = Podcast34905_PlaylistManager.getStatus(context_wrapper);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every broadcast sent by this class goes through this manager, which the service lifecycle
    // creates before any intent is handled.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A saving loader is never marked cancelled here; only a loading loader that is pending or
    // running is stopped, by setting its state directly.
    if (this.status != PlaylistStatus.SAVING)
      if (this.loader != null)
        if (this.loader.isPending() || this.loader.isRunning())
          this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;

    if (this.expander != null)
      if (this.expander.isPending() || this.expander.isRunning())
        this.expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist = null;

    if (intent != null)
    {
      final String action = intent.getAction();

      if (Podcast34905_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action))
      {
        // LOADING is committed before anything else, so isLoadingOrExpanding is true for the whole
        // load.
        this.updateStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME);
        // Defaults to a maximum age of one day
        long max_age_millisecs = intent.getLongExtra(Podcast34905_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A null or empty filename skips loading entirely and reports ERROR_LOADING through the
        // error broadcast.
        if ((filename != null) && (!"".equals(filename)))
        {
          playlist = this.loadPlaylist(filename, max_age_millisecs);

          // Cancellation is checked only after loadPlaylist returns, and looks at the service flag
          // as well as the loader's and the expander's own state.
          if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            this.updateStatus(PlaylistStatus.CANCELLED_LOADING);

            this.broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast_intent = new Intent();

                broadcast_intent.setAction(Podcast34905_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist see the new playlist.
                Podcast34905_PlaylistManager.currentPlaylist = playlist;

                broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME, filename);
                broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                this.broadcastManager.sendBroadcast(broadcast_intent);
              }
            }
            else
            {
              Intent broadcast_intent = new Intent();

              broadcast_intent.setAction(Podcast34905_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

              // The status here is whatever loadPlaylist last set, which tells the receiver why no
              // playlist came back.
              broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_STATUS, this.status.name());
              broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME, filename);

              this.broadcastManager.sendBroadcast(broadcast_intent);
            }
          }
        }
        else
        {
          this.updateStatus(PlaylistStatus.ERROR_LOADING);

          this.broadcastError(filename, null);
        }
      }
      else if (Podcast34905_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action))
      {
        this.updateStatus(PlaylistStatus.EXPANDING);

        // The playlist to expand is the one from the last load, expand or setCurrentPlaylist; with
        // none, the error broadcast carries neither a filename nor an id.
        Playlist lowResPlaylist = Podcast34905_PlaylistManager.getCurrentPlaylist();

        if (lowResPlaylist == null)
        {
          this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

          this.broadcastError(null, null);

          return;
        }

        // The id is kept so that the error broadcasts after expansion can still name the source
        // playlist.
        String lowResPlaylistId = lowResPlaylist.id;

        // When a resource id extra is absent, the value is 0.
        int filesResId = intent.getIntExtra(Podcast34905_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(Podcast34905_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(Podcast34905_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(Podcast34905_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        Resources resources = null;
        Playlist highResPlaylist = null;

        // A null filename also passes this test; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra(Podcast34905_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)))
          saveAfterExpanding = true;

        // The cancel flag is checked before any resources are read, so a cancelled service does
        // not start expanding.
        if (this.cancelled)
        {
          this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

          this.broadcastError(null, lowResPlaylist.id);

          return;
        }
        else if (lowResPlaylist != null)
        {
          resources = this.getResources();

          if (resources != null)
          {
            // The expander starts with the source playlist's id and name and gets its other
            // metadata copied over. It then expands the four parallel string arrays and builds the
            // new playlist.
            this.expander = new Playlist.PlaylistExpander(lowResPlaylist.id, lowResPlaylist.name);

            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              this.expander.description = lowResPlaylist.description;
              this.expander.imageUrl = lowResPlaylist.imageUrl;
              this.expander.author = lowResPlaylist.author;
              this.expander.link = lowResPlaylist.link;

              highResPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel that lands during expand wins over a built result: the new playlist is dropped
        // and CANCELLED_EXPANDING is reported.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

          this.broadcastError(null, lowResPlaylistId);
        }
        else
        {
          if (highResPlaylist != null)
          {
            this.updateStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the source playlist, before the static field is switched to the
            // expanded one.
            AudioService.onPlaylistExpanded(lowResPlaylist);

            if (highResPlaylist != null)
            {
              Intent broadcast_intent = new Intent();

              broadcast_intent.setAction(Podcast34905_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

              // From here on, SAVE intents and getCurrentPlaylist work with the expanded playlist.
              Podcast34905_PlaylistManager.currentPlaylist = highResPlaylist;

              broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_PLAYLIST_ID, highResPlaylist.id);

              this.broadcastManager.sendBroadcast(broadcast_intent);
            }

            // The save runs in this same intent, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              this.savePlaylist(highResPlaylist, filename);
            }
          }
          else
          {
            this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

            this.broadcastError(null, lowResPlaylistId);
          }
        }
      }
      else if (Podcast34905_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action))
      {
        this.updateStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME);

        // With no current playlist, or a null or empty filename, savePlaylist reports
        // ERROR_SAVING.
        this.savePlaylist(Podcast34905_PlaylistManager.getCurrentPlaylist(), filename);
      }
      else if (Podcast34905_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent works
    // through the queue one intent at a time. Handling cancel here lets it reach work that is
    // already running instead of waiting behind it.
    if ((intent != null) && (Podcast34905_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;

      if (this.expander != null)
        this.expander.cancel();

      // Stopping the service also calls onDestroy, which cancels any pending or running expander
      // and loader.
      this.stopSelf();
    }

    // The super call still queues the intent, including a cancel intent, which onHandleIntent then
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saved = false;

    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      this.updateStatus(PlaylistStatus.SAVING);

      // This replaces any loading loader, so a later cancel or onDestroy acts on this saving
      // loader.
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader != null)
      {
        try
        {
          this.loader.save(this, filename);
          // SAVED is set only after save returns without throwing; an IOException leaves saved
          // false and leads to ERROR_SAVING.
          this.updateStatus(PlaylistStatus.SAVED);

          Intent broadcast_intent = new Intent();

          broadcast_intent.setAction(Podcast34905_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

          broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME, filename);

          this.broadcastManager.sendBroadcast(broadcast_intent);

          saved = true;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    // This covers a null playlist, a null or empty filename, and a failed write; each sends an
    // error broadcast carrying the filename.
    if (!saved)
    {
      this.updateStatus(PlaylistStatus.ERROR_SAVING);

      this.broadcastError(filename, null);
    }
  }

  /**
   * The field is set first and the preference is then written with commit, which writes
   * synchronously, so getStatus sees the new value once this returns.
   */
  private void updateStatus(PlaylistStatus new_status)
  {
    this.status = new_status;

    SharedPreferences preferences = this.getSharedPreferences(Podcast34905_PlaylistManager.STATUS_PREFERENCES, MODE_PRIVATE);

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null)
      {
        editor.putString("STATUS", new_status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status is always included, but the filename and playlist id only when they are non-null,
   * so receivers must handle those extras being absent.
   */
  private void broadcastError(String filename, String playlist_id)
  {
    Intent broadcast_intent = new Intent();

    broadcast_intent.setAction(Podcast34905_PlaylistManager.BROADCAST_ERROR);
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_STATUS, this.status.name());

    if (filename != null)
      broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_FILENAME, filename);

    if (playlist_id != null)
      broadcast_intent.putExtra(Podcast34905_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);

    this.broadcastManager.sendBroadcast(broadcast_intent);
  }
}
