/*
 * An immutable value of four tag strings, set once by the package-private constructor and read
 * straight from its final fields.
 */
package com.BrimeVik.Joyce;

/**
 * The tags read from an episode's source; a tag the source lacks is null.
 */
final class TrackDetails
{
	final String artist;
	final String album;
	final String genre;
	final String year;

	TrackDetails(final String artist, final String album, final String genre, final String year)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}
}
