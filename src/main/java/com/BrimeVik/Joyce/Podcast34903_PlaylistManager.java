/*
 * Runs playlist work on an IntentService worker thread: it loads an M3U file, expands the
 * currently loaded playlist from string-array resources, or saves the loaded playlist, with the
 * action string under getActionPrefix() choosing which. Each step records a PlaylistStatus in the
 * volatile field and in SharedPreferences, so other components can poll it through readStatus and
 * the is... helpers without binding to the service. Results go out as local broadcasts that carry
 * file name, playlist id and status extras. The last loaded or expanded playlist is kept in a
 * static field that getLoadedPlaylist returns, and a CANCEL intent is caught early in
 * onStartCommand to flag the running loader or expander.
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

public class Podcast34903_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by static callers; set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLoadedPlaylist, and used as the source for EXPAND and SAVE.
	 */
	private	static				Playlist				loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile			PlaylistStatus			status				= PlaylistStatus.UNKNOWN;
	private volatile			Playlist.PlaylistLoader	playlistLoader;
	private volatile			Playlist.PlaylistExpander		playlistExpander;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean								cancelled;
	
	///////////////////////////////////////////////////////////////////////
	public Podcast34903_PlaylistManager() 
	{
		super("Podcast34903_PlaylistManager");
	}
	///////////////////////////////////////////////////////////////////////
	static Intent createLoadIntent(	Context context, 
														String m3uFileName)
	{
		// The max age is forced to 0, which loadPlaylist treats as accepting a file of any age;
		// the one-day default in onHandleIntent applies only when the extra is absent.
		Intent intent = new Intent(	getActionPrefix() + "action.LOAD", 
												null, 
												context, 
												Podcast34903_PlaylistManager.class);
		intent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME", m3uFileName);
		intent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	///////////////////////////////////////////////////////////////////////
	private Playlist loadPlaylist(	String		m3uFileName,
									long			maxAgeMillis)
	{
		Playlist result = null;
	
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) 
		{
			try 
			{
				// The time is taken before load() so that a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, m3uFileName);
				
				// A cancelled read without an exception leaves the status as set by the caller,
				// usually LOADING, and a failed one sets ERROR_LOADING; both return null.
				if(	playlistLoader.isCancelled() || 
					playlistLoader.hasFailed()) 
				{
					// Nothing was loaded.
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a max age
					// of 5,000 the result is STALE and null, and with a max age of 0 it is FRESH.
					long age = now - playlistLoader.timestampMillis;
					
					if(	maxAgeMillis <= 0 ||
						(	age >= 0 &&
							age <= maxAgeMillis))
					{
						result = playlistLoader.toPlaylist(this);
							
						setStatus(PlaylistStatus.FRESH);
							
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Caught before IOException, so a missing file is reported as NOT_FOUND and not as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			};		
		}
		
		return result;
	}
	///////////////////////////////////////////////////////////////////////
	// Note that this can be run from a context other than PlaylistManager. 
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		// Returns UNKNOWN when nothing has been stored yet, for example before this service has
		// ever run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(	"com.BrimeVik.Joyce.Podcast34903.PlaylistManager", 
										Context.MODE_PRIVATE);

		if(	sharedPrefs != null &&
					sharedPrefs.contains("STATUS")) 
		{
				result = PlaylistStatus.valueOf(sharedPrefs.getString(	"STATUS", 
										PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	///////////////////////////////////////////////////////////////////////
	public static String getActionPrefix() 
	{
		return "com.BrimeVik.Joyce.Podcast34903.PlaylistManager.";
	}
	///////////////////////////////////////////////////////////////////////
	static void setLoadedPlaylist(Playlist playlist) 
	{
		// Lets other code install a playlist that later EXPAND or SAVE intents will act on.
		loadedPlaylist = playlist;
	}
	///////////////////////////////////////////////////////////////////////
	private void savePlaylist(	Playlist		playlist,
													String		m3uFileName) 
	{
		// An empty or missing file name or playlist fails at once and reports ERROR_SAVING with an
		// error broadcast, without touching storage.
		if(	playlist == null ||
			m3uFileName == null ||
			"".equals(m3uFileName)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(m3uFileName);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the playlistLoader field, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
		
			if(	playlistLoader != null) 
			{
				try 
				{
					playlistLoader.save(this, m3uFileName);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME", m3uFileName);	
					// PLAYLIST_SAVED is sent only after save() returns without an IOException and
					// SAVED has been stored.
					broadcastManager.sendBroadcast(broadcastIntent);	
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(m3uFileName);
				};
			}			
		}
	}
	///////////////////////////////////////////////////////////////////////
	private void setStatus(PlaylistStatus newStatus) 
	{
			// The field is written first so that broadcasts built right after this call carry the
			// new status name.
			status = newStatus;

			SharedPreferences sharedPrefs = getSharedPreferences(	"com.BrimeVik.Joyce.Podcast34903.PlaylistManager", 
											Context.MODE_PRIVATE);

			if(	sharedPrefs != null) 
			{
					SharedPreferences.Editor		editor = sharedPrefs.edit();

					if(	editor != null) 
					{
						editor.putString(	"STATUS", newStatus.name());
						// commit() writes synchronously, so a readStatus call from another
						// component sees the new value as soon as this returns.
						editor.commit();
					}
			}
	}
	///////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// The broadcast manager is only set here, so the broadcast helpers depend on onCreate
		// having run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	///////////////////////////////////////////////////////////////////////
	@Override 
	public void onDestroy() 
	{
		// A loader that is running or pending is marked CANCELLED unless a save is in progress, so
		// a service stopped mid-save does not abandon the file write.
		if(	status != PlaylistStatus.SAVING &&	
			playlistLoader != null && 
			(	playlistLoader.isRunning() ||
				playlistLoader.isPending())) 
		{
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
			
		if(	playlistExpander != null && 
			(	playlistExpander.isRunning() ||
			playlistExpander.isPending())) 
		{
			playlistExpander.cancel();
		}
			
		super.onDestroy();
	}
	///////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the file name is checked, so polling callers see work
				// under way even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				String m3uFileName = intent.getStringExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME");
				// DAY_IN_MILLIS is used only when the intent lacks the extra; intents from
				// createLoadIntent always carry 0.
				long maxAgeMillis = intent.getLongExtra("com.BrimeVik.Joyce.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (m3uFileName == null || "".equals(m3uFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(m3uFileName);
				} else {
					Playlist playlist = loadPlaylist(m3uFileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just as
					// CANCEL arrived is still reported as CANCELLED_LOADING.
					if(	cancelled ||
						(	playlistLoader != null && 
								playlistLoader.isCancelled()) ||
						(	playlistExpander != null && 
							playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(m3uFileName);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, m3uFileName);
					} else {
						broadcastPlaylistNotLoaded(m3uFileName);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent change to the static field cannot swap
				// the source midway.
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String sourcePlaylistId = null;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.BrimeVik.Joyce.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.BrimeVik.Joyce.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.BrimeVik.Joyce.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedM3UFileName = intent.getStringExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, in which case savePlaylist reports
					// ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(expandedM3UFileName) && intent.getBooleanExtra("com.BrimeVik.Joyce.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					// This early return sends the error broadcast itself and skips the status
					// checks below.
					if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylistId);
							expandedPlaylist = null;
							return;
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(	sourcePlaylist.id,
									sourcePlaylist.name);
								
								if (playlistExpander != null) {
									// The four parallel arrays come from resource ids passed as
									// extras and are handed in that order to expand().
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);					
									
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.author = sourcePlaylist.author;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.description = sourcePlaylist.description;
									expander.category = sourcePlaylist.category;
		
									// The copied author, image, description and category fields
									// carry the source metadata over to the expanded playlist.
									expandedPlaylist = expander.expand(files, titles,descriptions,trackTypes).build();
								}
							}
						}
					}
					
					// A cancel that reached the expander is given priority over any partial result
					// it built.
					if(	playlistExpander != null &&
							playlistExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if	(expandedPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the source playlist, not the expanded one; the
						// expanded one replaces loadedPlaylist inside broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveExpandedPlaylist) {
							// Saving runs after the expanded broadcast, so receivers hear EXPANDED
							// before SAVED or ERROR.
							savePlaylist(expandedPlaylist, expandedM3UFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in loadedPlaylist at this point; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// do nothing
			}
		}
	}
	///////////////////////////////////////////////////////////////////////
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is handled here because onStartCommand runs at once on the main thread,
			// whereas onHandleIntent would queue it behind the running job.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf triggers onDestroy, which repeats the cancellation for any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	///////////////////////////////////////////////////////////////////////
	private void broadcastPlaylistLoaded(	Playlist playlist,
										String m3uFileName)
	{
		if(	playlist != null) 
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before sending so receivers that call getLoadedPlaylist get this playlist.
			loadedPlaylist = playlist;
			
			broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME", m3uFileName);	
			broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	///////////////////////////////////////////////////////////////////////
	private void broadcastPlaylistExpanded(	Playlist playlist) 
	{
		if(	playlist != null) 
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			loadedPlaylist = playlist;
			
			broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	///////////////////////////////////////////////////////////////////////
	private void broadcastPlaylistNotLoaded(String m3uFileName) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why loading failed, such as NOT_FOUND, STALE or
		// ERROR_LOADING.
		broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME", m3uFileName);		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	///////////////////////////////////////////////////////////////////////
    private void broadcastError(String m3uFileName) {
      broadcastError(m3uFileName, null);
    }
    ///////////////////////////////////////////////////////////////////////
    private void broadcastError(final String m3uFileName, final String playlistId) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.STATUS", status.name());
            // Extras are added only when known, so receivers must allow for a missing file name or
            // playlist id.
            if (m3uFileName != null) {
              broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.FILENAME", m3uFileName);   
            }
            if (playlistId != null) {
              broadcastIntent.putExtra("com.BrimeVik.Joyce.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            broadcastManager.sendBroadcast(broadcastIntent);
    }
	///////////////////////////////////////////////////////////////////////		
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	///////////////////////////////////////////////////////////////////////		
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status rather than the field, so it can be called from any component.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	///////////////////////////////////////////////////////////////////////		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	///////////////////////////////////////////////////////////////////////		
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	///////////////////////////////////////////////////////////////////////
}
