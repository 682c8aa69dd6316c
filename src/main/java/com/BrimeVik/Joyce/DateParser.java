/*
 * Tries a fixed list of SimpleDateFormat patterns in order, each strict, in US locale and UTC, and
 * returns the first date whose parse consumes the entire trimmed text.
 */
package com.BrimeVik.Joyce;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates found in podcast feeds: RFC 822 dates (RSS pubDate, with or without the day
 * name and seconds) and ISO 8601 dates.
 */
public final class DateParser
{
	/**
	 * Order matters: forms with a day name and seconds come first, and the first pattern that
	 * reads the whole text wins.
	 */
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm zzz",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy",
		"d MMM yyyy",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd"
	};

	private DateParser()
	{
	}

	/**
	 * Returns the date, or null when the text is null or matches none of the formats. A format
	 * only matches when it reads the whole text.
	 */
	public static Date parse(String text)
	{
		if (text == null)
			return null;

		String trimmed = text.trim();

		for (String pattern : FORMATS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			// Dates without a zone are taken as UTC.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);

			// Text with milliseconds stops the seconds-only ISO pattern at the dot and leaves the
			// index short, so that partial read is rejected and the .SSS pattern reads it.
			if (date != null && position.getIndex() == trimmed.length())
				return date;
		}

		return null;
	}
}
