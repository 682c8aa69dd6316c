/*
 * Turns playback times and byte counts into display text: times are split into hours, minutes and
 * seconds by integer division, and sizes go through the platform's file-size formatter into a
 * format string the caller supplies.
 */
package com.BrimeVik.Joyce;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** A time in milliseconds as "m:ss" or "h:mm:ss". */
	public static String formatMillis(int millis)
	{
		// Integer division drops the sub-second part, so 59999 ms shows as 0:59.
		return formatSeconds(millis / 1000);
	}

	/** A time in seconds as "m:ss" or "h:mm:ss". */
	public static String formatSeconds(int seconds)
	{
		int hours = seconds / 3600;
		// Example: 3725 s gives 1 hour, (3725 / 60) % 60 = 2 minutes and 25 s, so 1:02:25; 125 s
		// gives 0 hours and so 2:05.
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0)
		{
			// Locale.US keeps the digits ASCII whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/** The format (two %s: bytes so far, total) filled with both sizes as readable text. */
	public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	/** The format (one %s) filled with the size as readable text. */
	public static String formatDownloadBytes(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** Bytes as whole kilobytes, the scale of the download progress bar. */
	public static int toKilobytes(long bytes)
	{
		// Truncates: 1023 bytes give 0 and 2048 give 2.
		return (int) (bytes / 1024);
	}
}
