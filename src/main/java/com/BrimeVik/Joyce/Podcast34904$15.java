package com.BrimeVik.Joyce;

final class Podcast34904$15 implements PlaylistSourceResolver.Listener {
    final Podcast34904 activity;
    final AudioItem item;

    Podcast34904$15(Podcast34904 activity, AudioItem audio) {
        this.activity = activity;
        this.item = audio;
    }

    @Override
    public final void onResolved(PlaylistSourceResult result) {
        Podcast34904.access$2700(this.activity, this.item, result);
    }

    @Override
    public final void onMessage(String msg, int code) {
        // Only codes -3 and -1 update statusMessage. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.statusMessage = msg;
        }
    }
}
