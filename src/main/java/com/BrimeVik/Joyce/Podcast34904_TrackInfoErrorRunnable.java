/*
 * Posted by readTrackDetails when the source was not fetched or could not be read: it closes the
 * loading dialog and shows a long toast.
 */
package com.BrimeVik.Joyce;

import android.widget.Toast;

final class Podcast34904_TrackInfoErrorRunnable implements Runnable {
    final Podcast34904 activity;

    Podcast34904_TrackInfoErrorRunnable(Podcast34904 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay open behind the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
