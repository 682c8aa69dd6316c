/*
 * Runs each of the three podcast launcher screens end to end against a local FeedHost serving
 * stubs/feeds, with one parameter row per screen. Each row pairs the screen with its episode
 * activity, the episode titles its feed should list, and the screen's own factory for a playback
 * PendingIntent. open pumps the main looper and then runs each queued *_PlaylistManager service by
 * hand, because Robolectric only records started services. The managers keep their playlist in
 * static state, so setUp and tearDown clear it to keep one test from seeing another's playlist.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.BrimeVik.Joyce.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import feedhost.FeedHost;

/**
 * The three podcast screens from their launcher entry, against the stub feed host: the manager
 * services they start are run as the system would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest
{
	/**
	 * The three screens name their intent factory differently but share this signature. One method
	 * reference per row lets the autoplay test call all of them the same way.
	 */
	interface PlayIntentFactory
	{
		PendingIntent create(Context context, Playlist playlist, int trackIndex, String title, int requestCode);
	}

	/**
	 * "{0}" names each run after the screen class in the first column.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
			{ Podcast34903.class, Podcast34903_Episode.class, new String[] { "Morning Walk", "River Talk" },
				(PlayIntentFactory) Podcast34903::createAutoPlayIntent },
			{ Podcast34904.class, Podcast34904_Episode.class, new String[] { "First Chapter", "Second Chapter", "Third Chapter" },
				(PlayIntentFactory) Podcast34904::getEpisodePendingIntent },
			{ Podcast34905.class, Podcast34905_Episode.class, new String[] { "Week One", "Week Two" },
				(PlayIntentFactory) Podcast34905::createPlayPendingIntent },
		});
	}

	private final Class<? extends PodcastActivity> screenClass;
	private final Class<?> episodeClass;
	private final String[] feedTitles;
	private final PlayIntentFactory playIntentFactory;
	private Application app;
	private FeedHost host;

	public PodcastScreensTest(Class<? extends PodcastActivity> screenClass, Class<?> episodeClass, String[] feedTitles,
			PlayIntentFactory playIntentFactory)
	{
		this.screenClass = screenClass;
		this.episodeClass = episodeClass;
		this.feedTitles = feedTitles;
		this.playIntentFactory = playIntentFactory;
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// DEFAULT_PORT is fixed, so each test must stop the host before the next one starts, or
		// the next start cannot bind.
		host = FeedHost.start(FeedHost.DEFAULT_PORT, new File("stubs/feeds"));
		setManagerPlaylist(screenClass, null);
	}

	@After
	public void tearDown()
	{
		// Tests that stop the host themselves set it to null, so it is not stopped twice.
		if (host != null)
			host.stop();
		setManagerPlaylist(screenClass, null);
	}

	@Test
	public void showsTheFeedsEpisodes()
	{
		PodcastActivity screen = open(screenClass).get();

		assertEquals(Arrays.asList(feedTitles), listed(screen));
		// The screen is expected to save the loaded playlist to a file named after the screen
		// class in the app's files folder, for example Podcast34903.m3u.
		assertTrue(new File(app.getFilesDir(), screenClass.getSimpleName() + ".m3u").exists());
	}

	@Test
	public void tappingAnEpisodeOpensItsEpisodeScreenOnIt()
	{
		PodcastActivity screen = open(screenClass).get();

		// Position 1 is the second episode. The started intent must carry TRACK_INDEX 1, and the
		// episode screen must show feedTitles[1].
		shadowOf((ListView) screen.findViewById(R.id.podcast_list)).performItemClick(1);

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(episodeClass.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
		// The episode screen binds the two services it starts.
		AppHost.bindPlayer(Robolectric.buildService(AudioService.class).create().get(),
				Robolectric.buildService(AudioCacheService.class).create().get());
		// The episode screen is built from the captured intent, so it reads the same extras the
		// list screen put in.
		android.app.Activity episode = Robolectric.buildActivity(episodeClass.asSubclass(android.app.Activity.class), next)
				.setup().get();
		assertEquals(feedTitles[1], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void secondStartListsTheSavedEpisodesWithoutTheHost()
	{
		// The first open goes through the whole lifecycle and saves the playlist. The host is then
		// stopped and the static playlist cleared, so the second open can only list what was saved
		// to file.
		open(screenClass).pause().stop().destroy();
		host.stop();
		host = null;
		setManagerPlaylist(screenClass, null);

		PodcastActivity screen = open(screenClass).get();

		assertEquals(Arrays.asList(feedTitles), listed(screen));
		// Saved with its owner, by which the episode screens adopt the player's playlist.
		assertEquals(episodeClass.getName(), getManagerPlaylist(screenClass).ownerClassName);
	}

	@Test
	public void anUnreachableFeedWithNothingSavedShowsTheFailure()
	{
		host.stop();
		host = null;

		PodcastActivity screen = open(screenClass).get();

		// With no host and no saved file, the list is empty and the empty view carries the
		// load-failure text.
		assertEquals(Arrays.asList(), listed(screen));
		assertEquals(app.getString(R.string.podcast_unable_to_load_episodes),
				((TextView) screen.findViewById(R.id.podcast_list_empty)).getText().toString());
	}

	@Test
	public void autoPlayIntentPlaysItsTrack() throws Exception
	{
		open(screenClass);
		Playlist playlist = getManagerPlaylist(screenClass);
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		AppHost.bind(audio, null);
		AudioItem track = playlist.getItem(1);
		// Robolectric's media player only prepares sources it has media info for. This gives the
		// track a duration of 60000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(track.uri)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));

		// Track index 1 and its title are passed so that the resulting PLAY intent names the
		// second track.
		PendingIntent autoPlay = playIntentFactory.create(app, playlist, 1, track.title, 7);
		idle();
		// What AudioCacheService does once the download has ended.
		autoPlay.send();
		Intent play = shadowOf(app).getNextStartedService();
		// Services started ahead of the PLAY intent are skipped. The PLAY intent is then delivered
		// to the service by hand, because Robolectric does not run started services.
		while (!"com.BrimeVik.Joyce.audio.action.PLAY".equals(play.getAction()))
			play = shadowOf(app).getNextStartedService();
		audio.onStartCommand(play, 0, 1);
		idle();

		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(1, audio.currentTrackIndex);
		assertEquals(track.uri, audio.getCurrentItem().uri);
	}

	///////////////////////////////////////////////////////////////////////
	/** Starts the screen and runs every manager request it makes until none is left. */
	static <T extends PodcastActivity> ActivityController<T> open(Class<T> screenClass)
	{
		// setup runs create, start and resume, so any manager requests made during them are
		// already queued when runManagers drains them.
		ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
		runManagers();
		return controller;
	}

	static void runManagers()
	{
		Application app = RuntimeEnvironment.getApplication();
		idle();
		Intent intent;
		// Each started service is taken off the queue once, and intents for other services are
		// dropped without being run. The looper is drained after each one, so requests that a
		// manager starts in turn are picked up by the next pass.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager"))
			{
				try
				{
					Class<? extends IntentService> manager = Class.forName(name).asSubclass(IntentService.class);
					IntentService service = Robolectric.buildService(manager, intent).create().get();
					// onHandleIntent is looked up on the manager class itself and called directly,
					// because building the service with create does not deliver the intent. A
					// missing method or a failed call turns into a test failure.
					manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
				}
				catch (ReflectiveOperationException e)
				{
					throw new AssertionError(e);
				}
			}
			idle();
		}
	}

	static List<String> listed(PodcastActivity screen)
	{
		ListView list = (ListView) screen.findViewById(R.id.podcast_list);
		List<String> titles = new ArrayList<String>();
		// A missing adapter counts as an empty list. Items are read through String.valueOf, so
		// their text form must be the episode title.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add(String.valueOf(list.getAdapter().getItem(i)));
		return titles;
	}

	static Playlist getManagerPlaylist(Class<?> screenClass)
	{
		// The manager for 34903 names its accessor getLoadedPlaylist, while the other two use
		// getCurrentPlaylist. Any class other than the first two falls through to Podcast34905.
		if (screenClass == Podcast34903.class)
			return Podcast34903_PlaylistManager.getLoadedPlaylist();
		if (screenClass == Podcast34904.class)
			return Podcast34904_PlaylistManager.getCurrentPlaylist();
		return Podcast34905_PlaylistManager.getCurrentPlaylist();
	}

	/** A new process: the managers hold no playlist. */
	static void setManagerPlaylist(Class<?> screenClass, Playlist playlist)
	{
		// Uses the same class tests and the same fall-through to Podcast34905 as
		// getManagerPlaylist.
		if (screenClass == Podcast34903.class)
			Podcast34903_PlaylistManager.setLoadedPlaylist(playlist);
		else if (screenClass == Podcast34904.class)
			Podcast34904_PlaylistManager.setCurrentPlaylist(playlist);
		else
			Podcast34905_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
