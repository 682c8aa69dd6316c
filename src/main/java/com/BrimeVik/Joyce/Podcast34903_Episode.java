/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart takes the playlist from
 * Podcast34903_PlaylistManager and the track index from saved state or the TRACK_INDEX extra. It
 * then binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop saves the cache and undoes all of that. User commands go out as service intents or as
 * direct calls on the bound services. The receivers feed playback state, position, download
 * progress and cache changes back through loadTrack, updateSeekBar, updateStatusText and
 * updateCacheMenuItems, after matching each broadcast to the shown track by URI or index.
 */
package com.BrimeVik.Joyce;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import java.util.Date;

public class Podcast34903_Episode extends AndromoActivity
{
	/**
	 * Stays -1 until onCreate resolves the activity index once through AnalyticsUtils; loadTrack
	 * later reads it to build the activity name.
	 */
	int analyticsId = -1;
	/**
	 * Static gate read by onPrepareOptionsMenu and onCreateContextMenu; when false the menus offer
	 * no download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it whether the "material"
	 * feature is on.
	 */
	private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. It is set by loadTrack
	 * only after the playlist yields an item, or restored in onCreate, and saved under "Track" in
	 * onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Source used by Play; STREAM until onStart replaces it with the value from
	 * PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * These four items are captured in onCreateOptionsMenu so later code can toggle them outside
	 * onPrepareOptionsMenu; they are null until the menu exists, which is why each use checks for
	 * null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the episode menu and keeps references to the items whose visibility depends on
		// playback and cache state. The share item is pinned to the toolbar with the black share
		// icon, or removed entirely when showShareItem is false.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	@Override
	protected boolean isParentReachable()
	{
		return featureChecker.isEnabled(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track shows only when the service is working on this same playlist, the playlist
		// has a current index, and that index is not the episode shown here. For example, with the
		// service on track 4 and this screen on track 2, the item appears and jumps to track 4.
		if (gotoTrackItem != null)
		{
			if (playlist != null &&
				audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.getCurrentIndex() != -1
				&& playlist.getCurrentIndex() != trackIndex)
			{
				gotoTrackItem.setVisible(true);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		// Download entries need downloads enabled, a bound cache service and a playlist; if any is
		// missing, all three entries are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			boolean remoteNotDownloaded = false;
			AudioItem item = playlist.getItem(trackIndex);
			// The download entries show only for a cacheable item not yet downloaded; delete, once it is.
			if (item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(uri))
			{
				remoteNotDownloaded = true;
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(remoteNotDownloaded && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				// Cancel is offered while the file is QUEUED or DOWNLOADING.
				cancelDownloadItem.setVisible(remoteNotDownloaded && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				// Delete is not limited to remote items: it depends only on whether the cache
				// reports the current URI as downloaded.
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.rewind:
				// Rewind acts only when the service holds this playlist. It seeks the service to 0
				// and clears the stored progress of the playlist's current item, which can differ
				// from the shown episode.
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					// The seek bar is reset only when the service is on the shown track, so
					// rewinding another track leaves this screen's position alone.
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlayingThisPlaylist())
				{
					// Stop goes to AudioService as a STOP action intent rather than as a direct
					// call.
					intent = new Intent("com.BrimeVik.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.download:
				// With the cache bound the download starts directly; otherwise the cache service
				// is started with a DOWNLOAD intent. In both cases AUTOPLAY is false, so the file
				// is only cached.
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				}
				else
				{
					intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				// Cancelling needs the bound cache service; without it the selection is consumed
				// and nothing happens.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				// Delete mirrors download: a direct call when bound, otherwise a DELETE intent
				// that starts the cache service with the URI.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case R.id.share:
				// The share text starts from the activity title. When an item exists it becomes
				// the episode title, an optional parenthesised detail part, a space and the item
				// URI, all passed to the listening_to string.
				String text = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.pubDate;
						
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (pubDate != null && pubDate.length() > 0);
						
						// The detail part joins the present fields with commas in the order
						// artist, album, date. For example, title "Ep 5" with artist "Host", no
						// album and a date that parses gives "Ep 5 (Host, <abbreviated date>)
						// <uri>". A date that DateParser cannot parse is left out.
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									Date pubDateObject = DateParser.parse(pubDate);
									if (pubDateObject != null)
									{
										title += ", " + DateUtils.formatDateTime(this,
											    pubDateObject.getTime(),
											    DateUtils.FORMAT_SHOW_DATE
											    | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date pubDateObject = DateParser.parse(pubDate);
									if (pubDateObject != null)
									{
										title += ", " + DateUtils.formatDateTime(this,
											    pubDateObject.getTime(),
											    DateUtils.FORMAT_SHOW_DATE
											    | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									title += DateUtils.formatDateTime(this,
										    date.getTime(),
										    DateUtils.FORMAT_SHOW_DATE
										    | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						
						title += " ";
						
						title += currentItem.uri;
						text = title;
					}
					title = text;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				// Jumps to the playlist's current index. A toast explains when there is no current
				// track or no playlist, and the item is consumed in every case.
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast34903_activity_title);
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void onNewIntent(Intent p_intent)
	{
		// A new intent can arrive while the activity is alive. The playlist is swapped only if the
		// manager has one loaded, and the shown track changes only when TRACK_INDEX is present,
		// with -1 meaning absent.
		if (p_intent != null)
		{
			setIntent(p_intent);
			Playlist newPlaylist = Podcast34903_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int newTrackIndex = p_intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into contentAdLayout once the base class triggers its delayed ad
		// load.
		AdHelper.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
	}
	/**
	 * Returns the URI of the shown item, or "" when there is no playlist or item. Receivers check
	 * that a broadcast URI is non-empty before comparing, so "" never matches a broadcast.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				return currentItem.uri;
			}
		}
		return "";
	}
	/**
	 * Unlike isPlayingThisPlaylist, this also requires the service to be on the shown track.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}
	/**
	 * Checks only that the service holds this playlist, whatever track it is on; rewind and stop
	 * use this looser test.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast34903_activity_title);
		// Inflates the episode controls into the music_controls stub. NO_ID keeps whatever id the
		// inflated layout declares instead of overwriting it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View episode_controls = stub.inflate();
			if (episode_controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Play, pause and the button area each get a click listener and are registered for the
		// context menu, so a long press opens the audio context menu built in onCreateContextMenu.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		if (analyticsId == -1)
		{
			analyticsId = AnalyticsUtils.getActivityIndex(this, "com.BrimeVik.Joyce.Podcast34903");
		}
		// After recreation the saved track index is restored. It is loaded right away only if a
		// playlist is already present; otherwise onStart loads it once the playlist is fetched.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		// With a playlist but no restored track, the episode comes from the launching intent's
		// TRACK_INDEX, using the manager's loaded playlist.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast34903_PlaylistManager.getLoadedPlaylist();
				loadTrack(newTrackIndex);
			}
		}
		AdHelper.showAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// WHITE is the cue for applyControlColor to take the text colour of the toolbar theme
		// instead.
		applyControlColor(Color.WHITE);
	}
	private void applyControlColor(int color)
	{
		// WHITE is replaced by the toolbar theme's text colour. If the theme attribute does not
		// resolve (id 0), controlColor keeps its previous value, which is 0xDFFFFFFF at first. Any
		// other colour is used as given.
		if (color == Color.WHITE)
		{
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}
		// Tints the play and pause icons with SRC_IN and colours the time, status, track and date
		// texts. Views missing from the layout are skipped.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
	}
	@Override
	protected void onToolbarSwatchReady(int swatchToolbar, final int swatchControl)
	{
		// A toolbar swatch of -1 means none was extracted, so the backgrounds are left as they
		// are; the control colour is still applied.
		if (swatchToolbar != -1)
		{
			toolbarColor = swatchToolbar;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(swatchControl);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Takes the manager's loaded playlist only if none is held, so a playlist adopted from the
		// service in onServiceConnected is kept across restarts.
		if (playlist == null)
		{
			playlist = Podcast34903_PlaylistManager.getLoadedPlaylist();
		}
		// A restored or earlier track index wins over the intent extra. The intent's TRACK_INDEX
		// is used only while trackIndex is still -1.
		int trackIndexToUse = -1;
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				trackIndexToUse = trackIndex;
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndexToUse = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndexToUse != -1)
					{
						loadTrack(trackIndexToUse);
					}
				}
			}
		}
		// Re-reads the default play mode on each start, so a change made in PodcastPreferences
		// applies when the user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The requested flag is set before binding so a second onStart before onServiceConnected
		// does not bind twice. onStop unbinds when either flag is set.
		if (!audioServiceBound && !audioBindRequested)
		{
	        audioBindRequested = true;
			// The audio service is only bound here, with player type 2. startAudioService starts
			// it with startService once playback is requested.
			Intent startIntent = new Intent("com.BrimeVik.Joyce.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
	        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			// The cache service is started before binding, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			Intent startIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
	        bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			// When the cache is already bound, selects the shared cache file and merges this
			// feed's file into it again, the same two steps onServiceConnected performs.
			if (audioCacheService != null)
			{
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeCache("Podcast34903_cache.dat");
			}
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so each start registers exactly one instance.
		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.BrimeVik.Joyce.broadcast.STATE_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.POSITION_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.TRACK_CHANGED");
			filter.addAction("com.BrimeVik.Joyce.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.LOADED");
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.DELETED");
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Does nothing useful until the audio service is bound; audioConnection calls
		// updateSeekBar again once it connects.
		updateSeekBar();
	}
	/**
	 * Starts playback of the shown track according to source. Local files and resources play
	 * directly. Remote, non-live items play from cache if downloaded, stream when source is
	 * STREAM, or else start a download that auto-plays when it finishes. An invalid index, a
	 * missing item or a live stream leads to no action.
	 */
	private void playWithSource(PlayMode source)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hands this playlist to the bound service first, so the PLAY intent's TRACK_INDEX
			// refers to this playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isLocalResource())
				{
					Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
					// The seek bar holds milliseconds, so the current bar position becomes the
					// start point and is also stored as the file's saved progress.
					int seekto = getSeekPosition();
					intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", seekto);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, seekto);
					}
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
					return;
				}
				else if (!item.isLiveStream() && item.isRemoteFile())
				{
					// Remote playback depends on the cache service to know whether a local copy
					// exists, so without it the user gets an error toast.
					if (audioCacheService == null)
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					else if (audioCacheService.isDownloaded(item.uri))
					{
						Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
						int seekto = getSeekPosition();
						intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", seekto);
						audioCacheService.setProgress(item.uri, seekto);
						CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
						// The status reads STREAMING instead of PLAYING when the service is
						// already streaming this same file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
						{
							state = CacheItem.CacheState.STREAMING;
						}
						updateStatusText(state);
						startAudioService(intent);
						return;
					}
					else if (source == PlayMode.STREAM)
					{
						Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
						int seekto = getSeekPosition();
						intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", seekto);
						audioCacheService.setProgress(item.uri, seekto);
						CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
						{
							state = CacheItem.CacheState.PLAYING;
						}
						updateStatusText(state);
						startAudioService(intent);
						return;
					}
					else if (canDownload(item.uri))
					{
						String uri = item.uri;
						if (uri != null && uri.length() > 0)
						{
							if (StorageUtils.isExternalStorageAvailable())
							{
								// The bar position is saved first, so playback that starts
								// automatically after the download resumes from it.
								audioCacheService.setProgress(item.uri, getSeekPosition());
								// The PendingIntent replays this track when the download
								// completes; a fresh request code from RequestCodeGenerator keeps
								// it distinct from earlier ones.
								boolean success = audioCacheService.startDownload(uri, false, true, Podcast34903.createAutoPlayIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.nextCode()));
								if (!success)
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								return;
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								return;
							}
						}
					}
				}
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// Stores the shown index under the key that onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }
	private void loadTrack(int trackIndex)
	{
		// Switches the screen to the given track. Nothing happens when the playlist has no item at
		// that index, so trackIndex only ever holds an index the playlist accepted. After setting
		// the index it refreshes the texts, cache status, seek bar, menus and play/pause state
		// from the bound services.
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String album = "";
				String pubDate = item.pubDate;
				// A parsable date becomes a relative span measured against now at minute
				// resolution, such as three hours ago. An unparsable date is shown raw, and a
				// missing one hides the date view.
				if (pubDate != null && pubDate.length() > 0)
				{
					Date pubDateObject = DateParser.parse(pubDate);
					Date now = new Date();
					if (pubDateObject != null)
					{
						pubDate = DateUtils.getRelativeTimeSpanString(pubDateObject.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						pubDate = item.pubDate;
					}
				}
				else
				{
					pubDate = "";
				}
				TextView title_text = (TextView) findViewById(R.id.title_text);
				if (title_text != null)
				{
					title_text.setText(title);
				}
				TextView track_text = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The string gets a one-based position: index 0 in a 12-item playlist passes 1
					// and 12 to x_of_y.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (track_text != null)
					{
						track_text.setText(trackString);
						track_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (track_text != null)
					{
						track_text.setVisibility(View.GONE);
					}
				}
				TextView date_text = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0)
				{
					if (date_text != null)
					{
						date_text.setText(pubDate);
						date_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (date_text != null)
					{
						date_text.setVisibility(View.GONE);
					}
				}
				TextView description_text = (TextView) findViewById(R.id.description_text);
				if (description_text != null)
				{
					// A null description shows the no_description string; an empty one is shown as
					// it is.
					description_text.setText(description == null ? getString(R.string.no_description) : description);
				}
				TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
				View artist_line = findViewById(R.id.artist_line);
				TextView artist_text = (TextView) findViewById(R.id.artist_text);
				if (album.length() > 0)
				{
					if (artist_heading != null)
					{
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null)
					{
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null)
					{
						artist_text.setText(album);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artist_heading != null)
					{
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null)
					{
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null)
					{
						artist_text.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(item.uri);
				String uri = item.uri;
				CacheItem.CacheState state = CacheItem.CacheState.NONE;
				if (audioCacheService != null)
				{
					state = audioCacheService.getState(uri);
				}
				// The download bar stays visible only while this file is DOWNLOADING, so switching
				// away from an active download hides it.
				if (state != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				// Shows the file's stored resume position before the service state is applied. The
				// Playing branch below then overwrites it with the live position.
				restoreSavedProgress(item.uri);
				// The item duration is in seconds and the bar works in milliseconds; 1800 seconds
				// gives a maximum of 1,800,000. A duration of 0 leaves the previous total and
				// maximum in place.
				if (item.durationSeconds > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				updateGotoTrackItem();
				updateCacheMenuItems();
				// Buttons and status follow the service's current state. The blink runs while
				// Playing, Stopped or Preparing and stops on Paused.
				if (audioService != null)
				{
					updateControlButtons(audioService.isPlaying());
					AudioService.PlaybackState currentState = audioService.getState();
					if (currentState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();
						state = getStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
						updateStatusText(state);
					}
					else if (currentState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						state = CacheItem.CacheState.PAUSED;
						updateStatusText(state);
					}
					else if (currentState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlink();
						state = getStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
						updateStatusText(state);
					}
					else if (currentState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							item = playlist.getItem(this.trackIndex);
							if (item != null)
							{
								// The buffering message appears only for remote files without a
								// local copy, or when the cache cannot be asked.
								if (item.isRemoteFile())
								{
									if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				String analytics = "Podcast (" + AnalyticsUtils.getActivityName(this, analyticsId) + ")";
			}
		}
	}
	// Cached state of the file, or the given state when the cache knows nothing about it
	private CacheItem.CacheState getStateOrDefault(String uri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state;
		if (audioCacheService != null)
		{
			state = audioCacheService.getState(uri);
		}
		else
		{
			state = CacheItem.CacheState.NONE;
		}
		// For example, a file the cache holds as DOWNLOADED shows Downloaded while it plays. A
		// file the cache reports as NONE, or any file while the cache is unbound, shows the given
		// default such as PLAYING.
		if (state != CacheItem.CacheState.NONE)
		{
			return state;
		}
		return defaultState;
	}
	/**
	 * Recomputes download, cancel and delete visibility and invalidates the options menu only when
	 * something changed, avoiding a rebuild on every progress broadcast. Unlike
	 * onPrepareOptionsMenu, cancel here follows only the DOWNLOADING state, not QUEUED.
	 */
	private void updateCacheMenuItems()
	{
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			boolean remoteNotDownloaded = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(uri))
			{
				remoteNotDownloaded = true;
			}
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = remoteNotDownloaded && canDownload(uri);
				if (oldVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = remoteNotDownloaded && audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
				if (oldVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isDownloaded(getCurrentFileUri());
				if (oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		}
		else
		{
			// Without a cache or playlist, all three items are hidden. Only items that are
			// currently visible count as a change.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}
	private SeekBar getSeekBar()
	{
		// Resolves the bar lazily. onStop clears the field, so after a restart the bar is looked
		// up again in the current layout.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	private int getSeekPosition()
	{
		// Returns the bar position in milliseconds, or 0 when the layout has no seek bar.
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	/**
	 * Sets both the bar and the elapsed label back to the start, "0:00".
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Polls the service once a second while it plays. It only moves the bar when the service is on
	 * this playlist and track, and stops rescheduling itself as soon as the service is no longer
	 * playing, for example when paused.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack)
					{
						int position = audioService.getCurrentPosition();
						// A position of 0 or less is shown as "0:00" rather than being formatted.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private void updateSeekBar()
	{
		// Looks the bar up again on every call and stores it in the field, replacing any stale
		// reference.
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
				boolean seekable = false;
				// The bar follows the service only when the service is prepared and on this exact
				// track. Otherwise it shows the cache's stored progress for the shown file.
				if (audioService.isPrepared() && isCurrentTrack)
				{
					seekable = true;
				}
				if (seekable)
				{
					// The maximum comes from the service's duration in milliseconds, replacing the
					// estimate that loadTrack took from the item metadata.
					seekBar.setMax(audioService.getDuration());
					
					int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
					
					// Starts the once-a-second progressUpdater loop only while the service is
					// actually playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem item = null;
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && item != null)
					{
						int cacheProgress = audioCacheService.getProgress(item.uri);
						if (cacheProgress > 0)
						{
							seekBar.setProgress(cacheProgress);
							setCurrentTime(TimeFormatter.formatMillis(cacheProgress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
					{
						// No cache to ask, so the bar goes to 0 while the elapsed label keeps its
						// text.
						seekBar.setProgress(0);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are handled, so progress set by code does not feed back
						// into the service. The service seeks only when it is on this track;
						// otherwise the new position is just stored as the file's resume point.
						if (fromUser && audioService != null)
						{
							boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
							if (isCurrentTrack)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Pause shows only when the service is playing and is on this track; a service
				// playing another track shows Play here.
				updateControlButtons(audioService.isPlaying() && isCurrentTrack);
			}
		}
	}
	private void setTotalTime(String totalTime)
	{
		// The text view is looked up once and kept for later calls.
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}
	private TextView totalTimeText;
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}
	private ProgressBar downloadProgress;
	private TextView statusText;
	
	@Override
	protected void onStop() {
		// The cache is saved while audioCacheService is still set, before it is cleared below.
		// Both services are unbound and all flags reset, so the next onStart binds afresh.
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioServiceBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Drops cached view references so they are looked up again after the activity restarts.
		statusText = null;
		seekBar = null;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reacts to cache service broadcasts that concern the shown file. It refreshes the status
	 * line, the download bar and the cache menu items, and records the final state of a finished
	 * download.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	final String action = intent.getAction();
	    	if ("com.BrimeVik.Joyce.AudioCache.broadcast.LOADED".equals(action))
	    	{
	    		String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
	    		// LOADED counts only when the loaded file is the shared cache file or this feed's
	    		// cache file, the two that onStart and cacheConnection select.
	    		if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast34903_cache.dat")))
	    		{
	    			updateCacheMenuItems();
	    		}
	    	}
	    	else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADING".equals(action))
	    	{
	    		String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						updateCacheMenuItems();
					}
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.BrimeVik.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	    	{
				String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						hideDownloadProgress();
						updateCacheMenuItems();
						updateStatusText(CacheItem.CacheState.DOWNLOADED);
						// On completion the service's current position is stored with the
						// DOWNLOADED state, so resume works from the cached copy. Without a bound
						// audio service, only the state is set.
						if (audioCacheService != null && playlist != null)
						{
							int position = -1;
							if (audioService != null)
							{
								position = audioService.getCurrentPosition();
							}
							if (position != -1)
							{
								audioCacheService.updateProgress(uri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DELETED".equals(action))
	    	{
				String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// The deleted message stays for 4.5 seconds. Then the status reverts
							// to PLAYING or PAUSED from the service, or else to the cache's state
							// for the file, and the menu items are refreshed.
							int delay = 4500;
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											updateStatusText(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											updateStatusText(CacheItem.CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											updateStatusText(audioCacheService.getState(getCurrentFileUri()));
										}
									}
									else
									{
										if (audioCacheService != null)
										{
											updateStatusText(audioCacheService.getState(getCurrentFileUri()));
										}
									}
									updateCacheMenuItems();
								}
							}, delay);
						}
						Toast.makeText(Podcast34903_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.AudioCache.broadcast.CANCELLED".equals(action))
	    	{
				String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						updateStatusText(CacheItem.CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR".equals(action))
	    	{
				String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String message = intent.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						updateCacheMenuItems();
					}
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
	    		// This broadcast names the file in the FILE extra, not FROM_URI.
	    		String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILE");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String statusString = intent.getStringExtra("com.BrimeVik.Joyce.extra.STATUS");
						if (statusString != null)
						{
							// The status extra must name a CacheState constant; Enum.valueOf
							// throws IllegalArgumentException for any other text.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
							updateStatusText(status);
							updateCacheMenuItems();
						}
					}
				}
	    	}
	    }
	}
	private void setStatusMessage(String message)
	{
		// Shares statusText with updateStatusText. A raw message set here stays until the next
		// state update replaces it.
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	/**
	 * Reacts to download progress, cancellation and errors for the shown file, updating the status
	 * text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	final String action = intent.getAction();
	    	if ("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS".equals(action))
	    	{
				String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						long position = intent.getLongExtra("com.BrimeVik.Joyce.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.BrimeVik.Joyce.extra.TOTAL_BYTES", 0);
						// With a known total, the message shows downloaded and total sizes. The
						// bar switches to kilobytes, since ProgressBar takes int values, and hides
						// once complete. For example, 512 of 1024 KB shows the bar at half, while
						// 1024 of 1024 hides it. An unknown total (0) shows only the byte count.
						if (total > 0)
						{
							String message = TimeFormatter.formatDownloadProgress(context, position, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							int positionKb = TimeFormatter.toKilobytes(position);
							int totalKb = TimeFormatter.toKilobytes(total);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(positionKb);
								downloadProgress.setVisibility(positionKb < totalKb ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String message = TimeFormatter.formatDownloadBytes(context, position, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						updateCacheMenuItems();
					}
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED".equals(action))
	    	{
				String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						updateStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR".equals(action))
	    	{
	    		String uri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String message = intent.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							// A server or I/O message is shown in the error_message format;
							// without one the generic ERROR state text is used.
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
	    	}
	    }
	}
	
	private void updateStatusText(CacheItem.CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY clear the status line; every other state shows its display text.
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
			{
				statusText.setText(state.getDisplayText(this));
				return;
			}
			statusText.setText("");
		}
	}
	private void updateControlButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// The whole button area toggles between play and pause, so a tap anywhere on it does
			// the action matching the visible icon.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);  
		}
	}
	private boolean isCurrentFile(String uri)
	{
		// Only a non-empty URI can match, so broadcasts without a file never affect this screen.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}
	private void updateCacheStatus(String fileUri)
	{
		// Without a bound cache, the status line is left untouched.
		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getState(fileUri);
			updateStatusText(state);
		}
	}
	private void startAudioService(Intent startIntent)
	{
		// Starting the service keeps it alive beyond this binding. If it is not bound yet, it is
		// bound now and onServiceConnected refreshes the seek bar; if already bound, the bar is
		// refreshed directly.
		startService(startIntent);
		if (!audioServiceBound)
		{
	        audioBindRequested = true;
	        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Download-and-play attaches an auto-play PendingIntent so the track starts when the
			// download finishes. When the playlist or item is missing, it returns without doing
			// anything.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						int reqCode = RequestCodeGenerator.nextCode();
						PendingIntent pendingIntent = Podcast34903.createAutoPlayIntent(this, playlist, trackIndex, audioItem.title, reqCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", true);
							intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						// Leaves the switch to reach the shared ending, as the stream and play
						// cases do.
						break;
					}
				}
				return true;
			}
			case 12:	// Download Audio to Cache
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case 13:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case 14:	// Stream Audio
			{
				playWithSource(PlayMode.STREAM);
				break;
			}
			case 15:	// Play Audio
			{
				playWithSource(playMode);
				break;
			}
			case 16:	// Pause Audio
			{
				// Pausing applies only when the service is on this playlist and track; the item is
				// consumed either way.
				if (isCurrentTrackActive())
				{
					pausePlayback();
					return true;
				}
				return true;
			}
			case 17:	// Stop Audio
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18:	// Go to Beginning 
			{
				if (isPlayingThisPlaylist())
				{
					// Same steps as the toolbar rewind: seek to 0, clear the stored progress of
					// the playlist's current item, and reset this bar only if the shown track is
					// active.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19:	// Delete Cached Audio File
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					Intent intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The header and entries need both the cache service and a playlist; without them the menu
		// keeps only what the superclass added.
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Remote files without a local copy get download, cancel, stream, pause and stop
			// entries. Local or downloaded files get play, pause and stop instead.
			if (item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				if (downloadsEnabled)
				{
					boolean canDownload = canDownload(getCurrentFileUri());
					if (canDownload)
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);		// Download and Play Audio
						addMenuItem(menu, 12, R.string.audio_context_menu_download);				// Download Audio
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);				// Cancel Download
				}
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused; states such as NONE, QUEUED or CANCELLED allow
				// it.
				boolean canStream = false;
				if (audioCacheService != null)
				{
					CacheItem.CacheState fileStatus = audioCacheService.getState(getCurrentFileUri());
					canStream = fileStatus != CacheItem.CacheState.STREAMING
							&& fileStatus != CacheItem.CacheState.DOWNLOADING
							&& fileStatus != CacheItem.CacheState.DOWNLOADED
							&& fileStatus != CacheItem.CacheState.PLAYING
							&& fileStatus != CacheItem.CacheState.PAUSED;
				}
				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);				// Stream Audio
				}
				// isCurrentTrackActive is checked first, so audioService is known to be non-null
				// when it is asked whether it plays.
				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service bound, isCurrentTrackActive is false, so Play is always offered
				// and audioService is never touched.
				if (audioService == null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);					// Play Audio
					}
				}
				else
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);					// Play Audio
					}
					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the bar is past 0, whether or not the service is on this
			// track.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);					// Go to Beginning
			}
			if (audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);					// Delete Cached Audio File
			}
		}
	}
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		// An id is added only if the menu does not already hold it, so each entry appears at most
		// once per menu.
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null)
		{
			menu.add(0, id, 0, titleResId);
		}
	}
	private void hideDownloadProgress()
	{
		// The progress bar is looked up once and kept for later calls, which the download receiver
		// shares.
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	private void restoreSavedProgress(String uri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);
			// A stored progress of 0 leaves the bar where it is; a positive value, in
			// milliseconds, moves both the bar and the elapsed label.
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
		{
			if (audioCacheService != null)
			{
				// The cache is marked PAUSED before the PAUSE intent is sent, so the status does
				// not briefly show the previous state.
				audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.BrimeVik.Joyce.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getState(uri);
		// Returns false when the cache is unbound, so the cancel entries disappear without a
		// cache.
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getState(uri);
		// Also false without a cache. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
		// and PLAYING allows a download, so NONE, STREAMING, CANCELLED and ERROR do.
		return !(state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING
				|| state == CacheItem.CacheState.DOWNLOADED
				|| state == CacheItem.CacheState.PLAYING);
	}
	private int toolbarColor;
	/**
	 * Tint for controls and labels; applyControlColor replaces it once the theme or a toolbar
	 * swatch supplies one.
	 */
	private int controlColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = false;
			// Visible when the service is on this playlist but the playlist's current index is
			// another track. The menu is invalidated only when visibility actually changes.
			if (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !(playlist != null && playlist.getCurrentIndex() == trackIndex))
			{
				newVisible = true;
			}
			if (oldVisible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private TextView currentTimeText;
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Plays using the preferred mode, so a tap may stream or download depending on
			// PodcastPreferences.
			playWithSource(playMode);
			getActivityTitleForAnalytics();
		}
	}
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	private SeekBar seekBar;
	/**
	 * Applies playback broadcasts from AudioService to this screen: state changes, position ticks,
	 * track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	final String action = intent.getAction();
	    	if ("com.BrimeVik.Joyce.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		CacheItem.CacheState state;
	    		String stateString = intent.getStringExtra("com.BrimeVik.Joyce.extra.STATE");
	    		int playerType = intent.getIntExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 0);
	    		AudioItem item = intent.getParcelableExtra("com.BrimeVik.Joyce.extra.CURRENT_ITEM");
				// A state change counts only if it carries player type 2, an item, and the
				// playlist's current index is the shown track holding that same item. Anything
				// else puts this screen into its idle look: bar reset, Play shown, time blinking.
				if (playerType == 2
						&& playlist != null
						&&	item != null
						&&	(playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())))
				{
		    		// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
		    		// any other text, and for null.
		    		AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateString);
					boolean isPlaying = currentState == AudioService.PlaybackState.Playing;
					updateControlButtons(isPlaying);
		    		if (currentState == AudioService.PlaybackState.Playing)
		    		{
		    			updateSeekBar();
		    			startBlink();
		    			state = getStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
						updateStatusText(state);
		    		}
		    		else if (currentState == AudioService.PlaybackState.Paused)
		    		{
		    			stopBlink();
		    			state = CacheItem.CacheState.PAUSED;
		    			updateStatusText(state);
		    		}
		    		else if (currentState == AudioService.PlaybackState.Stopped)
		    		{
		    			resetSeekBar();
		    			startBlink();
		    			state = getStateOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
		    			updateStatusText(state);
		    		}
		    		else if (currentState == AudioService.PlaybackState.Preparing)
		    		{
		    			startBlink();
		    			if (playlist != null)
		    			{
		    				item = playlist.getItem(trackIndex);
		    				if (item != null)
		    				{
		    					if (item.isRemoteFile())
		    					{
		    						if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
		    						{
		    							setStatusMessage(getString(R.string.buffering));
		    						}
		    					}
		    				}
		    			}
		    			// Preparing returns before the go-to-track refresh, which runs only after
		    			// a Playing state.
		    			return;
		    		}
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetSeekBar();
		    		updateControlButtons(false);
		    		startBlink();
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		String fileUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILE");
	    		// Position ticks apply only to the shown file and are also stored as its resume
	    		// point, so leaving and returning restores it.
	    		if (isCurrentFile(fileUri))
	    		{
    				int position = intent.getIntExtra("com.BrimeVik.Joyce.extra.SEEK_POSITION", 0);
    				if (getSeekBar() != null)
    				{
    					seekBar.setProgress(position);
    					setCurrentTime(TimeFormatter.formatMillis(position));
    				}
    				if (audioCacheService != null)
    				{
    					audioCacheService.setProgress(fileUri, position);
    				}
	    		}
	    	}
	    	else if ("com.BrimeVik.Joyce.broadcast.TRACK_CHANGED".equals(action))
	    	{
				int newTrackIndex = intent.getIntExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", -1);
				// Follows the service to its new track. loadTrack ignores an index the playlist
				// has no item for.
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
	    	}
	    	else if ("com.BrimeVik.Joyce.broadcast.ERROR".equals(action))
	    	{
	    		// Errors are shown only while the service is bound, and the message does not
	    		// depend on which file failed.
	    		if (audioService != null)
	    		{
	    			updateStatusText(CacheItem.CacheState.ERROR);
	    		}
	    	}
	    }
	}
	/**
	 * Each tick flips the elapsed time between visible and invisible. It stays inert until
	 * setCurrentTime has resolved currentTimeText.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private void startBlink()
	{
		// Starting the blink also makes the label visible at once, so it does not start hidden.
		if (blinkTask != null && currentTimeText != null)
		{
			blinkTask.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	private void stopBlink()
	{
		if (blinkTask != null)
		{
			blinkTask.stop();
		}
	}
	private boolean blinkVisible;
	
	/**
	 * Bind bookkeeping: requested is set when bindService is called, bound when the connection
	 * arrives. onStop checks both, so a bind still pending is also undone.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private Playlist playlist;
	private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; if it no longer resolves to one, the
            // connection is ignored and the flags stay unbound.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            updateSeekBar();
            if (playlist != null)
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// When the service already has a non-empty playlist that matches this one, its
            	// instance is adopted so both sides share current index and state. An empty
            	// service playlist is replaced with this one.
            	if (servicePlaylist != null && servicePlaylist.size() != 0)
            	{
	            	if (playlist.isSamePlaylist(servicePlaylist))
	            	{
	            		playlist = servicePlaylist;
	            	}
	            	else if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
	            	{
	            		// A different playlist replaces the service's only when it is not
	            		// preparing, playing or paused, so starting this screen never cuts off
	            		// audio from another playlist.
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 2;
	            	}
            	}
            	else
            	{
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	}
            	// Menus depend on the service's playlist, so they are rebuilt now that it is
            	// known.
            	supportInvalidateOptionsMenu();
            	if (audioService != null)
            	{
            		// When the service is paused on this very item, the blinking stops so the
            		// paused time shows steadily.
            		if (playlist.getCurrentIndex() == trackIndex)
            		{
		            	if (audioService.playbackState == AudioService.PlaybackState.Paused)
		            	{
		            		AudioItem currentItem = playlist.getCurrentItem();
		            		if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
		            		{
		            			stopBlink();
		            		}
		            	}
            		}
            	}
            }
            else
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// Without its own playlist, the activity adopts the service's playlist if it is
            	// non-empty, of player type 2, and owned by this class. Ownership means an exact
            	// class-name match, or the class name containing the owner name. The service's
            	// current track is then shown.
            	if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
            	{
            		String thisClassname = getClass().getName();
            		String playlistClassname = servicePlaylist.ownerClassName;
            		boolean playlistMatches = thisClassname.equals(playlistClassname) 
            			|| thisClassname.contains(servicePlaylist.ownerName);
            		if (playlistMatches)
            		{
            			playlist = servicePlaylist;
            			loadTrack(playlist.getCurrentIndex());
            		}
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so later null checks skip service calls until the next bind.
            audioServiceBound = false;
            audioService = null;
        }
    };
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The bound flag is set even if the reference no longer resolves; all later uses check
            // audioCacheService for null.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
            	// Selects the shared cache file, then merges this feed's cache file into it; the
            	// LOADED receiver listens for either name.
            	audioCacheService.switchFile("audio_cache.dat");
            	audioCacheService.mergeCache("Podcast34903_cache.dat");
            	if (playlist != null)
            	{
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null)
	            	{
	            	    updateCacheStatus(item.uri);
	            		// Stored progress is restored only when the service is not on this track;
	            		// otherwise the live position from updateSeekBar wins.
	            		boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
						if (!isCurrentTrack)
						{
							restoreSavedProgress(item.uri);
						}
	            	}
	            	// Menu items wait for the cache, because download, cancel and delete all
	            	// depend on its state for the file.
	            	updateCacheMenuItems();
            	}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
            // Cache calls stop until the next bind; onStop skips the unbind unless a bind was
            // requested.
            cacheServiceBound = false;
            audioCacheService = null;
		}
	};
}
