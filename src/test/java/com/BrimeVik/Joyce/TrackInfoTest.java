/*
 * Opens the episode list of Podcast34904 or Podcast34905, asks for Track info on the second
 * episode and reads the dialog that follows. Each parameter row gives the metadata key for the
 * dialog's fourth field, the value to plant for it, and whether the last field shows the episode's
 * path or its description. Tags are planted in Robolectric's ShadowMediaMetadataRetriever under
 * the episode's uri, so the screen must hand the retriever that exact string. Dialog 3 is the
 * loading dialog and dialog 2 the info dialog, and the helpers at the end walk from the first to
 * the second.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import feedhost.FeedHost;

/**
 * Track info from the episode list's context menu on Podcast34904 (genre, path) and Podcast34905
 * (year, description), against the stub feed host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
			{ Podcast34904.class, MediaMetadataRetriever.METADATA_KEY_GENRE, "Drama", true },
			{ Podcast34905.class, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024", false },
		});
	}

	private final Class<? extends PodcastActivity> screenClass;
	private final int detailKey;
	private final String detail;
	private final boolean showsPath;
	private FeedHost host;
	private PodcastActivity screen;
	private AudioItem episode;

	public TrackInfoTest(Class<? extends PodcastActivity> screenClass, int detailKey, String detail, boolean showsPath)
	{
		this.screenClass = screenClass;
		this.detailKey = detailKey;
		this.detail = detail;
		this.showsPath = showsPath;
	}

	@Before
	public void openList() throws Exception
	{
		host = FeedHost.start(FeedHost.DEFAULT_PORT, new File("stubs/feeds"));
		PodcastScreensTest.setManagerPlaylist(screenClass, null);
		// visible() gives the list laid-out child views, which chooseTrackInfo needs to open the
		// menu on child 1.
		screen = PodcastScreensTest.open(screenClass).visible().get();
		// Item 1 is the episode whose row is child 1 of the list in chooseTrackInfo.
		episode = PodcastScreensTest.getManagerPlaylist(screenClass).getItem(1);
	}

	@After
	public void tearDown()
	{
		if (host != null)
			host.stop();
		PodcastScreensTest.setManagerPlaylist(screenClass, null);
	}

	@Test
	public void showsTheTagsOfAnEpisode() throws Exception
	{
		// Only artist, album and the row's detail key are planted. Fields without a tag are
		// expected to show as empty text, as the next test checks.
		ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
		ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stories");
		ShadowMediaMetadataRetriever.addMetadata(episode.uri, detailKey, detail);

		Dialog info = askForTrackInfo();

		assertEquals(Arrays.asList(episode.title, "Ann Lee", "Stories", detail, showsPath ? episode.path : episode.description),
				fields(info));
	}

	@Test
	public void showsTheTitleWithBlankFieldsWhenTheEpisodeHasNoTags() throws Exception
	{
		Dialog info = askForTrackInfo();

		// Without tags, the title still comes from the episode itself rather than from the file.
		assertEquals(Arrays.asList(episode.title, "", "", "", showsPath ? episode.path : episode.description), fields(info));
	}

	@Test
	public void anUnreachableSourceClosesTheLoadingDialogWithAToast() throws Exception
	{
		host.stop();
		host = null;

		// Stopping the host makes the source unreachable. The failure arrives later, so the toast
		// is polled for rather than read at once.
		chooseTrackInfo();
		AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null);

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The loading dialog must be gone after a failure too, not only after success.
		assertNull(shadowOf(screen).getDialogById(3));
	}

	///////////////////////////////////////////////////////////////////////
	/** Chooses Track info in the context menu of the second episode: the loading dialog shows. */
	private Dialog chooseTrackInfo()
	{
		ListView list = (ListView) screen.findViewById(R.id.podcast_list);
		// Opens the context menu on the second visible row. The menu shows as the latest alert
		// dialog, and its first item is taken to be Track info.
		assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
		shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog loading = shadowOf(screen).getDialogById(3);
		assertTrue(loading instanceof ProgressDialog);
		assertTrue(loading.isShowing());
		return loading;
	}

	/** Waits for the track info dialog that follows the loading dialog. */
	private Dialog askForTrackInfo() throws Exception
	{
		Dialog loading = chooseTrackInfo();
		// The wait ends as soon as any dialog other than the loading one has shown. The checks
		// below then pin it down to dialog 2.
		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != loading);
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	private static List<String> fields(Dialog info)
	{
		// The order of the fields is title, artist, album, detail, source, which is the order the
		// tests' expected lists use.
		return Arrays.asList(text(info, R.id.track_info_title), text(info, R.id.track_info_artist),
				text(info, R.id.track_info_album), text(info, R.id.track_info_detail), text(info, R.id.track_info_source));
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
