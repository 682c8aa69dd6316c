/*
 * Gives the shared podcast screen track info: a long press fetches an episode's source,
 * Podcast34904_TrackInfoListener passes the result to loadTrackInfo, and readTrackDetails picks
 * one of three outcomes that fill the info fields on the UI thread and show dialog 2, or show an
 * error toast. updateTrackInfoDisplay copies the fields into that dialog.
 */
package com.BrimeVik.Joyce;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The episode list of Podcast 34904 (see PodcastActivity).
 */
public class Podcast34904 extends PodcastActivity
{
	// Track info: set by Podcast34904_TrackInfoListener, Podcast34904_TrackInfoCallback and
	// Podcast34904_ShowTrackInfoRunnable, shown in dialog 2.
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean trackInfoShown;
	/** The message of the fetcher's last bad status. */
	String statusMessage;

	public Podcast34904()
	{
		super("Podcast34904", R.string.Podcast34904_activity_title, Podcast34904_Episode.class,
				Podcast34904_PlaylistManager.class, Podcast34904_PlaylistManager.getActionPrefix(),
				"com.BrimeVik.Joyce.PlaylistManager.",
				R.array.Podcast34904_files, R.array.Podcast34904_titles,
				R.array.Podcast34904_descriptions, R.array.Podcast34904_track_types);
	}

	@Override
	protected Intent createLoadIntent(String fileName)
	{
		return Podcast34904_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Podcast34904_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Podcast34904_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean hasTrackInfo()
	{
		// Makes PodcastActivity register the list for the track info context menu.
		return true;
	}

	@Override
	protected ShoutcastMetadataFetcher.Listener createTrackInfoListener(AudioItem item)
	{
		return new Podcast34904_TrackInfoListener(this, item);
	}

	/**
	 * The callback runs when tags were read, the fallback runnable when the source has none, and
	 * the error runnable when fetching or reading failed.
	 */
	void loadTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		readTrackDetails(metadata, new Podcast34904_TrackInfoCallback(this, item),
				new Podcast34904_ShowTrackInfoRunnable(this, item), new Podcast34904_TrackInfoErrorRunnable(this));
	}

	void clearTrackInfo()
	{
		infoTitle = "";
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = "";
		infoPath = "";
	}

	/**
	 * Genre fills the dialog's detail row and path its source row, matching the labels given in
	 * onCreateDialog; infoComment is not shown.
	 */
	void updateTrackInfoDisplay()
	{
		setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoPath);
	}

	/** 3 is the loading dialog, 2 the track info. */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 3:
			return createLoadingDialog();
		case 2:
			Dialog dialog = createTrackInfoDialog(R.string.track_info_genre, R.string.track_info_path);
			// showDialog reuses dialog 2 until it is removed, and trackInfoView is null before its
			// first creation, so the fields set before the first showDialog(2) reach the view only
			// here.
			updateTrackInfoDisplay();
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	static PendingIntent getEpisodePendingIntent(Context context, Playlist playlist, int trackIndex,
			String title, int requestCode)
	{
		return createPlayIntent(context, playlist, trackIndex, title, requestCode);
	}
}
