/*
 * Runs the detail screen for one podcast episode, picked by index from a shared playlist, and
 * drives its playback and downloading through two bound services: an audio player and an audio
 * cache that downloads files and stores their state and listening position. onStart takes the
 * playlist from Podcast34904_PlaylistManager, loads the track, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them again.
 * Each service connection can arrive after loadTrack has run, so both connections re-sync the
 * playlist, seek bar, status text and menu items once they land. The fields playlist, trackIndex,
 * audioService and cacheService hold the state that all handlers share. User actions go to the
 * services as direct calls when bound, or as start intents otherwise, and the services report back
 * through broadcasts that the receivers turn into UI updates.
 */
package com.BrimeVik.Joyce;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BrimeVik.Joyce.AudioService.PlaybackState;
import com.BrimeVik.Joyce.CacheItem.CacheState;

import java.util.Date;

/**
 * Every action here works on the item at trackIndex in playlist, through the URI returned by
 * getCurrentFileUri, so changing either field changes which file play, download, delete and share
 * act on.
 */
public class Podcast34904_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by all instances; it is only read by isParentReachable with the
	 * "material" key.
	 */
	private static FeatureChecker parentChecker = new FeatureChecker();
	/**
	 * -1 means the analytics index has not been looked up yet; onCreate resolves it once per
	 * instance.
	 */
	int analyticsId = -1;
	private int accentColor;

	/**
	 * Null until onStart, onNewIntent or the audio connection supplies one; onServiceConnected may
	 * swap it for the service's own object when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown; loadTrack sets it only when the index yields an item, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * STREAM until onStart reads the preference; the play button and the Play context item both
	 * use it, while the Stream item always forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Static switch that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Set only while a connection is live; onServiceDisconnected and onStop clear it, so every use
	 * checks for null first.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * True from bindService until onStop, so onStart does not issue a second bind while the first
	 * connection is still pending.
	 */
	private boolean audioBindRequested;
	/**
	 * Non-null exactly while registered; onStart registers only when it is null and onStop
	 * unregisters and clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Same pattern as the audio fields: reference, bound flag and requested flag, all cleared
	 * together in onStop.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Created with the activity on the main thread; it is used only to delay the status refresh
	 * after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggled by the blinker runnable to flip the current-time text between visible and invisible.
	 */
	private boolean blinkOn;
	/**
	 * Tint for icons and text in the controls until applyToolbarColor replaces it with a theme or
	 * swatch color.
	 */
	private int iconColor = -536870913;
	
	/**
	 * Single instances, so updatePlayPauseButtons can swap buttonsView's click handler between
	 * them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	
	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why each update
	 * method tests them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Runs when the audio service connects; it settles which playlist object both sides use and
	 * then brings the screen in line with the player.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceReference, so the lookup can yield null. In
			// that case the connection is left unmarked, so audioServiceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;
			audioServiceBound = true;

			// The seek bar is refreshed first, with whatever playlist this screen holds at this
			// moment.
			updateSeekBarFromPlayer();

			if (playlist != null) {
				// Three cases follow: an empty service playlist gets ours; the same playlist makes
				// us adopt the service's object; a different one is replaced only when the service
				// is not preparing, playing or paused, so an episode already running elsewhere
				// keeps playing.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// no playlist in service - set it
					audioService.setPlaylist(playlist);
					// Player type 2 marks this screen's playlists; the same value goes into every
					// PLAY intent and is what AudioServiceReceiver checks before reacting to a
					// state broadcast.
					audioService.playerType = 2;
				}
				else {
					// we have a playlist in service object - might be the same one, might be a different one
					
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// it's the same one - use the service one, because it might have changed
						playlist = servicePlaylist; 
					}
					else if (servicePlaylist.playbackState != PlaybackState.Preparing
							&& servicePlaylist.playbackState != PlaybackState.Playing
							&& servicePlaylist.playbackState != PlaybackState.Paused) {
						// service is not busy - make it play our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// Redraws the menu so onPrepareOptionsMenu recomputes the goto-current-track item
				// against the playlist just settled.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// When the service sits paused on the very item shown here, the time text
					// should stop blinking and stay steady.
					if (playlist.getCurrentIndex() == trackIndex) {
						// playlist current item is the one we're displaying
						if (audioService.playbackState == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null) {
								if (item.isSameItem(audioService.getCurrentItem()))
									stopStatusBlink();
							}
						}
					}
				}
			}
			else {
				// no playlist - try to take over the one in the service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					if (servicePlaylist.size() > 0) {
						// Only playlists started by this kind of screen (player type 2) are
						// candidates for adoption.
						if (audioService.getPlayerType() == 2) {
							// is this playlist intended for someone else?
							String activityClassName = Podcast34904_Episode.this.getClass().getName();
							// Ownership test: the owner class name must equal this class's full
							// name, or this class name must contain the owner name.
							if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
								playlist = servicePlaylist;

								// Shows the service's current item, which sets trackIndex and
								// brings the screen in line with what is playing.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
	
		// Called when the service dies unexpectedly; audioBindRequested stays set, so onStart will
		// not rebind until onStop has cleared it.
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// cacheServiceBound is set even when the lookup yields null, in which case all of the
		// following work is skipped.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			if (cacheService != null) {
				// Switches to the shared cache file and then merges this podcast's own file into
				// it; onStart repeats the same pair when the service is already bound.
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeCache("Podcast34904_cache.dat");
				
				if (playlist != null) {
					// we might have missed download notifications while we were gone
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						
						// A stored position is restored only when the service is not on this exact
						// track, so a live player position is not replaced by an older saved one.
						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
							// only do this if the current track is not actively playing
							restoreProgress(item.uri);
						}
					}

					// Download, cancel and delete visibility depend on cache state, which is only
					// known now that the service is connected.
					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each run flips the current-time text's visibility; startStatusBlink forces it visible first
	 * so a blink always starts from the shown state.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Polls the player once a second while it plays, and stops on its own when playback pauses,
	 * the service goes away, or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null)
				return;
			
			if (audioService != null) {
				if ((audioService.isPlaying() || audioService.isPaused())) {
					// Positions are shown only when the service holds this playlist and is on the
					// track displayed here; otherwise the bar is left alone but polling continues.
					boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
					if (playlistActive) {
						int progress = audioService.getCurrentPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					// A paused player gets one update and no reschedule, so the loop ends until
					// updateSeekBarFromPlayer posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
				
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the "material" feature is enabled for this
		// context.
		return parentChecker.isEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34904_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * Looks the view up again when needed, because onStop clears the cached reference.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Sets up views and listeners; the playlist and track are loaded in onStart, which runs after
	 * this and again on every return to the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast34904_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root view.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		// Play, pause and the button row each open the context menu on long press; the menu
		// content is built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (analyticsId == -1)
			analyticsId = AnalyticsUtils.getActivityIndex(this, "com.BrimeVik.Joyce.Podcast34904");

		// The saved index is kept so onStart reloads the same episode after recreation instead of
		// the intent's TRACK_INDEX.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1)
					loadTrack(trackIndex);
			}
		}
		
		// Without a saved index, the intent's TRACK_INDEX is used with the manager's current
		// playlist.
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast34904_PlaylistManager.getCurrentPlaylist();
					loadTrack(intentTrackIndex);
				}
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showAds(this, adLayout, AdConfig.Placement.CONTENT, false);
		
		// Makes the hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	/**
	 * Reloads the episode, binds both services and registers receivers; onStop undoes each step,
	 * so every start/stop pair binds and registers at most once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast34904_PlaylistManager.getCurrentPlaylist();
		}
		// A saved trackIndex wins over the intent; the intent's TRACK_INDEX is used only while no
		// track has been loaded.
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						loadTrack(intentTrackIndex);
					}
				}
			}
		}
		
		// Re-read on each start so a change made on the preferences screen takes effect when the
		// user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
				
		// The bind intent carries player type 2 so the service knows which kind of screen is
		// attaching.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			
			Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent cacheIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			// Already bound, for example after an early return: the two cache files are switched
			// and merged again, as in the connection callback.
			if (cacheServiceBound) {
				if (cacheService != null) {
					cacheService.switchFile("audio_cache.dat");
					cacheService.mergeCache("Podcast34904_cache.dat");
				}
			}
		}
		
		// Each receiver listens on the local broadcast manager only, and the null checks keep it
		// from being registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BrimeVik.Joyce.broadcast.STATE_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.POSITION_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.TRACK_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheIntentFilter);
			}
		}

		// Brings the seek bar in line at once if the audio service is still connected from
		// earlier; otherwise the connection callback does it later.
		updateSeekBarFromPlayer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * trackIndex is stored under "Track" and read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putInt("Track", trackIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showAds(this, adLayout, AdConfig.Placement.CONTENT, false);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache first, while cacheService is still set, then unbinds, unregisters and drops
	 * view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		AudioCacheService.saveCache(this, cacheService);
		
		// Unbinding is done when a bind was only requested too, since bindService had been called
		// and must be paired.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		// Clearing seekBar ends the progressUpdater loop, and both views are looked up afresh on
		// the next use.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Replaces the stored intent so later reads of TRACK_INDEX see the new one; the playlist
	 * changes only when the manager holds one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
    		Playlist currentPlaylist = Podcast34904_PlaylistManager.getCurrentPlaylist();
        	if (currentPlaylist != null)
        		playlist = currentPlaylist;
			
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				loadTrack(intentTrackIndex);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Keeps references to the goto, download, cancel and delete items so visibility can be changed
	 * later without a menu lookup.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is allowed, the share item is forced onto the toolbar with its icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Skips ids already present, so the context menu never lists the same action twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResource) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResource);
	}
	
	/**
	 * Builds the long-press menu from cache and playback state: remote episodes not yet downloaded
	 * get download, cancel, stream, pause and stop; local or downloaded ones get play, pause and
	 * stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist only the header is shown, which also keeps
		// the later isDownloaded call safe.
		if (cacheService == null || playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);

		// Example: a remote episode in state NONE that is not downloaded gets Download and play,
		// Download and Stream, but not Cancel.
		if (item != null && item.isRemoteFile() && !cacheService.isDownloaded(getCurrentFileUri())) {
			if (downloadEnabled) {
				if (canDownload(getCurrentFileUri())) {
					addMenuItem(menu, MENU_ID_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}
			}

			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			
    		// Streaming is offered only when the file is not already streaming, downloading,
    		// downloaded, playing or paused.
    		boolean canStream = false;
    		if (cacheService != null) {
	    		CacheState state = cacheService.getState(getCurrentFileUri());
				canStream = state != CacheState.STREAMING
						&& state != CacheState.DOWNLOADING
						&& state != CacheState.DOWNLOADED
						&& state != CacheState.PLAYING
						&& state != CacheState.PAUSED;
    		}
    		
    		if (canStream) {
				addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
    		}

	    	// isCurrentTrackPlaying is false whenever audioService is null, so the isPlaying call
	    	// after && is never reached without a service.
	    	if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
	    	}
			
	    	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
	    	}
		}
		else {
        	// With no service, isCurrentTrackPlaying returns false, so the condition is true and
        	// Play is always added here.
        	if (audioService == null) {
	        	if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
					addMenuItem(menu, MENU_ID_AUTOPLAY, R.string.audio_context_menu_play);
        	}
        	else {
	        	if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
					addMenuItem(menu, MENU_ID_AUTOPLAY, R.string.audio_context_menu_play);
	        	if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
	        	}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
	        	}
        	}
		}
		
		// Rewind appears only when the seek bar is past the start.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
		}
		
		// Delete is offered for any downloaded file, local or remote.
		if (cacheService.isDownloaded(getCurrentFileUri())) {
			addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Ids for items added to the context menu; onContextItemSelected dispatches on them.
	 */
	private static final int MENU_ID_DOWNLOAD_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_AUTOPLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;

	/**
	 * True for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example PAUSED
	 * or NONE still allow a download, and no service means false.
	 */
	private boolean canDownload(String audioUri) {
		if (cacheService == null)
			return false;

		CacheState state = cacheService.getState(audioUri);

		if (state == CacheState.QUEUED)
			return false;
		if (state == CacheState.DOWNLOADING)
			return false;
		if (state == CacheState.DOWNLOADED)
			return false;
		if (state == CacheState.PLAYING)
			return false;
		
		return true;
	}

	/**
	 * True only for QUEUED or DOWNLOADING; with no service it is false.
	 */
	private boolean isQueuedOrDownloading(String audioUri) {
		if (cacheService == null)
			return false;

		CacheState state = cacheService.getState(audioUri);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}

	private boolean isPlaylistPlaying() {
		// true if the service holds our playlist, whatever track it is on
		boolean playing = (audioService != null);
		if (playing) {
			if (playlist != null) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
			}
			else
				playing = false;
		}
		return playing;
	}

	/**
	 * Requires the service to hold this playlist and sit on trackIndex; it does not check the
	 * playback state, so callers pair it with isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean playing = (audioService != null);
		if (playing) {
			if (playlist != null) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playing) {
					if (audioService != null) {
						playing = (audioService.currentTrackIndex == trackIndex);
					}
					else
						playing = false;
				}
			}
			else
				playing = false;
		}
		return playing;
	}
	
	/**
	 * Matches only the URI of the episode shown here; null or empty URIs never match, so the empty
	 * fallback of getCurrentFileUri never matches either.
	 */
	private boolean isPlayingFile(String audioUri) {
		return (audioUri != null
				&& audioUri.length() > 0
				&& audioUri.equals(getCurrentFileUri()));
	}
	
	/**
	 * Cases that break fall through to the analytics call and return true; cases that return skip
	 * it.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ID_DOWNLOAD_PLAY: {
				if (playlist == null)
					return true;
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;

				// Each pending intent gets a new request code, so intents for different episodes
				// are kept apart; the intent reopens this episode when the download finishes.
				int requestId = RequestCodeGenerator.nextCode();

				PendingIntent pendingIntent = Podcast34904.getEpisodePendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
				
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
				}
				else {
					// When the cache service is not bound, the same request goes out as a start
					// intent, with the autoplay flag and pending intent as extras.
					Intent downloadIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
				
				break;
			}
		
			// Download only: no autoplay and no pending intent.
			case MENU_ID_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFileUri(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
	
			// Cancel works only through a bound cache service; there is no intent fallback.
			case MENU_ID_CANCEL_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			
			case MENU_ID_STREAM: {
				playEpisode(PlayMode.STREAM);
				break;
			}

			case MENU_ID_AUTOPLAY: {
				playEpisode(playMode);
				break;
			}
			
			// Pause is sent only when the service is on the episode shown here.
			case MENU_ID_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
	    		}
				return true;

			case MENU_ID_STOP: {
				// Stop applies whenever the service holds this playlist, whichever track it is on.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			
			case MENU_ID_REWIND: {
				if (isPlaylistPlaying()) {
					// isPlaylistPlaying has checked audioService, so seekTo is safe to call here.
					audioService.seekTo(0);
					
					// Resets the stored position of the playlist's current item, which is the
					// track the service plays.
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								cacheService.setProgress(audioItem.uri, 0);
							}
						}
					}
					
					// The visible bar is reset only when the displayed track is the one the
					// service rewound.
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			
			case MENU_ID_DELETE: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUri());
				}
				else {
					Intent deleteIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Recomputes optional items each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			// Goto-current-track shows only when the service holds this playlist and its current
			// index is set and differs from the one shown; for example current 3 and shown 5 makes
			// it visible.
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistPlaying
					&& currentIndex != -1
					&& currentIndex != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}
		
		// Download, cancel and delete are all hidden unless downloading is enabled, the cache
		// service is bound and a playlist exists.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			// networkItem is true for a remote file that is not yet downloaded.
			boolean networkItem = (audioItem != null && audioItem.isRemoteFile() && !cacheService.isDownloaded(fileUri));
			
			if (downloadItem != null)
				downloadItem.setVisible(networkItem && canDownload(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(networkItem && isQueuedOrDownloading(fileUri));
			// Delete depends only on whether the file is downloaded.
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUri()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Shows the no-current-track message when the index is -1, or the no-playlist message
			// when there is no playlist.
			case R.id.goto_current_track: {
				int errorMessage = R.string.no_current_track;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					}
				}
				else {
					errorMessage = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return true;
			}
			
			case R.id.stop: {
				// Same stop and rewind behavior as the matching context menu items.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (cacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								cacheService.setProgress(audioItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			
			case R.id.download: {
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFileUri(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				
				return true;
			}

			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				
				return true;
			}
			
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUri());
				}
				else {
					Intent deleteIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				
				return true;
			}

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
				return true;
			}

			// Builds "title (artist, series, date) uri" from the fields that are present; for
			// example artist and date without series give "title (artist, date) uri".
			case R.id.share: {
				String title = getTitle().toString();

				String shareText = "";

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = audioItem.title;

						// A field counts only when it is non-null and non-empty.
						boolean hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
						boolean hasSeries = ((audioItem.album != null) && (audioItem.album.length() > 0));
						boolean hasDate = ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0));
						// The date is shown abbreviated and only when DateParser can read it; an
						// unreadable date is left out.
						if (hasArtist || hasSeries || hasDate) {
							shareText += " (";
							
							if (hasArtist) {
								shareText += audioItem.artist;
								if (hasSeries) {
									shareText += ", ";
									shareText += audioItem.album;
								}
								if (hasDate) {
									Date date = DateParser.parse(audioItem.pubDate);
									if (date != null) {
										shareText += ", ";
										shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else {
								if (hasSeries) {
									shareText += audioItem.album;
									if (hasDate) {
										Date date = DateParser.parse(audioItem.pubDate);
										if (date != null) {
											shareText += ", ";
											shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
							}
							// Date-only case; no separator is needed because nothing precedes the
							// date inside the parentheses.
							if (hasDate && !hasArtist && !hasSeries) {
								Date date = DateParser.parse(audioItem.pubDate);
								if (date != null)
									shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							
							shareText += ")";
						}

						// The episode URI is appended after a space in every case where the item
						// exists.
						shareText += " ";
						shareText += audioItem.uri;
					}
					// With a playlist, the share text replaces the screen title; without one the
					// plain title is shared.
					title = shareText;
				}

				// A plain-text send intent, with the text wrapped in the listening_to string.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * -1 means no swatch was found, so only the text color is applied and the backgrounds keep
	 * their layout colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int textColor) {
		if (vibrantSwatch != -1) {
			accentColor = vibrantSwatch;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
			
			LinearLayout controlsBackground = (LinearLayout)findViewById(R.id.episode_header);
			if (controlsBackground != null) {
				controlsBackground.setBackgroundColor(accentColor);
			}
		}
		
		applyToolbarColor(textColor);
	}
	
	/**
	 * A textColor of -1 falls back to the toolbar theme's text color; if that theme attribute
	 * resolves to 0, iconColor keeps its previous value.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor != -1) {
			iconColor = textColor;
		}
		else {
			// The theme's text color is read through a themed context built from that theme
			// resource.
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				iconColor = textColor;
			}
		}
		
		// The same color tints the play and pause icons and colors every text view in the header
		// and controls.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}
		
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(iconColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(iconColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(iconColor);
		}
	}
	
	/**
	 * Puts the seek bar at the start and shows "0:00", even when the seek bar is missing.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Shows the item at index and re-syncs status, position, menu and buttons; an index with no
	 * item leaves trackIndex and the screen as they were.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			
			if (audioItem != null) {
				trackIndex = index;
				
				String title = audioItem.title;
				
				String date;
				String description = audioItem.description;
				
				// The date stays empty when there is no pubDate, which hides the date view below.
				date = "";
				if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
					Date publishDate = DateParser.parse(audioItem.pubDate);
					Date now = new Date();
					if (publishDate != null) {
						// A readable pubDate becomes a relative span at minute resolution; an
						// unreadable one is shown as the raw string.
						CharSequence relativeDateTime = DateUtils.getRelativeTimeSpanString(
								publishDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeDateTime.toString();
					}
					else
						date = audioItem.pubDate;
				}
				
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				
				// only show track index if it's from a playlist
				TextView trackText = (TextView)findViewById(R.id.track_text);
				// The position is shown 1-based, so index 0 in a 12-item playlist reads as 1 of
				// 12.
				if (trackIndex != -1 && playlist != null) {
					String trackNumberText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackNumberText);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				
				// A null description is replaced by the no_description text.
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description == null)
						description = getString(R.string.no_description);
					descriptionText.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// The cache's own status is shown first; the playback branch below may overwrite
				// it.
				updateCacheStatus(audioItem.uri);
				
				// The progress bar stays visible only while this file is downloading.
				CacheState state = getCacheState(getCurrentFileUri(), CacheState.NONE);
				
				if (state != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// A stored positive position moves the bar and time text; 0 leaves them unchanged.
				restoreProgress(audioItem.uri);
				
				// Durations are given in seconds and the bar counts milliseconds, so 90 seconds
				// sets a maximum of 90000.
				if (audioItem.durationSeconds > 0) {
					String totalTime = TimeFormatter.formatSeconds(audioItem.durationSeconds);
					setTotalTimeText(totalTime);
					
					if (getSeekBar() != null) {
						int max = audioItem.durationSeconds * 1000; // seconds to milliseconds
						seekBar.setMax(max);
					}
				}
				
				// goto current track menu item
				updateGotoCurrentItem();
				
				updateCacheMenuItems();
				
				// With a connected service, buttons, blinking and status follow its state: playing
				// shows the cache state or PLAYING, paused stops blinking, and stopped resets the
				// bar.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					PlaybackState playbackState = audioService.getState();
					if (playbackState == PlaybackState.Playing) {
						updateSeekBarFromPlayer();
						startStatusBlink();
						setStatusText(getCacheState(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) {
						stopStatusBlink();
						setStatusText(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startStatusBlink();
						setStatusText(getCacheState(getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing) {
						startStatusBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// The buffering message is shown only for remote files that are
								// not downloaded, since local or cached files need no network.
								if (item.isRemoteFile()
									&& (cacheService == null || !cacheService.isDownloaded(item.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				String trackTitle = "Podcast (" + AnalyticsUtils.getActivityName(this, analyticsId) + ")";
			}
		}
	}

	/**
	 * Returns defaultState when there is no service or the cache reports NONE; for example an
	 * unknown file while playing reads as PLAYING.
	 */
	private CacheState getCacheState(String audioUri, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		
		if (cacheService != null)
			state = cacheService.getState(audioUri);
		
		if (state == CacheState.NONE)
			state = defaultState;
		
		return state;
	}

	/**
	 * Only one of play and pause is visible, and the button row's click follows the same choice:
	 * pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The row-wide click handler is swapped along with the visible icon.
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Without a bound audio service nothing changes; otherwise the bar shows live player values or
	 * the stored position and gets a listener that seeks and saves.
	 */
	private void updateSeekBarFromPlayer() {
		// Always looked up anew, because onStop clears the field and the view may have been
		// recreated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				int max;
				int progress;
				
				// True only when the service has this playlist and is on the displayed track.
				boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
				
				// Live values are used only for a prepared player on this track; the duration from
				// the service replaces the item's stated duration as the bar's maximum.
				if (audioService.isPrepared() && playlistActive) {
					max = audioService.getDuration();
					seekBar.setMax(max);
					
					progress = audioService.getCurrentPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration > 0)
						setTotalTimeText(TimeFormatter.formatMillis(duration));
					else
						setTotalTimeText("0:00");
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Otherwise the position saved in the cache is shown; with no cache service or
					// no item the bar simply goes to 0.
					AudioItem item = null;
					if (playlist != null)
						item = playlist.getItem(trackIndex);
					if (cacheService != null && item != null) {
						progress = cacheService.getProgress(item.uri);
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else {
						seekBar.setProgress(0);
					}
				}

				// The listener is installed only while the audio service is bound, so drags are
				// ignored before that.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act: seeking happens only if this track is the one
						// playing, but the time text and stored progress update in every case.
						if (fromUser) {
							if (audioService != null) {
								if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.formatMillis(progress));
								
								// remember the position chosen by the user
								if (cacheService != null)
									cacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Pause is shown only when the service is playing this very track.
				updatePlayPauseButtons(audioService.isPlaying() && playlistActive);
			}
		}
	}
	
	/**
	 * Does nothing until the cache service is bound.
	 */
	private void updateCacheStatus(String audioUri) {
		if (cacheService != null) {
			setStatusText(cacheService.getState(audioUri));
		}
	}

	/**
	 * Needs timeCurrentText, which is set the first time setCurrentTimeText runs, so blinking
	 * cannot start before any time has been shown.
	 */
	private void startStatusBlink() {
		if (blinker != null && timeCurrentText != null) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stops the blink task; visibility is left as it was at the last flip.
	 */
	private void stopStatusBlink() {
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Same visibility rule as onPrepareOptionsMenu, but the menu is invalidated only when the
	 * visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			
			boolean shouldBeVisible = audioService != null
				&& trackIndex != -1
				&& isPlaylistPlaying()
				&& (playlist != null && playlist.getCurrentIndex() != trackIndex);
			// Comparing with the current visibility avoids redrawing the menu on every track or
			// state update.
			if (visible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu(); // repaint the menu
			}
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility and redraws the menu once if anything
	 * changed; with no service or playlist all three are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;
		
		if (cacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean networkItem = (audioItem != null && audioItem.isRemoteFile() && !cacheService.isDownloaded(fileUri));
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = networkItem && canDownload(fileUri);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel is visible only while DOWNLOADING, whereas onPrepareOptionsMenu also
				// counts QUEUED; the menu redraw goes through onPrepareOptionsMenu again.
				boolean shouldBeVisible = networkItem
					&& (cacheService != null)
					&& (cacheService.getState(fileUri) == CacheState.DOWNLOADING);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = cacheService.isDownloaded(getCurrentFileUri());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		}
		else {
			// Items are hidden only when currently visible, so invalidate stays false when nothing
			// changes.
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				if (visible) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				if (visible) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				if (visible) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		
		// One redraw covers all three items.
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Returns 0 when no seek bar exists, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int progress = 0;
		if (getSeekBar() != null)
			progress = seekBar.getProgress();
		return progress;
	}

	/**
	 * Looks the view up lazily and keeps the reference.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only positive stored positions are applied, so a file never played keeps its current bar
	 * position.
	 */
	private void restoreProgress(String audioUri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(audioUri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Looks the view up lazily; this first lookup is what lets startStatusBlink work.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(currentTime);
	}
	
	private void setStatusText(CacheState state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			String message = "";

			// STOPPED and READY show no text; every other state shows its display text.
			if (state != CacheState.STOPPED && state != CacheState.READY)
				message = state.getDisplayText(this);
			statusText.setText(message);
		}
	}
	
	/**
	 * Sets free text, such as buffering or download progress, in place of a state label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(totalTime);
	}
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUri() {
    	String fileUri = "";
    
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			fileUri = item.uri;
    		}
    	}
    	
    	return fileUri;
    }

    /**
     * Hands this playlist to the service, then plays local files directly; remote files play from
     * cache when downloaded, stream in STREAM mode, or are downloaded with autoplay otherwise.
     */
    private void playEpisode(PlayMode playMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				// The playlist is set before the PLAY intent so its TRACK_INDEX refers to this
				// playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// Local files and bundled resources need no cache check and start at the seek
					// bar's position.
					if (item.isLocalFile() || item.isLocalResource()) {
						Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
						
						// The start position is also stored in the cache, so the saved progress
						// matches where playback begins.
						int seekPosition = getSeekPosition();
						intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", seekPosition);
						
						if (cacheService != null)
							cacheService.setProgress(item.uri, seekPosition);
						setStatusText(CacheState.PLAYING);
						
						startAndBindAudio(intent);
					}
					else if (!item.isLiveStream() && item.isRemoteFile()) {
						// Remote files need the cache service to know whether they are downloaded;
						// without it the user sees an error.
						if (cacheService == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
						
						// if this file is already downloaded, play it
						boolean isDownloaded = cacheService.isDownloaded(item.uri);
						if (isDownloaded) {
							Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekPosition();
							intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
	
							// Normally PLAYING; if the service is already on this file and
							// streaming it, STREAMING is shown instead.
							CacheState state = CacheState.PLAYING;
							if (audioService != null && isPlayingFile(audioService.getCurrentItem().uri)) {
								if (audioService.isStreaming())
									state = CacheState.STREAMING;
							}

							setStatusText(state);
							startAndBindAudio(intent);
						}
						else {
							// file is not yet downloaded
							if (playMode == PlayMode.STREAM) {
								Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);
	
								// Normally STREAMING; if the service already plays this file from
								// the cache, PLAYING is shown.
								CacheState state = CacheState.STREAMING;
								if (audioService != null && isPlayingFile(audioService.getCurrentItem().uri)) {
									if (audioService.isPlayingFromCache())
										state = CacheState.PLAYING;
								}
								
								setStatusText(state);
								
								startAndBindAudio(intent);
							}
							else {
								// In download mode the file is fetched first, with the play intent that plays it
								// once it is downloaded; the plain Download actions pass none.
								if (canDownload(item.uri)) {
									// start download
									String audioUri = item.uri;
									if (audioUri != null && audioUri.length() > 0) {
										// Downloads need external storage; when it is missing the
										// user gets a message and nothing starts.
										if (StorageUtils.isExternalStorageAvailable()) {
											int seekPosition = getSeekPosition();
											cacheService.setProgress(item.uri, seekPosition);
											
											// A false result from startDownload means the download
											// could not begin, and an error message is shown.
											boolean result = cacheService.startDownload(audioUri, false, true, Podcast34904.getEpisodePendingIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.nextCode()));
											if (!result) { Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show(); }
										}
										else { Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show(); }
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Marks the file PAUSED in the cache before asking the service to pause, so the status is
	 * right when the broadcast arrives.
	 */
	private void pausePlayback() {
		// only pause if the service is playing the episode shown here
		boolean playlistPlaying = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
		if (playlistPlaying) {
			if (cacheService != null)
				cacheService.setState(getCurrentFileUri(), CacheState.PAUSED);

			Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Starting the service keeps it running without this screen; if it is not bound yet, the bind
	 * is requested and onServiceConnected will sync the UI, otherwise the seek bar is refreshed
	 * now.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBarFromPlayer();
		}
	}
	
	/**
	 * The play button plays in the mode set by the preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
		}
	};
	
	/**
	 * The pause button pauses only if the service is on this episode.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	};
	
	/**
	 * Turns player broadcasts into UI changes for the episode shown here; broadcasts about other
	 * items reset the controls to their idle look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			// A state change counts only for player type 2 whose current item is the displayed
			// track and matches the playlist's current item.
			if ("com.BrimeVik.Joyce.broadcast.STATE_CHANGED".equals(action)) {
				String composedMessage = "";
				String stateString = intent.getStringExtra("com.BrimeVik.Joyce.extra.STATE");
				int playerType = intent.getIntExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.BrimeVik.Joyce.extra.CURRENT_ITEM");

				if (playerType == 2
					&& playlist != null
					&& item != null
					&& playlist.getCurrentIndex() == trackIndex
					&& item.isSameItem(playlist.getCurrentItem())) {

		    		// The STATE extra must name a PlaybackState constant; valueOf throws for any
		    		// other string.
		    		PlaybackState state = PlaybackState.valueOf(stateString);

					updatePlayPauseButtons(state == PlaybackState.Playing);
					
		    		// While preparing, the buffering text is shown only for remote files not yet
		    		// downloaded.
		    		if (state == PlaybackState.Preparing) {
						startStatusBlink();
		    			composedMessage = context.getString(R.string.buffering);

		    			if (playlist != null) {
		    				item = playlist.getItem(trackIndex);
		    				if (item != null) {
		    					if (item.isRemoteFile() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
		    						setStatusMessage(composedMessage);
		    					}
		    				}
		    			}
		    		}
		    		else if (state == PlaybackState.Playing) {
		    			// Playing restarts the seek bar polling and may make the
		    			// goto-current-track item visible.
		    			updateSeekBarFromPlayer();
						startStatusBlink();
						setStatusText(getCacheState(getCurrentFileUri(), CacheState.PLAYING));
						updateGotoCurrentItem();
		    		}
		    		else if (state == PlaybackState.Paused) {
						stopStatusBlink();
						setStatusText(CacheState.PAUSED);
		    		}
		    		else if (state == PlaybackState.Stopped) {
		    			resetSeekBar();
						startStatusBlink();
						setStatusText(getCacheState(getCurrentFileUri(), CacheState.STOPPED));
		    		}
				}
				else {
					// the broadcast is not about the episode shown here
					
			    	resetSeekBar();
					
			    	// Shows the play button, since this episode is not the one playing.
			    	updatePlayPauseButtons(false);
					
	    			startStatusBlink();
				}
			}
			else if ("com.BrimeVik.Joyce.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions apply only to the displayed file and are also saved in the cache, so
				// they survive leaving the screen.
				String fileUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILE");
				if (isPlayingFile(fileUri)) {
					// The position is in milliseconds, matching the seek bar's units.
					int position = intent.getIntExtra("com.BrimeVik.Joyce.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					
					if (cacheService != null) {
						cacheService.setProgress(fileUri, position);
					}
				}
			}
			else if ("com.BrimeVik.Joyce.broadcast.TRACK_CHANGED".equals(action)) {
				// The track is reloaded only when the index really changes.
				int newTrackIndex = intent.getIntExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.BrimeVik.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.BrimeVik.Joyce.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Shows download progress, cancellation and errors for the displayed file; broadcasts for
	 * other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Known totals give a "x of y" message and a progress bar; an unknown total (0) gives
			// a bytes-only message and leaves the bar alone.
			if ("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						long progress = intent.getLongExtra("com.BrimeVik.Joyce.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.BrimeVik.Joyce.extra.TOTAL_BYTES", 0);
						
						if (total > 0) {
							String progressMessage = TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(progressMessage);
							
							int progressValue = TimeFormatter.toKilobytes(progress);
                        	int progressMax = TimeFormatter.toKilobytes(total);
                        	
                        	if (downloadProgress == null) {
                        		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        	}
                        	if (downloadProgress != null) {
                        		downloadProgress.setMax(progressMax);
	                        	downloadProgress.setProgress(progressValue);
	                        	// The bar hides itself once progress reaches the total, so a
	                        	// finished download leaves no bar behind.
	                        	downloadProgress.setVisibility((progressValue < progressMax) ? View.VISIBLE : View.GONE);
                        	}
						}
						else {
							String progressMessage = TimeFormatter.formatDownloadBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(progressMessage);
						}
						
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancel shows the cancelled state and hides the bar.
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR".equals(action)) {
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						// A non-empty message from the sender is shown inside the error_message
						// text; otherwise the generic error state is shown.
						String error = intent.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, error));
						else
							setStatusText(CacheState.ERROR);
						hideDownloadProgress();
	
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the displayed file, updating the status text and menu
	 * items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.BrimeVik.Joyce.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
				if (filename != null) {
					// Only loads of the shared file or this podcast's own file affect the menu.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast34904_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.BrimeVik.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						// we were downloaded - update menu options
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheState.DOWNLOADED);
						
						// mark the file as downloaded, keeping the player position if there is one
						if (audioUri != null && cacheService != null && playlist != null) {
							// -1 means no player position was available, in which case only the
							// state is set.
							int progress = -1;
							
							// The player's current position is stored with the DOWNLOADED state,
							// so playback can continue from there.
							if (audioService != null)
								progress = audioService.getCurrentPosition();

							if (progress != -1) {
								cacheService.updateProgress(audioUri, progress, CacheState.DOWNLOADED);
							}
							else {
								cacheService.setState(audioUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DELETED".equals(action)) {
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// The deleted message stays for 4500 ms; after that, the status is set
						// again from the player if it is playing or paused, otherwise from the
						// cache.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
											setStatusText(CacheState.PAUSED);
										else if (cacheService != null)
											setStatusText(cacheService.getState(getCurrentFileUri()));
									}
									else if (cacheService != null)
										setStatusText(cacheService.getState(getCurrentFileUri()));
									
									updateCacheMenuItems();
								}
							}, 4500);
						}
						
						// A toast also confirms the deletion, since the status text changes back
						// after the delay.
						Toast.makeText(Podcast34904_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.BrimeVik.Joyce.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancel from the cache service is handled the same way as one from the
				// downloader.
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						setStatusText(CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR".equals(action)) {
				String audioUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (audioUri.equals(getCurrentFileUri())) {
						String error = intent.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, error));
						else
							setStatusText(CacheState.ERROR);
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.BrimeVik.Joyce.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The STATUS extra must name a CacheState constant, which is then shown and used
				// to refresh the menu.
				String fileUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String status = intent.getStringExtra("com.BrimeVik.Joyce.extra.STATUS");
						if (status != null) {
							CacheState state = CacheState.valueOf(status);
							setStatusText(state);
							
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}
}
