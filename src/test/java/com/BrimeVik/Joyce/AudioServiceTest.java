/*
 * AudioService is tested as the episode screens drive it, with Robolectric's ShadowMediaPlayer in
 * place of real playback: the media info or exception registered for each data source decides
 * whether preparing succeeds and how long a track lasts. Start intents carry TRACK_INDEX,
 * PLAYER_TYPE and SEEK_TO, and every broadcast that passes the screens' filter is collected in
 * order; states() and last() read that list, and tests clear it after setup steps so they assert
 * only what the step under test sent. Simulated time passes through idleFor on the main looper,
 * which is what makes tracks end and scheduled errors fire.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.BrimeVik.Joyce.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the episode screens drive it: bound, handed a playlist, sent the actions, its
 * broadcasts read through the screens' filter.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String B = "com.BrimeVik.Joyce.broadcast.";
	private static final String X = "com.BrimeVik.Joyce.extra.";
	/**
	 * ShadowMediaPlayer matches these URIs against the media info each test registers; no server
	 * answers them.
	 */
	private static final String URI0 = "http://127.0.0.1/feed/one.mp3";
	private static final String URI1 = "http://127.0.0.1/feed/two.mp3";

	private final List<Intent> broadcasts = new ArrayList<>();
	private BroadcastReceiver receiver;
	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * The playlist the service is handed in setUp; tests read its playbackState and current index
	 * as the service updates them.
	 */
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(B + "POSITION_CHANGED");
		filter.addAction(B + "TRACK_CHANGED");
		filter.addAction(B + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = AppHost.collect(broadcasts, filter);

		playlist = newPlaylist();
		// Built directly instead of through AppHost: these tests deliver every start intent
		// themselves, through send().
		controller = Robolectric.buildService(AudioService.class).create();
		// As an episode screen does on connecting.
		service = ((ServiceBinder<AudioService>) controller.get().onBind(null)).serviceReference.get();
		service.setPlaylist(playlist);
		// 2 matches the PLAYER_TYPE that send() puts in each play intent and the value the
		// STATE_CHANGED check expects.
		service.playerType = 2;
		service.setAutoPlay(true);
	}

	@After
	public void tearDown() {
		controller.destroy();
		// Playback consults the static cache map, so clearing it keeps the entry from
		// aDownloadedTrackPlaysFromItsCachedFile out of later tests.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private static Playlist newPlaylist() {
		Playlist list = new Playlist("podcast", "Podcast");
		AudioItem one = new AudioItem(AudioItem.Type.REMOTE_FILE, URI0);
		one.title = "One";
		AudioItem two = new AudioItem(AudioItem.Type.REMOTE_FILE, URI1);
		two.title = "Two";
		list.add(one);
		list.add(two);
		return list;
	}

	private void media(String uri, int durationMs) {
		// The second MediaInfo value is the preparation delay; at 0, prepare completes on the next
		// idle of the looper.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	private void send(String action, int trackIndex, int seekTo) {
		Intent intent = new Intent("com.BrimeVik.Joyce.audio.action." + action, null, app, AudioService.class);
		// A negative index sends the action with no extras, which is how PAUSE and STOP are sent.
		if (trackIndex >= 0) {
			intent.putExtra(X + "TRACK_INDEX", trackIndex);
			intent.putExtra(X + "PLAYER_TYPE", 2);
			intent.putExtra(X + "SEEK_TO", seekTo);
		}
		controller.withIntent(intent).startCommand(0, 1);
		// Runs what the action posted to the main looper, such as the prepare callbacks, before
		// the test asserts.
		idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Keeps the STATE extras in the order they were broadcast, so a test can compare the
			// whole sequence as one string.
			if ((B + "STATE_CHANGED").equals(intent.getAction()))
				states.add(intent.getStringExtra(X + "STATE"));
		}
		return states;
	}

	private Intent last(String action) {
		Intent found = null;
		// Scans the whole list so the latest matching broadcast wins; null means the action was
		// never sent.
		for (Intent intent : broadcasts) {
			if ((B + action).equals(intent.getAction()))
				found = intent;
		}
		return found;
	}

	private void playFirstTrack() {
		media(URI0, 60000);
		send("PLAY", 0, 0);
		// Tests that start from a playing track assert only what follows this point.
		broadcasts.clear();
	}

	@Test
	public void playPreparesThenPlaysTheStreamAtSeekTo() {
		media(URI0, 60000);
		send("PLAY", 0, 5000);

		// Two state broadcasts: Preparing while the source loads, then Playing once it is prepared
		// and started.
		assertEquals("[Preparing, Playing]", states().toString());
		Intent state = last("STATE_CHANGED");
		assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
		AudioItem item = state.getParcelableExtra(X + "CURRENT_ITEM");
		assertTrue(item.isSameItem(playlist.getItem(0)));
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertTrue(service.isPrepared());
		assertTrue(service.isStreaming());
		assertEquals(60000, service.getDuration());
		// The position equals SEEK_TO because no simulated time has passed since the start.
		assertEquals(5000, service.getCurrentPosition());
	}

	@Test
	public void pauseThenPlayResumesTheSamePlayer() {
		playFirstTrack();
		send("PAUSE", -1, 0);
		assertEquals("[Paused]", states().toString());
		assertTrue(service.isPaused());
		// Pausing also sends the position, tagged with the track's URI under FILE.
		assertEquals(URI0, last("POSITION_CHANGED").getStringExtra(X + "FILE"));

		broadcasts.clear();
		send("PLAY", 0, 1000);
		assertEquals("[Playing]", states().toString());
		// Only Playing is sent again, with no Preparing, and the SEEK_TO of the new PLAY sets the
		// position.
		assertEquals(1000, service.getCurrentPosition());
	}

	@Test
	public void stopLetsTheTrackGo() {
		playFirstTrack();
		send("STOP", -1, 0);

		assertEquals("[Stopped]", states().toString());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
		assertFalse(service.isPrepared());
		// After a stop the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void seekToBroadcastsThePosition() {
		playFirstTrack();
		service.seekTo(30000);
		// The POSITION_CHANGED broadcast arrives only once the looper has run.
		idle();

		Intent position = last("POSITION_CHANGED");
		assertEquals(URI0, position.getStringExtra(X + "FILE"));
		assertEquals(30000, position.getIntExtra(X + "SEEK_POSITION", 0));
		assertEquals(30000, service.getCurrentPosition());
	}

	@Test
	public void theEndOfATrackPlaysTheNextOne() {
		media(URI0, 2000);
		media(URI1, 60000);
		send("PLAY", 0, 0);
		broadcasts.clear();
		// 2500 ms of simulated time runs past the end of the 2000 ms track, which fires
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
		assertEquals(1, service.currentTrackIndex);
		assertEquals(1, playlist.getCurrentIndex());
		// The next track goes through Preparing and Playing again, just as the first one did.
		assertEquals("[Preparing, Playing]", states().toString());
		AudioItem item = last("STATE_CHANGED").getParcelableExtra(X + "CURRENT_ITEM");
		assertTrue(item.isSameItem(playlist.getItem(1)));
	}

	@Test
	public void withoutAutoPlayTheNextTrackWaitsStopped() {
		service.setAutoPlay(false);
		media(URI0, 2000);
		send("PLAY", 0, 0);
		broadcasts.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
		// Without autoplay the index still moves to the next track, but the service stops instead
		// of preparing it.
		assertEquals("[Stopped]", states().toString());
		assertFalse(service.isPrepared());
	}

	@Test
	public void theEndOfTheLastTrackStops() {
		media(URI1, 2000);
		send("PLAY", 1, 0);
		broadcasts.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		// Track 1 is the last one, so completion sends no TRACK_CHANGED.
		assertEquals(null, last("TRACK_CHANGED"));
		assertEquals("[Stopped]", states().toString());
		// The index stays on the finished last track.
		assertEquals(1, service.currentTrackIndex);
	}

	@Test
	public void aDownloadedTrackPlaysFromItsCachedFile() {
		// The map gives URI0 a pinned path, which is what marks it as downloaded, and is installed
		// as the static audio_cache.dat map that playback reads.
		AudioCacheMap map = new AudioCacheMap(null);
		String path = map.createPath(URI0);
		map.setPath(URI0, path);
		map.setPinned(URI0, true);
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		// Only the file is playable: streaming the URI would fail.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(URI0)), new IOException("offline"));
		send("PLAY", 0, 0);

		assertTrue(service.isPlaying());
		assertTrue(service.isPlayingFromCache());
		assertFalse(service.isStreaming());
	}

	@Test
	public void aLocalFilePlaysDirectly() {
		// A LOCAL_FILE item is registered by its path, with no Uri parsing.
		AudioItem local = new AudioItem(AudioItem.Type.LOCAL_FILE, "/sdcard/Music/local.mp3");
		Playlist list = new Playlist("local", "Local");
		list.add(local);
		service.setPlaylist(list);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		send("PLAY", 0, 0);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertFalse(service.isPlayingFromCache());
	}

	@Test
	public void aFailingSourceBroadcastsError() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(URI0)), new IOException("unreachable"));
		send("PLAY", 0, 0);

		// The data source throws while the track is being set up, so Preparing is followed by
		// Stopped, and ERROR is the last broadcast of all.
		assertEquals("[Preparing, Stopped]", states().toString());
		assertEquals(URI0, last("ERROR").getStringExtra(X + "FILE"));
		assertEquals(B + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
		assertFalse(service.isPrepared());
	}

	@Test
	public void aPlayerErrorWhilePlayingBroadcastsError() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// An error scheduled 1000 ms into playback; 1500 ms of looper time reaches it.
		info.scheduleErrorAtOffset(1000, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(URI0)), info);
		send("PLAY", 0, 0);
		broadcasts.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		assertEquals("[Stopped]", states().toString());
		assertEquals(URI0, last("ERROR").getStringExtra(X + "FILE"));
	}

	@Test
	public void aFreshlyLoadedCopyReachesAnIdleServiceOnly() {
		Playlist fresh = newPlaylist();
		// While the service is idle, the loaded copy replaces its playlist as the very same
		// object.
		AudioService.onPlaylistLoaded(fresh);
		idle();
		assertSame(fresh, service.getPlaylist());

		playFirstTrack();
		// Once a track is playing, another loaded copy is ignored and the service keeps the
		// earlier one.
		AudioService.onPlaylistLoaded(newPlaylist());
		idle();
		assertSame(fresh, service.getPlaylist());
	}

	@Test
	public void anExpandedPlaylistIsLetGoWhenIdle() {
		// An expanded playlist does not replace the playlist of an idle service; it leaves the
		// service with none.
		AudioService.onPlaylistExpanded(newPlaylist());
		idle();
		assertEquals(null, service.getPlaylist());
	}
}
