/*
 * Adds track info to the shared podcast screen, showing year and description: a long press fetches
 * an episode's source, TrackInfoListener passes it to loadTrackInfo, and readTrackDetails runs one
 * of its three outcomes on the UI thread. The outcomes write the trackInfo fields, and
 * updateTrackInfoDisplay copies them into dialog 2.
 */
package com.BrimeVik.Joyce;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The episode list of Podcast 34905 (see PodcastActivity).
 */
public class Podcast34905 extends PodcastActivity
{
	// Track info: set by TrackInfoListener, TrackInfoCallback and ShowTrackInfoRunnable, shown in
	// dialog 2.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/** The message of the fetcher's last bad status. */
	String lastBadStatusHtml;

	public Podcast34905()
	{
		// Extras are keyed under this literal prefix, not under the action prefix.
		super("Podcast34905", R.string.Podcast34905_activity_title, Podcast34905_Episode.class,
				Podcast34905_PlaylistManager.class, Podcast34905_PlaylistManager.getActionPrefix(),
				"com.example.podcastapp.PlaylistManager.",
				R.array.Podcast34905_files, R.array.Podcast34905_titles,
				R.array.Podcast34905_descriptions, R.array.Podcast34905_track_types);
	}

	@Override
	protected Intent createLoadIntent(String fileName)
	{
		return Podcast34905_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Podcast34905_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Podcast34905_PlaylistManager.setCurrentPlaylist(playlist);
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
		return new TrackInfoListener(this, item);
	}

	void loadTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		readTrackDetails(metadata, new TrackInfoCallback(this, item), new ShowTrackInfoRunnable(this, item),
				new TrackInfoErrorRunnable(this));
	}

	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	void updateTrackInfoDisplay()
	{
		// Year goes to the detail row and description to the source row, matching the labels from
		// onCreateDialog; trackInfoShoutcast is cleared but not passed here.
		setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription);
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
			Dialog dialog = createTrackInfoDialog(R.string.track_info_year, R.string.track_info_description);
			// showDialog reuses dialog 2 until it is removed, and setTrackInfoText writes nothing
			// before its first creation, so the fields set before the first showDialog(2) are
			// copied in here.
			updateTrackInfoDisplay();
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
			String title, int requestCode)
	{
		return createPlayIntent(context, playlist, trackIndex, title, requestCode);
	}
}
