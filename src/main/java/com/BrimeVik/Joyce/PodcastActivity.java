/*
 * Subclasses supply their podcast's resources through the constructor and reach their manager's
 * static playlist through the three abstract methods; everything else is shared. The playlist flow
 * is a chain of service intents and local broadcasts: onCreate sends LOAD, and playlistReceiver
 * answers each broadcast with the next step. Track info runs on two worker threads in turn, the
 * fetcher's and then readTrackDetails's, and every result is posted back to the main looper before
 * it touches views or the subclass's fields.
 */
package com.BrimeVik.Joyce;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The episode list of one podcast. On create it asks the podcast's PlaylistManager to LOAD the
 * saved playlist; when nothing is saved it hands the manager a new playlist and asks it to EXPAND
 * that from the podcast's four arrays, then gives the result its owner and asks the manager to
 * SAVE it. Tapping an episode opens the podcast's episode screen on it. Podcast34904 and
 * Podcast34905 also offer the track info of an episode in the list's context menu.
 */
public abstract class PodcastActivity extends AndromoActivity
{
	/**
	 * Item id of the track info entry in the list's context menu; onContextItemSelected matches on
	 * it.
	 */
	private static final int MENU_ID_TRACK_INFO = 1;

	private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();

	/** The name of the podcast: its screen's simple class name, e.g. Podcast34903. */
	private final String podcastName;
	private final int titleResId;
	private final Class<?> episodeClass;
	private final Class<?> managerClass;
	/** The manager's prefix of actions and broadcasts, and the one of its extras. */
	private final String actionPrefix;
	/**
	 * Keys the EXPAND and SAVE extras and may differ from actionPrefix, which builds actions and
	 * broadcast names.
	 */
	private final String extraPrefix;
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int trackTypesResId;

	private ListView listView;
	private TextView emptyView;
	/**
	 * Null until the manager's playlist is first shown; list positions index into it, so context
	 * menu lookups need it.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	/** The content of the track info dialog, once it is created. */
	private View trackInfoView;
	/**
	 * Bound to the main looper, so work posted from the worker threads in readTrackDetails runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				// The broadcast carries no playlist; the screen reads the manager's static one.
				showPlaylist(getManagerPlaylist());
			}
			else if ((actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// Expansion finished, so the next step is SAVE; savePlaylist lists the episodes as
				// well.
				savePlaylist(getManagerPlaylist());
			}
			else if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				expandPlaylist();
			}
			else if ((actionPrefix + "broadcast.ERROR").equals(action))
			{
				// A failed save leaves the expanded list on screen; any other failure leaves the
				// list empty, and the empty list says so.
				emptyView.setText(R.string.podcast_unable_to_load_episodes);
			}
		}
	};

	protected PodcastActivity(String podcastName, int titleResId, Class<?> episodeClass,
			Class<?> managerClass, String actionPrefix, String extraPrefix,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		this.podcastName = podcastName;
		this.titleResId = titleResId;
		this.episodeClass = episodeClass;
		this.managerClass = managerClass;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.trackTypesResId = trackTypesResId;
	}

	/** The manager's LOAD intent for this podcast's playlist file. */
	protected abstract Intent createLoadIntent(String fileName);

	/** The manager's static playlist: the one it loaded or expanded, and the one it expands. */
	protected abstract Playlist getManagerPlaylist();

	/**
	 * expandPlaylist stores the new playlist here before sending EXPAND, since the manager expands
	 * the playlist it holds.
	 */
	protected abstract void setManagerPlaylist(Playlist playlist);

	/** The listener that receives an episode's fetched source, or null without track info. */
	protected ShoutcastMetadataFetcher.Listener createTrackInfoListener(AudioItem item)
	{
		// Unused with the default hasTrackInfo, since the list then gets no context menu.
		return null;
	}

	/**
	 * A subclass returning true must also override createTrackInfoListener and create dialogs 2
	 * and 3, since onContextItemSelected shows dialog 3 and fetches with that listener.
	 */
	protected boolean hasTrackInfo()
	{
		return false;
	}

	// ********************************************************************************************

	@Override
	protected boolean isParentReachable()
	{
		// Parent reachability follows whether the feature checker reports "material" enabled.
		return featureChecker.isEnabled(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(titleResId);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.podcast_main);
	}

	// ********************************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleResId);

		listView = (ListView) findViewById(R.id.podcast_list);
		emptyView = (TextView) findViewById(R.id.podcast_list_empty);
		// The empty view stays visible until an adapter with titles is set, and takes the error
		// text from a failed broadcast.
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position works as the track index because showPlaylist adds titles in playlist
				// order.
				Intent intent = new Intent(PodcastActivity.this, episodeClass);
				intent.putExtra("TRACK_INDEX", position);
				startActivity(intent);
			}
		});
		if (hasTrackInfo())
		{
			// Only track info screens get the long-press menu.
			registerForContextMenu(listView);
		}

		// Registered before LOAD is sent below, so a fast reply is not missed; it stays registered
		// until onDestroy, so replies arriving while stopped still update the list.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(actionPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);

		// Starts the chain: LOAD, then PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED followed by EXPAND,
		// PLAYLIST_EXPANDED and SAVE.
		startService(createLoadIntent(getPlaylistFileName()));
	}

	@Override
	protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private String getPlaylistFileName()
	{
		// For example Podcast34903.m3u; LOAD, EXPAND and SAVE all use this name, so they refer to
		// the same file.
		return podcastName + ".m3u";
	}

	/**
	 * Nothing is saved yet: the manager expands a new playlist, owned by the episode screen, from
	 * the podcast's arrays, and saves it.
	 */
	private void expandPlaylist()
	{
		Playlist newPlaylist = new Playlist(podcastName, getString(titleResId));
		setOwner(newPlaylist);
		setManagerPlaylist(newPlaylist);

		Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, managerClass);
		intent.putExtra(extraPrefix + "extra.FILES_RES_ID", filesResId);
		intent.putExtra(extraPrefix + "extra.TITLES_RES_ID", titlesResId);
		intent.putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra(extraPrefix + "extra.FILENAME", getPlaylistFileName());
		startService(intent);
	}

	/**
	 * The expander keeps only the id and name of the playlist it expands, so the expanded one is
	 * given its owner here, then listed and saved.
	 */
	private void savePlaylist(Playlist expanded)
	{
		// Nothing to list or save when the manager holds no playlist.
		if (expanded == null)
		{
			return;
		}
		setOwner(expanded);
		// Listed before SAVE is sent, so the episodes appear without waiting for the save.
		showPlaylist(expanded);
		// SAVE names only the file; no playlist travels in the intent.
		Intent intent = new Intent(actionPrefix + "action.SAVE", null, this, managerClass);
		intent.putExtra(extraPrefix + "extra.FILENAME", getPlaylistFileName());
		startService(intent);
	}

	/** The episode screen owns the playlist: the screens adopt the player's playlist by it. */
	private void setOwner(Playlist ownedPlaylist)
	{
		ownedPlaylist.ownerClassName = episodeClass.getName();
		ownedPlaylist.ownerName = podcastName;
	}

	private void showPlaylist(Playlist newPlaylist)
	{
		if (newPlaylist == null)
		{
			return;
		}
		playlist = newPlaylist;
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++)
		{
			titles.add(playlist.getItem(i).title);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	// ********************************************************************************************
	// Track info (Podcast34904, Podcast34905)

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, MENU_ID_TRACK_INFO, Menu.NONE, R.string.track_info);
	}

	/**
	 * Track info: the loading dialog shows while the episode's source is fetched; the screen's
	 * listener then hands the result to loadTrackInfo.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == MENU_ID_TRACK_INFO)
		{
			// The cast holds because only listView, an AdapterView, is registered for context
			// menus.
			int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
			// Before the first playlist is shown there is nothing to look up; the press is still
			// consumed.
			AudioItem item = playlist != null ? playlist.getItem(position) : null;
			if (item != null)
			{
				// Dialog 3 stays up until an outcome of the subclass removes it; an unreachable
				// host, for example, gives onStatusChanged with STATUS_UNREACHABLE, then
				// onFetchResult(null), then the error outcome.
				showDialog(3);
				// A new fetcher and listener per request; item.uri is fetched, and the result
				// carries the URL that answered.
				new ShoutcastMetadataFetcher(createTrackInfoListener(item)).fetch(item.uri);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Reads the tags of the fetched source off the UI thread, then on the UI thread calls
	 * callback with them, or runs fallback when the source has none, or error when it was not
	 * fetched or cannot be read.
	 */
	protected final void readTrackDetails(final ShoutcastMetadata metadata, final InfoCallback callback,
			final Runnable fallback, final Runnable error)
	{
		// A failed fetch arrives as null; error is posted rather than run, so it runs as its own
		// message on the UI thread.
		if (metadata == null)
		{
			handler.post(error);
			return;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final TrackDetails details;
				// A new retriever for each read, released in the finally block whatever happens.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					// The URL after redirects, with no extra headers.
					retriever.setDataSource(metadata.url, new HashMap<String, String>());
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					// Any one tag is enough: a source tagged only with a year gives TrackDetails
					// with null artist, album and genre; no tags at all gives null.
					details = (artist != null || album != null || genre != null || year != null)
							? new TrackDetails(artist, album, genre, year) : null;
				}
				catch (RuntimeException e)
				{
					// setDataSource and extractMetadata report bad or unreadable sources with
					// runtime exceptions; the finally block still releases the retriever before
					// this return.
					handler.post(error);
					return;
				}
				finally
				{
					try
					{
						retriever.release();
					}
					catch (IOException e)
					{
					}
				}
				// No tags at all, so the subclass's fallback runs.
				if (details == null)
				{
					handler.post(fallback);
				}
				else
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onInfoLoaded(details);
						}
					});
				}
			}
		}).start();
	}

	void refreshTrackInfoMenu()
	{
		supportInvalidateOptionsMenu();
	}

	protected final Dialog createLoadingDialog()
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.track_info_loading));
		return dialog;
	}

	/**
	 * The track info dialog; its fourth and fifth rows are labelled detailLabel and sourceLabel.
	 * setTrackInfoText fills it.
	 */
	protected final Dialog createTrackInfoDialog(int detailLabel, int sourceLabel)
	{
		// Inflated anew on each creation, and the field then points at the newest view, which
		// setTrackInfoText writes to.
		trackInfoView = getLayoutInflater().inflate(R.layout.podcast_track_info, null);
		((TextView) trackInfoView.findViewById(R.id.track_info_detail_label)).setText(detailLabel);
		((TextView) trackInfoView.findViewById(R.id.track_info_source_label)).setText(sourceLabel);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/** Does nothing until the track info dialog has been created. */
	protected final void setTrackInfoText(String title, String artist, String album, String detail, String source)
	{
		// Before the first showDialog(2) the view is null; the subclasses' onCreateDialog fills it
		// right after creating it.
		if (trackInfoView != null)
		{
			((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(title);
			((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(artist);
			((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(album);
			((TextView) trackInfoView.findViewById(R.id.track_info_detail)).setText(detail);
			((TextView) trackInfoView.findViewById(R.id.track_info_source)).setText(source);
		}
	}

	// ********************************************************************************************

	/**
	 * The PendingIntent an episode screen hands the audio cache for "download and play": once the
	 * download ends, it sends AudioService PLAY for trackIndex. AudioService is started, so that it
	 * outlives the screen, and given the playlist now, through a binding that ends once it has it;
	 * as on the episode screens, a service busy with another playlist keeps its own.
	 */
	static PendingIntent createPlayIntent(Context context, final Playlist playlist, int trackIndex,
			String title, int requestCode)
	{
		// The application context keeps the start and the binding from being tied to the calling
		// screen.
		final Context appContext = context.getApplicationContext();
		// START comes first, so the service keeps running after the unbind below.
		appContext.startService(new Intent("com.BrimeVik.Joyce.audio.action.START", null, appContext, AudioService.class));
		// Binding is asynchronous: the playlist is handed over on the main thread some time after
		// this method returns.
		appContext.bindService(new Intent(appContext, AudioService.class), new ServiceConnection()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// Only a ServiceBinder carries a service reference; any other binder is ignored.
				if (binder instanceof ServiceBinder)
				{
					AudioService audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
					// A stopped service takes this playlist, one playing the same playlist takes
					// it again, and one playing another podcast keeps its own.
					if (audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist())
							|| audioService.playbackState == AudioService.PlaybackState.Stopped))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// One-shot: unbound whatever the outcome, so the service is held only by its
				// start.
				appContext.unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);

		Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null, appContext, AudioService.class);
		intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
		// FLAG_UPDATE_CURRENT gives an existing pending intent with the same requestCode and
		// action these extras, so separate episodes need separate codes; FLAG_IMMUTABLE keeps the
		// sender from changing them.
		return PendingIntent.getService(appContext, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
