/*
 * Checks, without the app running, the parsing and save-load rules that the playlist code relies
 * on. Feed date strings go through DateParser, and duration strings and typed entries go through
 * Playlist.PlaylistExpander. A whole playlist is written to an app file and read back through
 * Playlist.PlaylistLoader. Robolectric supplies the Context that the loader's save and load need.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of feed dates and durations, non-feed entries and the playlist file's text. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
	@Test
	public void feedDatesParseInEachZoneFormAndOthersGiveNull()
	{
		assertEquals(1717401600000L, DateParser.parse("Mon, 03 Jun 2024 08:00:00 +0000").getTime());
		assertEquals(1717525800000L, DateParser.parse("Tue, 04 Jun 2024 18:30:00 GMT").getTime());
		// 12:00 at +0200 must be the same instant as 10:00 in the Z form on the next line, so the
		// offset is applied and not dropped.
		assertEquals(1717754400000L, DateParser.parse("Fri, 07 Jun 2024 12:00:00 +0200").getTime());
		assertEquals(1717754400000L, DateParser.parse("2024-06-07T10:00:00Z").getTime());
		assertNull(DateParser.parse("next Tuesday"));
		// A valid date followed by extra text is rejected whole, not read up to where the date
		// ends.
		assertNull(DateParser.parse("Mon, 03 Jun 2024 08:00:00 +0000 and more"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void durationsReadSecondsMinutesAndHours()
	{
		// Worked values: "25:40" is 25 × 60 + 40 = 1540 seconds and "00:12:30" is 12 × 60 + 30 =
		// 750. Text that is not a number gives 0 rather than an exception.
		assertEquals(Arrays.asList(1845, 1540, 750, 0),
				Arrays.asList(Playlist.PlaylistExpander.parseDuration("1845"),
						Playlist.PlaylistExpander.parseDuration("25:40"),
						Playlist.PlaylistExpander.parseDuration("00:12:30"),
						Playlist.PlaylistExpander.parseDuration("n/a")));
	}

	@Test
	public void otherTrackTypesBecomeOneTrackEachAndAnUnknownTypeFails()
	{
		// The four arrays run in parallel, one index per entry: path, title, description, type.
		// "LOCAL_FILE" and "live_stream" show that both upper and lower case type names are
		// accepted.
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
				new String[] { "/sdcard/a.mp3", "http://127.0.0.1:1/live" },
				new String[] { "A", "Live" }, new String[] { "a file", "a stream" },
				new String[] { "LOCAL_FILE", "live_stream" }).build();

		assertEquals(2, playlist.size());
		assertEquals(Arrays.asList(true, "A", "a file"),
				Arrays.asList(playlist.getItem(0).isLocalFile(), playlist.getItem(0).title, playlist.getItem(0).description));
		assertEquals(true, playlist.getItem(1).isLiveStream());
		// A single entry of an unknown type makes build return null for the whole playlist, not a
		// playlist without that entry.
		assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[] { "x" },
				new String[] { "x" }, new String[] { "x" }, new String[] { "VIDEO" }).build());
	}

	@Test
	public void savedTextWithLineBreaksAndBackslashesLoadsBackUnchanged() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist("id", "Name, with comma");
		// A real line break sits next to a literal backslash and n, so the saved text must keep
		// the two apart for the round trip to hold.
		playlist.description = "two\nlines\\n";
		AudioItem item = new AudioItem(AudioItem.Type.LOCAL_RESOURCE, "raw/a");
		item.title = "T, 1";
		item.description = "line one\r\nline \\ two";
		playlist.add(item);
		new Playlist.PlaylistLoader(playlist).save(context, "p.m3u");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.m3u");
		Playlist loaded = loader.toPlaylist(context);

		// The artist was never set and must come back as null, not as an empty string. The
		// resource type must survive the round trip as well.
		assertEquals(Arrays.asList(playlist.name, playlist.description, item.title, item.description, null, true),
				Arrays.asList(loaded.name, loaded.description, loaded.getItem(0).title, loaded.getItem(0).description,
						loaded.getItem(0).artist, loaded.getItem(0).isLocalResource()));
	}
}
