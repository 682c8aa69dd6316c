/*
 * Declares the single callback that delivers a track's loaded tag details.
 */
package com.BrimeVik.Joyce;

/**
 * Receives, on the UI thread, the tags read from an episode's source.
 */
interface InfoCallback
{
	void onInfoLoaded(TrackDetails details);
}
