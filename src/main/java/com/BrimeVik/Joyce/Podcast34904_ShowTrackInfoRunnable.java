/*
 * Runs on the UI thread when the fetched source has no readable tags, showing dialog 2 with the
 * episode's own title and path.
 */
package com.BrimeVik.Joyce;

final class Podcast34904_ShowTrackInfoRunnable implements Runnable {
    final Podcast34904 activity;
    final AudioItem item;

    Podcast34904_ShowTrackInfoRunnable(Podcast34904 activity, AudioItem audio) {
        this.activity = activity;
        this.item = audio;
    }

    @Override
    public final void run() {
        // This is the fallback when no details are available. Every tag field is blanked, and only
        // the title and path come from the item.
        this.activity.removeDialog(3);
        // Both calls run before the fields are filled here, while the details path calls
        // refreshTrackInfoMenu after them.
        this.activity.clearTrackInfo();
        this.activity.refreshTrackInfoMenu();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        // item.path lands in the dialog's path row, since updateTrackInfoDisplay passes infoPath
        // as the source.
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoDisplay();
        // updateTrackInfoDisplay writes nothing while dialog 2 has not been created yet;
        // onCreateDialog fills it then.
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
