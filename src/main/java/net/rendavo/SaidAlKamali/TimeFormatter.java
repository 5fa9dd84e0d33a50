package net.rendavo.SaidAlKamali;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and byte counts as the screens show them.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** "m:ss", or "h:mm:ss" from one hour; "0:00" for zero or less. */
	public static String formatMillis(long millis)
	{
		long seconds = Math.max(0, millis / 1000);
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String formatSeconds(int seconds)
	{
		return formatMillis(seconds * 1000L);
	}

	/** Fills template's two placeholders with the sizes done and total. */
	public static String formatByteProgress(Context context, long done, long total, String template)
	{
		return String.format(template, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** Fills template's placeholder with the size done. */
	public static String formatByteCount(Context context, long done, String template)
	{
		return String.format(template, Formatter.formatFileSize(context, done));
	}

	/** Kilobytes, so that a progress bar's int holds any file size; progress and max use it alike. */
	public static int toProgressUnits(long bytes)
	{
		return (int) (bytes / 1024);
	}
}
