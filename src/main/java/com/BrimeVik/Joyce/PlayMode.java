/*
 * Lists the two ways an uncached episode can play: streamed, or downloaded first.
 */
package com.BrimeVik.Joyce;

/**
 * How an episode that is not in the cache plays: streamed from its URI, or downloaded first and
 * then played. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD_AND_PLAY
}
