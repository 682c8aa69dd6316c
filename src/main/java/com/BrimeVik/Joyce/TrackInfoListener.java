/*
 * Passes each fetched Shoutcast result, together with the AudioItem, to the podcast's
 * loadTrackInfo, and keeps the message for status states -3 and -1 as lastBadStatusHtml.
 */
package com.BrimeVik.Joyce;

final class TrackInfoListener implements ShoutcastMetadataFetcher.Listener
{
    private final Podcast34905 podcast;
    private final AudioItem item;
    
    TrackInfoListener(final Podcast34905 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onFetchResult(final ShoutcastMetadata metadata)
    {
        podcast.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onStatusChanged(final String message, final int state)
    {
        // All other states are ignored and leave the earlier message in place.
        switch (state)
        {
        case -3:
        case -1:
            podcast.lastBadStatusHtml = message;
            break;
        }
    }
}
