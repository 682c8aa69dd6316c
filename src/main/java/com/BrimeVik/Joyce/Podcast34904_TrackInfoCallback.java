/*
 * Receives the tags readTrackDetails read, on the UI thread, and shows them in dialog 2 beside the
 * episode's own title and path.
 */
package com.BrimeVik.Joyce;

final class Podcast34904_TrackInfoCallback implements InfoCallback {
    final Podcast34904 activity;
    final AudioItem item;

    Podcast34904_TrackInfoCallback(Podcast34904 activity, AudioItem audio) {
        this.activity = activity;
        this.item = audio;
    }

    @Override
    public final void onInfoLoaded(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown, on both the success and fallback paths.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.infoTitle = this.item.title;
        // When details is null, the artist, album and genre fields become empty strings rather
        // than keeping values from an earlier track.
        if (details != null) {
            // readTrackDetails passes details as soon as any of artist, album, genre or year was
            // found, so single fields can still be null here: a source tagged only with a year
            // leaves artist, album and genre null.
            this.activity.infoArtist = details.artist;
            this.activity.infoAlbum = details.album;
            // details.year is not copied; this screen shows genre in the detail row.
            this.activity.infoGenre = details.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment field is always cleared, whether or not details were found.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoDisplay();
        this.activity.trackInfoShown = true;
        this.activity.refreshTrackInfoMenu();
        this.activity.showDialog(2);
    }
}
