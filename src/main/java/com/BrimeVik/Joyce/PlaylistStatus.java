/*
 * Names the states a playlist manager passes through while loading, expanding and saving,
 * including each step's failure and cancellation.
 */
package com.BrimeVik.Joyce;

/**
 * What a PlaylistManager is doing or last did. The managers store the name in their shared
 * preferences, so a constant must not be renamed.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
