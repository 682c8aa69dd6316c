/*
 * Relays one episode's fetch results to Podcast34904 on the UI thread.
 */
package com.BrimeVik.Joyce;

final class Podcast34904_TrackInfoListener implements ShoutcastMetadataFetcher.Listener {
    final Podcast34904 activity;
    final AudioItem item;

    Podcast34904_TrackInfoListener(Podcast34904 activity, AudioItem audio) {
        this.activity = activity;
        this.item = audio;
    }

    @Override
    public final void onFetchResult(ShoutcastMetadata metadata) {
        // A null metadata also goes through, and readTrackDetails answers it with the error
        // runnable.
        this.activity.loadTrackInfo(this.item, metadata);
    }

    @Override
    public final void onStatusChanged(String msg, int code) {
        // Only codes -3 and -1 update statusMessage. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.statusMessage = msg;
        }
    }
}
