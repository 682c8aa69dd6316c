/*
 * A value object for one playable track: type and uri identify it, and the other fields hold
 * display text and length. isSameItem compares only type and uri, so a re-read copy with new text
 * still matches. writeToParcel and CREATOR must keep the same field order, because fields are read
 * back by position.
 */
package com.BrimeVik.Joyce;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is what is played, and the key of its copy in the audio cache.
 * Parcelable, so AudioService can send it as the CURRENT_ITEM extra.
 */
public class AudioItem implements Parcelable
{
	/** Where a track comes from. The names are the track types of the playlist arrays and file. */
	public enum Type
	{
		/** A file on the web: it may be streamed or downloaded into the cache. */
		REMOTE_FILE,
		/** A file on this device. */
		LOCAL_FILE,
		/** A raw resource of this app. */
		LOCAL_RESOURCE,
		/** A live stream: played as it comes, never downloaded. */
		LIVE_STREAM
	}

	public final Type	type;
	/**
	 * Compared by isSameItem. For remote files it is also the key AudioService looks up in the
	 * cache map.
	 */
	public String		uri;
	/** Where the track was found: the path part of its uri, or the file path given. */
	public String		path;
	public String		title;
	public String		description;
	public String		artist;
	/** The podcast or album the track belongs to. */
	public String		album;
	/** The publication date as the feed gives it (see DateParser). */
	public String		pubDate;
	/** The length in seconds; 0 when not known. */
	public int			durationSeconds;

	public AudioItem(Type type, String uri)
	{
		this.type = type;
		this.uri = uri;
	}

	public boolean isRemoteFile()
	{
		return type == Type.REMOTE_FILE;
	}

	public boolean isLocalFile()
	{
		return type == Type.LOCAL_FILE;
	}

	public boolean isLocalResource()
	{
		return type == Type.LOCAL_RESOURCE;
	}

	public boolean isLiveStream()
	{
		return type == Type.LIVE_STREAM;
	}

	/** True when other names the same source: the same type and uri. */
	public boolean isSameItem(AudioItem other)
	{
		// Two null uris of the same type match.
		return other != null &&
			type == other.type &&
			(uri == null ? other.uri == null : uri.equals(other.uri));
	}

	///////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents()
	{
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The type is written as its enum name and read back with valueOf, which throws for a name
		// that is not a constant.
		dest.writeString(type.name());
		dest.writeString(uri);
		dest.writeString(path);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(pubDate);
		dest.writeInt(durationSeconds);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel source)
		{
			// Java evaluates arguments left to right, so the type string is read before the uri,
			// matching the write order.
			AudioItem item = new AudioItem(Type.valueOf(source.readString()), source.readString());
			item.path = source.readString();
			item.title = source.readString();
			item.description = source.readString();
			item.artist = source.readString();
			item.album = source.readString();
			item.pubDate = source.readString();
			item.durationSeconds = source.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
