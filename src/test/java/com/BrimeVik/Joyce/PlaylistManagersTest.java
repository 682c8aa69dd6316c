/*
 * Runs each podcast's playlist manager through load, expand, save, cancel and failure paths, one
 * run per row. A row carries the manager class, its action and extra prefixes, setter and getter
 * for the playlist the manager keeps statically, its resource array ids, and the titles and
 * durations the stub feed serves. setUp starts FeedHost, registers a collector for the five result
 * broadcasts and clears the playlist; tearDown stops the host and clears the playlist again so
 * none leaks into the next run. Each test builds an intent, start() delivers it to a fresh
 * service, and await() waits for exactly one result broadcast from the worker thread.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import feedhost.FeedHost;

/**
 * Each PlaylistManager driven by the intents the podcast screens send, against the stub feed host
 * on 127.0.0.1:8089 that the podcasts' arrays point at.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		// The 34905 row uses a different extra prefix from the other two, so every extra here is
		// built with the row's prefix. Titles and durations in seconds must match what the stub
		// feeds serve, in order.
		return Arrays.asList(new Object[][] {
			{ "Podcast34903", Podcast34903_PlaylistManager.class, Podcast34903_PlaylistManager.getActionPrefix(),
				"com.BrimeVik.Joyce.PlaylistManager.extra.",
				(Consumer<Playlist>) Podcast34903_PlaylistManager::setLoadedPlaylist,
				(Supplier<Playlist>) Podcast34903_PlaylistManager::getLoadedPlaylist,
				new int[] { R.array.Podcast34903_files, R.array.Podcast34903_titles, R.array.Podcast34903_descriptions, R.array.Podcast34903_track_types },
				new String[] { "Morning Walk", "River Talk" }, new int[] { 750, 545 } },
			{ "Podcast34904", Podcast34904_PlaylistManager.class, Podcast34904_PlaylistManager.getActionPrefix(),
				"com.BrimeVik.Joyce.PlaylistManager.extra.",
				(Consumer<Playlist>) Podcast34904_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Podcast34904_PlaylistManager::getCurrentPlaylist,
				new int[] { R.array.Podcast34904_files, R.array.Podcast34904_titles, R.array.Podcast34904_descriptions, R.array.Podcast34904_track_types },
				new String[] { "First Chapter", "Second Chapter", "Third Chapter" }, new int[] { 1540, 1862, 1695 } },
			{ "Podcast34905", Podcast34905_PlaylistManager.class, Podcast34905_PlaylistManager.getActionPrefix(),
				"com.example.podcastapp.PlaylistManager.extra.",
				(Consumer<Playlist>) Podcast34905_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Podcast34905_PlaylistManager::getCurrentPlaylist,
				new int[] { R.array.Podcast34905_files, R.array.Podcast34905_titles, R.array.Podcast34905_descriptions, R.array.Podcast34905_track_types },
				new String[] { "Week One", "Week Two" }, new int[] { 1845, 1920 } },
		});
	}

	private final String						podcast;
	private final Class<? extends IntentService>	managerClass;
	private final String						actionPrefix;
	private final String						extraPrefix;
	private final Consumer<Playlist>			setPlaylist;
	private final Supplier<Playlist>			getPlaylist;
	private final int[]							arrayIds;
	private final String[]						feedTitles;
	private final int[]							feedDurations;

	private Context								context;
	private FeedHost							host;
	/**
	 * Filled by AppHost.collect through the filter in setUp; start() empties it before each intent
	 * so await() sees only that intent's result.
	 */
	private final List<Intent>					broadcasts		= new ArrayList<Intent>();

	public PlaylistManagersTest(String podcast, Class<? extends IntentService> managerClass, String actionPrefix,
			String extraPrefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist, int[] arrayIds,
			String[] feedTitles, int[] feedDurations)
	{
		this.podcast = podcast;
		this.managerClass = managerClass;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		this.arrayIds = arrayIds;
		this.feedTitles = feedTitles;
		this.feedDurations = feedDurations;
	}

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// Feeds are served from stubs/feeds, a path relative to the working directory.
		host = FeedHost.start(8089, new File("stubs/feeds"));
		IntentFilter filter = new IntentFilter();
		// One action per possible outcome under the row's prefix; matching broadcasts also need
		// CATEGORY_DEFAULT in the filter.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(actionPrefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		AppHost.collect(broadcasts, filter);
		// The playlist lives behind static accessors, so it is cleared before each test.
		setPlaylist.accept(null);
	}

	@After
	public void tearDown()
	{
		if (host != null)
			host.stop();
		setPlaylist.accept(null);
	}

	@Test
	public void loadWithoutAPlaylistFileReportsWhy() throws Exception
	{
		Intent result = run(loadIntent("missing.m3u"));

		assertEquals(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		// A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
		assertEquals("NOT_FOUND", result.getStringExtra(extraPrefix + "STATUS"));

		// A file that is not a playlist, such as one left empty.
		context.openFileOutput("empty.m3u", Context.MODE_PRIVATE).close();
		result = run(loadIntent("empty.m3u"));

		assertEquals(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		// An existing file that fails to load gives the same broadcast but status ERROR_LOADING.
		assertEquals("ERROR_LOADING", result.getStringExtra(extraPrefix + "STATUS"));
	}

	@Test
	public void expandFetchesTheFeedItemsInOrder()
	{
		Intent result = run(expandIntent());

		assertEquals(actionPrefix + "broadcast.PLAYLIST_EXPANDED", result.getAction());
		assertEquals(podcast, result.getStringExtra(extraPrefix + "PLAYLIST_ID"));
		Playlist expanded = getPlaylist.get();
		assertEquals(feedTitles.length, expanded.size());
		for (int i = 0; i < feedTitles.length; i++)
		{
			AudioItem item = expanded.getItem(i);
			assertEquals(feedTitles[i], item.title);
			// Audio paths are one-based, so item 0 of Podcast34904 ends in
			// audio/Podcast34904_1.wav.
			assertEquals("http://127.0.0.1:8089/audio/" + podcast + "_" + (i + 1) + ".wav", item.uri);
			assertEquals(feedDurations[i], item.durationSeconds);
			// substring(7) drops "Podcast", so the album reads "Podcast 34903" for the first row,
			// the playlist name expandIntent set.
			assertEquals("Podcast " + podcast.substring(7), item.album);
			// The feed date must be one DateParser accepts.
			assertNotNull(DateParser.parse(item.pubDate));
			assertNotNull(item.artist);
			assertEquals(true, item.isRemoteFile());
		}
	}

	@Test
	public void saveThenLoadGivesBackTheSameItems()
	{
		run(expandIntent());
		Playlist expanded = getPlaylist.get();
		Intent save = new Intent(actionPrefix + "action.SAVE");
		save.putExtra(extraPrefix + "FILENAME", podcast + ".m3u");
		// The expanded playlist is saved under the podcast's own file name.
		assertEquals(actionPrefix + "broadcast.PLAYLIST_SAVED", run(save).getAction());

		// Clearing the playlist forces the load to read the saved file instead of returning what
		// is held in memory.
		setPlaylist.accept(null);
		Intent result = run(loadIntent(podcast + ".m3u"));

		assertEquals(actionPrefix + "broadcast.PLAYLIST_LOADED", result.getAction());
		Playlist loaded = getPlaylist.get();
		assertEquals(true, loaded.isSamePlaylist(expanded));
		for (int i = 0; i < expanded.size(); i++)
		{
			AudioItem a = expanded.getItem(i), b = loaded.getItem(i);
			// Every field written to the file must round-trip unchanged, compared item by item in
			// order.
			assertEquals(Arrays.asList(a.title, a.description, a.artist, a.album, a.pubDate, a.path, a.durationSeconds),
					Arrays.asList(b.title, b.description, b.artist, b.album, b.pubDate, b.path, b.durationSeconds));
		}
	}

	@Test
	public void cancelDuringExpansionReportsCancelledExpanding() throws Exception
	{
		// A host that accepts the feed request and never answers keeps the expansion running.
		host.stop();
		host = null;
		// A backlog of 1 on the same port accepts the manager's connection without ever replying;
		// the 20-second timeout makes accept fail rather than hang if no request comes.
		try (ServerSocket silent = new ServerSocket(8089, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			silent.setSoTimeout(20000);
			ServiceController<? extends IntentService> controller = start(expandIntent());
			Socket request = silent.accept();
			// CANCEL goes to the same service instance as start id 2 while the first command is
			// still blocked on the feed.
			controller.withIntent(new Intent(actionPrefix + "action.CANCEL")).startCommand(0, 2);

			Intent result = await();
			// Closing the socket only after the result ends the blocked request.
			request.close();

			assertEquals(actionPrefix + "broadcast.ERROR", result.getAction());
			assertEquals("CANCELLED_EXPANDING", result.getStringExtra(extraPrefix + "STATUS"));
		}
	}

	@Test
	public void unreachableFeedEndsInErrorExpanding()
	{
		host.stop();
		// With nothing listening on the port the feed request fails, which ends in
		// ERROR_EXPANDING.
		host = null;

		Intent result = run(expandIntent());

		assertEquals(actionPrefix + "broadcast.ERROR", result.getAction());
		assertEquals("ERROR_EXPANDING", result.getStringExtra(extraPrefix + "STATUS"));
	}

	///////////////////////////////////////////////////////////////////////
	private Intent loadIntent(String fileName)
	{
		Intent intent = new Intent(actionPrefix + "action.LOAD");
		intent.putExtra(extraPrefix + "FILENAME", fileName);
		intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/** What a podcast screen sends once it has set its own playlist (id, name) on the manager. */
	private Intent expandIntent()
	{
		// The playlist must be set before EXPAND, since the result's PLAYLIST_ID is checked
		// against this id.
		setPlaylist.accept(new Playlist(podcast, "Podcast " + podcast.substring(7)));
		Intent intent = new Intent(actionPrefix + "action.EXPAND");
		intent.putExtra(extraPrefix + "FILES_RES_ID", arrayIds[0]);
		intent.putExtra(extraPrefix + "TITLES_RES_ID", arrayIds[1]);
		intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", arrayIds[2]);
		intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", arrayIds[3]);
		intent.putExtra(extraPrefix + "FILENAME", "");
		return intent;
	}

	private ServiceController<? extends IntentService> start(Intent intent)
	{
		// Targets the row's manager class. A new service is built for every intent, and start id 1
		// hands the intent to the worker thread.
		intent.setClass(context, managerClass);
		broadcasts.clear();
		ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass, intent).create();
		controller.startCommand(0, 1);
		return controller;
	}

	private Intent run(Intent intent)
	{
		start(intent);
		return await();
	}

	/** Waits for the manager's worker thread to broadcast, delivering on the main looper. */
	private Intent await()
	{
		AppHost.waitUntil(() -> !broadcasts.isEmpty());
		// Exactly one result is expected; a second broadcast that has already arrived fails this
		// check.
		assertEquals("broadcasts", 1, broadcasts.size());
		return broadcasts.get(0);
	}
}
