/*
 * Fills the podcast screen's track info when track details arrive, always taking the title and
 * description from the AudioItem and clearing the Shoutcast field, then shows the track info
 * dialog.
 */
package com.BrimeVik.Joyce;

final class TrackInfoCallback implements InfoCallback
{
    private final Podcast34905 podcast;
    private final AudioItem item;
    
    TrackInfoCallback(final Podcast34905 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackDetails track)
    {
        // loading dialog
        podcast.removeDialog(3);
        
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null TrackDetails leaves artist, album and year empty instead of failing.
        if (track != null)
        {
            podcast.trackInfoArtist = track.artist;
            podcast.trackInfoAlbum = track.album;
            podcast.trackInfoYear = track.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        // The menu is refreshed only after showingTrackInfo is set, so it sees the new state.
        podcast.refreshTrackInfoMenu();

        // track info dialog
        podcast.showDialog(2);
    }
}
