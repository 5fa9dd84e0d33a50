package net.rendavo.SaidAlKamali;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and playlists hold.
 */
public final class DateParser
{
	/** RFC-822 with and without the day name, ISO-8601 (offset written +hhmm), a date, a year. */
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd", "yyyy" };

	private DateParser()
	{
	}

	/** The date text gives, or null when no pattern reads all of it. */
	public static Date parse(String text)
	{
		if (text == null)
			return null;
		// ISO-8601 "Z" and "+01:00" become "+0000" and "+0100", which every Android version reads.
		String date = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String pattern : PATTERNS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date parsed = format.parse(date, position);
			if (parsed != null && position.getIndex() == date.length())
				return parsed;
		}
		return null;
	}
}
