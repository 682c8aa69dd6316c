/*
 * Fills the podcast screen's track info from the AudioItem alone, clearing artist, album, year and
 * Shoutcast, then swaps the loading dialog for the track info dialog.
 */
package com.BrimeVik.Joyce;

final class ShowTrackInfoRunnable implements Runnable
{
    private final Podcast34905 podcast;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(final Podcast34905 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // loading dialog
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Unlike TrackInfoCallback, the menu is refreshed before the fields and showingTrackInfo
        // are set.
        podcast.refreshTrackInfoMenu();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        // track info dialog
        podcast.showDialog(2);
    }
}
