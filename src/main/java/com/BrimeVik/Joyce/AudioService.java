/*
 * Single-player audio service. A bound screen hands it a Playlist, then PLAY intents go through
 * onStartCommand to play, which resumes the loaded track or calls prepareTrack. prepareTrack
 * releases any old MediaPlayer, picks the cached copy or the uri, and prepares asynchronously. The
 * listeners then start, pause, advance or fail playback. playbackState is mirrored into the
 * playlist and announced by setState on every change, and the static runningService lets the
 * playlist managers' hooks reach the live instance from the main thread.
 */
package com.BrimeVik.Joyce;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The episode screens bind to it, hand it
 * their playlist and send it the START, PLAY, PAUSE and STOP actions; every change is broadcast
 * locally (category DEFAULT) as the screens' AudioServiceReceiver reads it.
 */
public class AudioService extends Service
{
	/**
	 * Each value's name is what EXTRA_STATE carries in STATE_CHANGED broadcasts.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_START = "com.BrimeVik.Joyce.audio.action.START";
	private static final String ACTION_PLAY = "com.BrimeVik.Joyce.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.BrimeVik.Joyce.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.BrimeVik.Joyce.audio.action.STOP";

	/**
	 * All are sent through LocalBroadcastManager, so only this app's receivers get them.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.BrimeVik.Joyce.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.BrimeVik.Joyce.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.BrimeVik.Joyce.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.BrimeVik.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.BrimeVik.Joyce.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.BrimeVik.Joyce.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.BrimeVik.Joyce.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.BrimeVik.Joyce.extra.SEEK_TO";
	private static final String EXTRA_STATE = "com.BrimeVik.Joyce.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.BrimeVik.Joyce.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "com.BrimeVik.Joyce.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "com.BrimeVik.Joyce.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.BrimeVik.Joyce.extra.NOW_PLAYING_TEXT";

	/** The cache file the episode screens switch AudioCacheService to. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running instance, for the playlist managers' hooks; read and set on the main thread. */
	private static AudioService runningService;

	/** Who owns the playlist being played; the episode screens use 2. */
	public int playerType;
	/** The index in the playlist of the track the service is on. */
	public int currentTrackIndex = -1;
	/**
	 * Changed only through setState, which also broadcasts it.
	 */
	public PlaybackState playbackState = PlaybackState.Stopped;

	/**
	 * Null until a screen hands one over, or after a stopped service lets it go; while null, play
	 * does nothing.
	 */
	private Playlist playlist;
	private boolean autoPlay;
	private LocalBroadcastManager broadcastManager;

	private MediaPlayer mediaPlayer;
	/** The item the player was given, or null when there is no player. */
	private AudioItem loadedItem;
	/**
	 * Set by preparedListener and cleared by releasePlayer. While it is true, mediaPlayer is
	 * non-null, which getCurrentPosition and getDuration rely on.
	 */
	private boolean prepared;
	private boolean fromCache;
	/** Whether the prepared track starts at once; a PAUSE while preparing clears it. */
	private boolean startWhenPrepared;
	/** Where the prepared track starts, ms. */
	private int startPosition;

	/**
	 * A manager has loaded a fresh copy of a playlist: a service holding the same playlist while
	 * not busy with it takes the fresh copy, so a screen adopting the service's playlist sees it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		// The loaded playlist is both the one matched and the one put in, so a match swaps in the
		// newer object.
		replaceWhenStopped(loaded, loaded);
	}

	/**
	 * A manager has expanded the given playlist into a new one: a service holding that playlist
	 * while not busy with it lets it go, so the screens hand it the expanded one instead of taking
	 * the outdated one from it.
	 */
	public static void onPlaylistExpanded(final Playlist source)
	{
		replaceWhenStopped(source, null);
	}

	/** On the main thread, a running service that is stopped with the same playlist takes replacement. */
	private static void replaceWhenStopped(final Playlist same, final Playlist replacement)
	{
		if (same == null)
			return;
		// Posted rather than run at once, so runningService and the playlist are touched only on
		// the main thread. The state is checked when the task runs, not when the hook is called.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = runningService;
				// A playlist that is Preparing, Playing or Paused is kept, so a reload never cuts
				// off playback.
				if (service != null && service.playbackState == PlaybackState.Stopped
						&& same.isSamePlaylist(service.playlist))
				{
					// A null replacement clears the playlist, and setPlaylist resets
					// currentTrackIndex to -1.
					service.setPlaylist(replacement);
				}
			}
		});
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The service's current track becomes the playlist's current one; the same playlist handed
	 * over again keeps the track and state the service is in.
	 */
	public void setPlaylist(Playlist playlist)
	{
		Playlist previous = this.playlist;
		this.playlist = playlist;
		if (playlist == null)
		{
			currentTrackIndex = -1;
		}
		else if (previous != null && playlist.isSamePlaylist(previous) && playlist.isValidIndex(currentTrackIndex))
		{
			// Example: the service is Paused on track 3 and a screen hands over a new copy of the
			// same playlist. The copy is moved to track 3 and marked Paused, so the screen shows
			// what is loaded.
			playlist.setCurrentIndex(currentTrackIndex);
			playlist.playbackState = playbackState;
		}
		else
		{
			// A different playlist, or an index the new copy lacks, makes the service adopt the
			// playlist's own current track; the player is not touched here.
			currentTrackIndex = playlist.getCurrentIndex();
		}
	}

	public int getPlayerType()
	{
		return playerType;
	}

	/** Whether the next track plays on its own when one ends. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	/** True once the current track is prepared, until it is stopped. */
	public boolean isPrepared()
	{
		return prepared;
	}

	/** True while the current track comes from its remote URI. */
	public boolean isStreaming()
	{
		// Remote files and live streams count unless prepareTrack found a cached copy; local files
		// and resources never count.
		return loadedItem != null && !fromCache && !loadedItem.isLocalFile() && !loadedItem.isLocalResource();
	}

	/** True while the current track comes from its downloaded copy in the cache. */
	public boolean isPlayingFromCache()
	{
		return loadedItem != null && fromCache;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getItem(currentTrackIndex) : null;
	}

	/** The position in the current track, ms; -1 when no track is prepared. */
	public int getCurrentPosition()
	{
		// Guarded because MediaPlayer position queries are only valid once it is prepared.
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** The length of the current track, ms; -1 when no track is prepared. */
	public int getDuration()
	{
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	/** Moves the current track to the position, ms; while it prepares, it starts there. */
	public void seekTo(int position)
	{
		// When no player is prepared and nothing is preparing, the seek is dropped.
		if (prepared)
		{
			mediaPlayer.seekTo(position);
			broadcastPosition(position);
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			startPosition = position;
		}
	}

	///////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Cleared only if it still points here, so a later instance is not forgotten.
		if (runningService == this)
			runningService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_START.equals(action))
		{
			// START only records the player type and does not play; a missing extra keeps the
			// current type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		else if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without TRACK_INDEX the current track is played. Without SEEK_TO, -1 means resume
			// where it is, or start at 0 for a new track.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex), intent.getIntExtra(EXTRA_SEEK_TO, -1));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		// The system does not recreate the service after killing it; a new intent is needed.
		return START_NOT_STICKY;
	}

	///////////////////////////////////////////////////////////////////////
	/**
	 * The track already in the player resumes, at seekTo when that is given (>= 0); any other
	 * track of the playlist is prepared and starts at seekTo.
	 */
	private void play(int trackIndex, int seekTo)
	{
		// Requests with no playlist or a bad index are ignored without a broadcast.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		// Example: paused at 30 s, a PLAY with no seek resumes at 30 s. A PLAY with seek 0
		// restarts the same player at 0 rather than preparing again.
		if (trackIndex == currentTrackIndex && mediaPlayer != null && item.isSameItem(loadedItem))
		{
			if (prepared)
			{
				if (seekTo >= 0)
					mediaPlayer.seekTo(seekTo);
				if (!mediaPlayer.isPlaying())
					mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				if (seekTo >= 0)
					startPosition = seekTo;
				// A PLAY while the track is still preparing undoes an earlier PAUSE.
				startWhenPrepared = true;
			}
			return;
		}
		// After stop the player is gone, so even the same index is prepared again, from seekTo or
		// from 0.
		prepareTrack(trackIndex, item, Math.max(seekTo, 0));
	}

	/**
	 * Makes the track the current one and prepares it: the downloaded copy when the cache has
	 * one, else the item's own URI (streamed when remote).
	 */
	private void prepareTrack(int trackIndex, AudioItem item, int position)
	{
		// Releasing first means any late callback from the old player fails the player ==
		// mediaPlayer checks in the listeners.
		releasePlayer();
		// Re-preparing the current index, as after stop, sends no TRACK_CHANGED.
		if (trackIndex != currentTrackIndex)
		{
			currentTrackIndex = trackIndex;
			playlist.setCurrentIndex(trackIndex);
			broadcastTrackChanged();
		}
		String source = item.uri;
		fromCache = false;
		if (item.isRemoteFile())
		{
			// Only the cache file the episode screens use is consulted; if it is not registered,
			// the track streams.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
			if (cacheMap != null && cacheMap.isDownloaded(item.uri))
			{
				String path = cacheMap.getFilePath(item.uri);
				if (path != null && path.length() > 0)
				{
					source = path;
					fromCache = true;
				}
			}
		}
		loadedItem = item;
		startPosition = position;
		// The playlist's position is set to the start position now, before the player reports
		// anything.
		playlist.currentPosition = position;
		startWhenPrepared = true;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		// Preparing is announced before the data source is set, so a failure below shows up as
		// Preparing followed by Stopped and ERROR.
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText(item.title);
		try
		{
			// Sources with a scheme such as http, content or file go through the Uri overload. A
			// plain path, such as the absolute one createPath builds, has no scheme and is passed
			// as a path.
			if (Uri.parse(source).getScheme() != null)
				mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(source));
			else
				mediaPlayer.setDataSource(source);
			mediaPlayer.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
		{
			fail();
		}
	}

	private void pause()
	{
		// Paused and Stopped ignore PAUSE, and no broadcast is sent.
		if (playbackState == PlaybackState.Playing)
		{
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
			// The pause position is stored in the playlist and announced, so screens show where
			// playback halted.
			broadcastPosition(mediaPlayer.getCurrentPosition());
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			startWhenPrepared = false;
		}
	}

	private void stop()
	{
		// Without a player nothing changes and nothing is broadcast. currentTrackIndex stays, so a
		// later PLAY prepares that track again.
		if (mediaPlayer != null)
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	/** The player failed: it is let go, the state becomes Stopped and ERROR is broadcast. */
	private void fail()
	{
		// Taken before releasePlayer clears loadedItem, so ERROR can name the failed uri.
		AudioItem item = loadedItem;
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = newBroadcast(BROADCAST_ERROR);
		if (item != null)
			intent.putExtra(EXTRA_FILE, item.uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		loadedItem = null;
		prepared = false;
		fromCache = false;
	}

	private void setState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The current item travels as a Parcelable AudioItem; it is null when there is no
		// playlist.
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		if (playlist != null)
			playlist.currentPosition = position;
		AudioItem item = getCurrentItem();
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, item != null ? item.uri : null);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastTrackChanged()
	{
		Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
		intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlayingText(String text)
	{
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	///////////////////////////////////////////////////////////////////////
	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer player)
		{
			if (player != mediaPlayer)
				return;
			prepared = true;
			// A start of 0 needs no seek. A seek made while preparing arrives here through
			// startPosition.
			if (startPosition > 0)
				player.seekTo(startPosition);
			if (startWhenPrepared)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				setState(PlaybackState.Paused);
			}
		}
	};

	/** At the end of a track the next one becomes current, and plays when auto play is on. */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer player)
		{
			if (player != mediaPlayer)
				return;
			// Example: track 2 of 5 ends. With auto play, track 3 is prepared from 0 and announced
			// as Preparing. Without it, the player is released, track 3 becomes current, and
			// TRACK_CHANGED then Stopped are sent. After the last track only Stopped is sent and
			// the index stays.
			int next = currentTrackIndex + 1;
			if (playlist != null && playlist.isValidIndex(next) && playlist.getItem(next) != null)
			{
				if (autoPlay)
				{
					prepareTrack(next, playlist.getItem(next), 0);
					return;
				}
				releasePlayer();
				currentTrackIndex = next;
				playlist.setCurrentIndex(next);
				broadcastTrackChanged();
			}
			else
			{
				releasePlayer();
			}
			setState(PlaybackState.Stopped);
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer player, int what, int extra)
		{
			// Errors from a player that has already been replaced are swallowed.
			if (player == mediaPlayer)
				fail();
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};
}
