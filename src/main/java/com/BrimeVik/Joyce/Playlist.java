/*
 * Keeps a podcast's tracks in order with its display fields and its playback place (index,
 * position, repeat, shuffle, state). PlaylistLoader writes all of this except the state to an
 * extended M3U file in the app's private files and reads it back into a new Playlist.
 * PlaylistExpander builds one from parallel arrays, fetching and parsing RSS feeds for PODCAST
 * entries. Both carry a State that another thread may set to CANCELLED, both hand out a result
 * only once it is DONE, and both fill the private items list directly.
 */
package com.BrimeVik.Joyce;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A podcast's tracks, with the playback place that AudioService keeps in it. The PlaylistManagers
 * read and write it with PlaylistLoader, and build it from the podcast's arrays with
 * PlaylistExpander.
 */
public class Playlist
{
	public String					id;
	public String					name;
	public String					author;
	public String					imageUrl;
	public String					description;
	public String					category;
	public String					link;
	/** The class name of the screen that plays this playlist. */
	public String					ownerClassName;
	/** A name that the owning screen's class name contains. */
	public String					ownerName;
	public int						repeatMode;
	/**
	 * Not bounded to the list: getCurrentItem returns null when it points past the end, for
	 * example 3 with three tracks.
	 */
	public int						currentIndex;
	public boolean					shuffle;
	/** Position in the current track, ms. */
	public int						currentPosition;
	/**
	 * Not written to the playlist file, so a loaded playlist starts as Stopped.
	 */
	public AudioService.PlaybackState	playbackState		= AudioService.PlaybackState.Stopped;
	/**
	 * Only appended to here; the nested loader and expander reach it directly.
	 */
	private final List<AudioItem>	items				= new ArrayList<AudioItem>();

	public Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int size()
	{
		return items.size();
	}

	/** Returns the track at index, or null when the index is out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public void add(AudioItem item)
	{
		items.add(item);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** True when other has the same id and the same tracks in the same order. */
	public boolean isSamePlaylist(Playlist other)
	{
		// Ids compare null-safely and sizes must match before tracks are compared; name, position
		// and the other fields are ignored.
		if (other == null ||
			!(id == null ? other.id == null : id.equals(other.id)) ||
			other.size() != size())
			return false;

		for (int i = 0; i < items.size(); i++)
		{
			// Compared position by position, so the same tracks in another order make a different
			// playlist.
			if (!items.get(i).isSameItem(other.items.get(i)))
				return false;
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////////
	/**
	 * Reads and writes a playlist file in the app's private files. The file is an extended M3U
	 * list: each track's uri on a line of its own, after an #EXTINF line (seconds, title) and
	 * #X- lines for the other fields; #X- lines before the first track hold the playlist's fields.
	 * Text is written with backslash escapes for backslash, line feed and carriage return.
	 */
	public static class PlaylistLoader
	{
		/**
		 * PlaylistExpander reuses this enum for its own state.
		 */
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private static final String HEADER = "#EXTM3U";

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile State	state			= State.PENDING;
		/** When the file loaded was last written, ms since the epoch. */
		public long				timestampMillis;
		/**
		 * Given to the constructor for save, or replaced by a completed load.
		 */
		private Playlist		playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean hasFailed()
		{
			return state == State.FAILED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/** Returns the playlist loaded, or null unless a load has completed. */
		public Playlist toPlaylist(Context context)
		{
			return state == State.DONE ? playlist : null;
		}

		/**
		 * Reads fileName. Throws FileNotFoundException when there is no such file. A file that is
		 * not a playlist file leaves the loader FAILED; a cancel leaves it CANCELLED.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			// A loader cancelled before it ran stays CANCELLED and reads nothing.
			if (state == State.CANCELLED)
				return;
			state = State.RUNNING;

			BufferedReader reader = null;
			try
			{
				// A missing file throws here; the IOException catch then marks FAILED and
				// rethrows.
				reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
				// The file's modification time, or 0 if it cannot be read.
				timestampMillis = context.getFileStreamPath(fileName).lastModified();

				// The first line must be exactly the header; a file with no lines gives null here
				// and fails.
				if (!HEADER.equals(reader.readLine()))
				{
					failUnlessCancelled();
					return;
				}

				// Id and name stay null unless #X-ID and #X-NAME tags appear before the first
				// track.
				Playlist result = new Playlist(null, null);
				AudioItem item = null;
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (state == State.CANCELLED)
						return;

					// '#EXTINF:' is 8 characters. '#EXTINF:125,Part 1' gives 125 seconds and the
					// title 'Part 1'; '#EXTINF:-1' with no comma gives -1 and no title; a
					// non-number throws and fails the load.
					if (line.startsWith("#EXTINF:"))
					{
						item = new AudioItem(AudioItem.Type.REMOTE_FILE, null);
						String info = line.substring(8);
						int comma = info.indexOf(',');
						item.durationSeconds = Integer.parseInt(comma < 0 ? info : info.substring(0, comma));
						item.title = comma < 0 ? null : unescape(info.substring(comma + 1));
					}
					else if (line.startsWith("#X-"))
					{
						// The key runs up to the first colon and the value keeps any later colons,
						// as in URLs; a line with no colon throws and fails the load.
						int colon = line.indexOf(':');
						String key = line.substring(3, colon);
						String value = unescape(line.substring(colon + 1));
						// An item exists only between #EXTINF and its uri line, so tags there
						// belong to the track and tags anywhere else set playlist fields.
						if (item != null)
							item = setItemField(item, key, value);
						else
							setPlaylistField(result, key, value);
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						// Any other line that is not blank and not a comment is a track uri;
						// without a preceding #EXTINF it still becomes a REMOTE_FILE track with
						// the default duration and title.
						if (item == null)
							item = new AudioItem(AudioItem.Type.REMOTE_FILE, null);
						item.uri = unescape(line);
						result.add(item);
						item = null;
					}
				}

				// A cancel that came during the last lines still wins over DONE.
				if (state == State.CANCELLED)
					return;
				// The stored playlist is replaced only by a completed read.
				playlist = result;
				state = State.DONE;
			}
			catch (RuntimeException e)
			{
				// A malformed number or tag
				failUnlessCancelled();
			}
			catch (IOException e)
			{
				failUnlessCancelled();
				throw e;
			}
			finally
			{
				if (reader != null)
					reader.close();
			}
		}

		/** Writes the playlist given to the constructor to fileName, replacing it. */
		public void save(Context context, String fileName) throws IOException
		{
			// Any state, CANCELLED included, is overwritten: save does not check for a cancel.
			state = State.RUNNING;

			Writer writer = null;
			try
			{
				// MODE_PRIVATE replaces any earlier contents of the file.
				writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
				writer.write(HEADER + "\n");
				// Playlist tags go before the first #EXTINF so that load assigns them to the
				// playlist, not to a track.
				writeTag(writer, "ID", playlist.id);
				writeTag(writer, "NAME", playlist.name);
				writeTag(writer, "AUTHOR", playlist.author);
				writeTag(writer, "IMAGE-URL", playlist.imageUrl);
				writeTag(writer, "DESCRIPTION", playlist.description);
				writeTag(writer, "CATEGORY", playlist.category);
				writeTag(writer, "LINK", playlist.link);
				writeTag(writer, "OWNER-CLASS-NAME", playlist.ownerClassName);
				writeTag(writer, "OWNER-NAME", playlist.ownerName);
				// Numbers and the boolean are written with String.valueOf and read back with
				// parseInt and parseBoolean.
				writeTag(writer, "REPEAT-MODE", String.valueOf(playlist.repeatMode));
				writeTag(writer, "CURRENT-INDEX", String.valueOf(playlist.currentIndex));
				writeTag(writer, "SHUFFLE", String.valueOf(playlist.shuffle));
				writeTag(writer, "CURRENT-POSITION", String.valueOf(playlist.currentPosition));

				for (AudioItem item : playlist.items)
				{
					// A comma in the title is kept: load splits at the first comma, and the
					// duration never holds one.
					writer.write("#EXTINF:" + item.durationSeconds + "," + (item.title == null ? "" : escape(item.title)) + "\n");
					// TYPE must come right after #EXTINF: on load it replaces the item, copying
					// only uri, title and duration, so tags written before it would be lost.
					writeTag(writer, "TYPE", item.type.name());
					writeTag(writer, "PATH", item.path);
					writeTag(writer, "DESCRIPTION", item.description);
					writeTag(writer, "ARTIST", item.artist);
					writeTag(writer, "ALBUM", item.album);
					writeTag(writer, "PUB-DATE", item.pubDate);
					// The uri line closes the track on load.
					writer.write(escape(item.uri) + "\n");
				}
				// Closed inside try so a flush failure is thrown and marks FAILED; clearing writer
				// keeps finally from closing it twice.
				writer.close();
				writer = null;
				state = State.DONE;
			}
			catch (IOException e)
			{
				state = State.FAILED;
				throw e;
			}
			finally
			{
				if (writer != null)
					writer.close();
			}
		}

		private void failUnlessCancelled()
		{
			if (state != State.CANCELLED)
				state = State.FAILED;
		}

		/**
		 * Null fields write no line, so load leaves them at their defaults.
		 */
		private static void writeTag(Writer writer, String key, String value) throws IOException
		{
			if (value != null)
				writer.write("#X-" + key + ":" + escape(value) + "\n");
		}

		/**
		 * Unknown keys are ignored; a number that does not parse throws and fails the load.
		 */
		private static void setPlaylistField(Playlist playlist, String key, String value)
		{
			if ("ID".equals(key))
				playlist.id = value;
			else if ("NAME".equals(key))
				playlist.name = value;
			else if ("AUTHOR".equals(key))
				playlist.author = value;
			else if ("IMAGE-URL".equals(key))
				playlist.imageUrl = value;
			else if ("DESCRIPTION".equals(key))
				playlist.description = value;
			else if ("CATEGORY".equals(key))
				playlist.category = value;
			else if ("LINK".equals(key))
				playlist.link = value;
			else if ("OWNER-CLASS-NAME".equals(key))
				playlist.ownerClassName = value;
			else if ("OWNER-NAME".equals(key))
				playlist.ownerName = value;
			else if ("REPEAT-MODE".equals(key))
				playlist.repeatMode = Integer.parseInt(value);
			else if ("CURRENT-INDEX".equals(key))
				playlist.currentIndex = Integer.parseInt(value);
			else if ("SHUFFLE".equals(key))
				playlist.shuffle = Boolean.parseBoolean(value);
			else if ("CURRENT-POSITION".equals(key))
				playlist.currentPosition = Integer.parseInt(value);
		}

		/** Returns the item with the field set; TYPE gives a new item of that type. */
		private static AudioItem setItemField(AudioItem item, String key, String value)
		{
			if ("TYPE".equals(key))
			{
				// An unknown type name throws IllegalArgumentException, which fails the load.
				AudioItem typed = new AudioItem(AudioItem.Type.valueOf(value), item.uri);
				typed.title = item.title;
				typed.durationSeconds = item.durationSeconds;
				return typed;
			}
			if ("PATH".equals(key))
				item.path = value;
			else if ("DESCRIPTION".equals(key))
				item.description = value;
			else if ("ARTIST".equals(key))
				item.artist = value;
			else if ("ALBUM".equals(key))
				item.album = value;
			else if ("PUB-DATE".equals(key))
				item.pubDate = value;
			return item;
		}

		private static String escape(String text)
		{
			// Backslashes are replaced first; if that came later, the backslash added for a line
			// feed would be doubled again.
			return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
		}

		private static String unescape(String text)
		{
			StringBuilder result = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				// Each backslash consumes the next character: backslash, backslash, n yields a
				// backslash and then n, not a line feed. Other pairs keep the second character,
				// and a lone trailing backslash stays as it is.
				if (c == '\\' && i + 1 < text.length())
				{
					char next = text.charAt(++i);
					result.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
				}
				else
					result.append(c);
			}
			return result.toString();
		}
	}

	///////////////////////////////////////////////////////////////////////
	/**
	 * Builds a playlist from a podcast's four arrays (files, titles, descriptions, track types).
	 * An entry of type PODCAST is an RSS feed: it is fetched and each of its items that has an
	 * enclosure becomes a track, with the entry's title as album. An entry of another type
	 * (an AudioItem.Type name) becomes one track. Any entry that cannot be read fails the whole
	 * expansion, and build() then returns null.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Matched against each entry's track type, ignoring case.
		 */
		public static final String	TRACK_TYPE_PODCAST	= "PODCAST";
		private static final String	ITUNES_NAMESPACE	= "http://www.itunes.com/dtds/podcast-1.0.dtd";
		private static final int	CONNECT_TIMEOUT_MS	= 15000;
		private static final int	READ_TIMEOUT_MS		= 30000;

		/**
		 * Copied into the playlist that build makes; set them before calling build.
		 */
		public String		author;
		public String		imageUrl;
		public String		description;
		public String		category;
		public String		link;
		public int			repeatMode;
		public int			currentIndex;
		public boolean		shuffle;
		public int			currentPosition;

		private final String							id;
		private final String							name;
		/**
		 * Tracks in entry order, with a feed's items in document order.
		 */
		private final List<AudioItem>					tracks		= new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel runs on another thread while expand reads it between steps.
		 */
		private volatile PlaylistLoader.State			state		= PlaylistLoader.State.PENDING;
		/**
		 * The feed connection open right now, kept so cancel can disconnect it.
		 */
		private volatile HttpURLConnection				connection;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.State.CANCELLED;
		}

		/** Stops an expansion in progress, from any thread; a feed being read is disconnected. */
		public void cancel()
		{
			// State is set before disconnecting, so the read that then fails sees CANCELLED and
			// does not mark FAILED.
			state = PlaylistLoader.State.CANCELLED;
			HttpURLConnection current = connection;
			if (current != null)
				current.disconnect();
		}

		/** Reads every entry in turn; the arrays are read by index, one entry per file. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (state == PlaylistLoader.State.CANCELLED)
				return this;
			state = PlaylistLoader.State.RUNNING;

			try
			{
				// The arrays are parallel: a shorter titles, descriptions or trackTypes array
				// throws and fails the whole expansion.
				for (int i = 0; i < files.length; i++)
				{
					if (state == PlaylistLoader.State.CANCELLED)
						return this;

					if (TRACK_TYPE_PODCAST.equalsIgnoreCase(trackTypes[i]))
					{
						addFeed(files[i], titles[i]);
					}
					else
					{
						// The type name is uppercased first, so 'remote_file' gives REMOTE_FILE;
						// an unknown name throws and fails the expansion.
						AudioItem item = new AudioItem(AudioItem.Type.valueOf(trackTypes[i].toUpperCase(Locale.US)), files[i]);
						item.path = pathOf(files[i]);
						item.title = titles[i];
						item.description = descriptions[i];
						tracks.add(item);
					}
				}
			}
			catch (IOException | XmlPullParserException | RuntimeException e)
			{
				// Errors after a cancel are expected from the disconnect and leave the state
				// CANCELLED.
				if (state != PlaylistLoader.State.CANCELLED)
				{
					e.printStackTrace();
					state = PlaylistLoader.State.FAILED;
				}
				return this;
			}

			if (state != PlaylistLoader.State.CANCELLED)
				state = PlaylistLoader.State.DONE;
			return this;
		}

		/** Returns the expanded playlist, or null when the expansion failed, was cancelled or never ran. */
		public Playlist build()
		{
			if (state != PlaylistLoader.State.DONE)
				return null;

			Playlist result = new Playlist(id, name);
			result.author = author;
			result.imageUrl = imageUrl;
			result.description = description;
			result.category = category;
			result.link = link;
			result.repeatMode = repeatMode;
			result.currentIndex = currentIndex;
			result.shuffle = shuffle;
			result.currentPosition = currentPosition;
			// Every build returns a new Playlist holding the same AudioItem objects.
			result.items.addAll(tracks);
			return result;
		}

		private void addFeed(String feedUrl, String album) throws IOException, XmlPullParserException
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Stored before connect so a cancel during a slow connect can disconnect it.
			connection = conn;
			try
			{
				conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
				conn.setReadTimeout(READ_TIMEOUT_MS);
				conn.connect();
				// A cancel that came before the connection was made had nothing to disconnect.
				if (state == PlaylistLoader.State.CANCELLED)
					return;
				// Only 200 is read; any other code, such as 404 or 204, fails the whole expansion.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);

				InputStream in = conn.getInputStream();
				try
				{
					parseFeed(in, album);
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				conn.disconnect();
				// Cleared so a later cancel does not disconnect a finished connection.
				connection = null;
			}
		}

		/** Reads an RSS 2.0 feed: channel/item elements, with itunes:duration and itunes:author. */
		private void parseFeed(InputStream in, String album) throws IOException, XmlPullParserException
		{
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, itunes elements are told apart by their namespace URI, and plain
			// RSS elements by having none.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser take the encoding from the document.
			parser.setInput(in, null);

			String channelAuthor = null;
			String channelTitle = null;
			List<AudioItem> feedItems = new ArrayList<AudioItem>();
			AudioItem item = null;
			// Counts open elements: rss is 1, channel 2, channel children 3, and an item's
			// children itemDepth + 1.
			int depth = 0;
			int itemDepth = -1;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (state == PlaylistLoader.State.CANCELLED)
					return;

				if (event == XmlPullParser.START_TAG)
				{
					depth++;
					String tag = parser.getName();
					boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
					boolean plain = "".equals(parser.getNamespace());

					if (plain && "item".equals(tag))
					{
						item = new AudioItem(AudioItem.Type.REMOTE_FILE, null);
						// Remembers the item's level so that only its direct children are read and
						// its own end tag is recognised.
						itemDepth = depth;
					}
					else if (item != null && depth == itemDepth + 1)
					{
						if (plain && "enclosure".equals(tag))
						{
							// With several enclosures, the last one read wins.
							item.uri = parser.getAttributeValue(null, "url");
						}
						else if (plain && "title".equals(tag))
						{
							// nextText reads through the end tag, so no END_TAG reaches the loop;
							// the decrement undoes this tag's increment. The same holds below.
							item.title = parser.nextText();
							depth--;
						}
						else if (plain && "description".equals(tag))
						{
							item.description = parser.nextText();
							depth--;
						}
						else if (plain && "pubDate".equals(tag))
						{
							item.pubDate = parser.nextText().trim();
							depth--;
						}
						else if (itunes && "duration".equals(tag))
						{
							item.durationSeconds = parseDuration(parser.nextText());
							depth--;
						}
						else if (itunes && "author".equals(tag))
						{
							item.artist = parser.nextText();
							depth--;
						}
					}
					else if (item == null && depth == 3)
					{
						// rss/channel/*
						if (itunes && "author".equals(tag))
						{
							channelAuthor = parser.nextText();
							depth--;
						}
						else if (plain && "title".equals(tag))
						{
							channelTitle = parser.nextText();
							depth--;
						}
					}
				}
				else if (event == XmlPullParser.END_TAG)
				{
					// Reaching the item's own depth means this is the item's end tag.
					if (item != null && depth == itemDepth)
					{
						// An item without an enclosure has nothing to play.
						if (item.uri != null && item.uri.length() > 0)
						{
							item.path = pathOf(item.uri);
							feedItems.add(item);
						}
						item = null;
					}
					// Every end tag not consumed by nextText closes one level.
					depth--;
				}
			}

			// Items are added only after the whole feed has been parsed, so channel tags that come
			// after the items still apply, and a feed that fails part way adds none of its items.
			for (AudioItem feedItem : feedItems)
			{
				if (feedItem.artist == null)
					feedItem.artist = channelAuthor;
				// The entry's title names the album when given; otherwise the channel title does.
				feedItem.album = (album != null && album.length() > 0) ? album : channelTitle;
				tracks.add(feedItem);
			}
		}

		/** Reads "H:MM:SS", "M:SS" or plain seconds; 0 when unreadable. */
		static int parseDuration(String text)
		{
			// Each part multiplies the total so far by 60 before adding: '1:02:03' gives
			// (1*60+2)*60+3 = 3723; '90.7' gives 90; a non-numeric part gives 0.
			int seconds = 0;
			try
			{
				for (String part : text.trim().split(":"))
					seconds = seconds * 60 + (int) Double.parseDouble(part);
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
			return seconds;
		}

		private static String pathOf(String location)
		{
			// Takes the URI's path component; when there is none, the whole location is kept.
			String path = Uri.parse(location).getPath();
			return path != null ? path : location;
		}
	}
}
