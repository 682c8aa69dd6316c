/*
 * Fills the shared podcast screen with Podcast34903's resources and manager, and routes the LOAD
 * intent and the manager's static playlist to Podcast34903_PlaylistManager; it offers no track
 * info, so its list gets no context menu.
 */
package com.BrimeVik.Joyce;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The episode list of Podcast 34903 (see PodcastActivity).
 */
public class Podcast34903 extends PodcastActivity
{
	public Podcast34903()
	{
		// Actions take the manager's own prefix while extras take this fixed one.
		super("Podcast34903", R.string.Podcast34903_activity_title, Podcast34903_Episode.class,
				Podcast34903_PlaylistManager.class, Podcast34903_PlaylistManager.getActionPrefix(),
				"com.BrimeVik.Joyce.PlaylistManager.",
				R.array.Podcast34903_files, R.array.Podcast34903_titles,
				R.array.Podcast34903_descriptions, R.array.Podcast34903_track_types);
	}

	@Override
	protected Intent createLoadIntent(String fileName)
	{
		return Podcast34903_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Podcast34903_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Podcast34903_PlaylistManager.setLoadedPlaylist(playlist);
	}

	/**
	 * Delegates unchanged to PodcastActivity.createPlayIntent.
	 */
	static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex,
			String title, int requestCode)
	{
		return createPlayIntent(context, playlist, trackIndex, title, requestCode);
	}
}
