/*
 * Dismisses the loading dialog and shows a long toast saying track info could not be fetched.
 */
package com.BrimeVik.Joyce;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    private final Podcast34905 podcast;
    TrackInfoErrorRunnable(final Podcast34905 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public final void run()
    {
        // loading dialog
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
