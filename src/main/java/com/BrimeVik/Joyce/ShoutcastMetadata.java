/*
 * Carries a fetched source's URL from ShoutcastMetadataFetcher to
 * PodcastActivity.readTrackDetails.
 */
package com.BrimeVik.Joyce;

/**
 * What ShoutcastMetadataFetcher learnt of a source: the URL that answered, after any redirect.
 */
final class ShoutcastMetadata
{
	final String url;

	ShoutcastMetadata(final String url)
	{
		this.url = url;
	}
}
