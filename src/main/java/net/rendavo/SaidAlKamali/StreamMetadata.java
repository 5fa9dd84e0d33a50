package net.rendavo.SaidAlKamali;

/**
 * The status of a live stream, as its server's SHOUTcast v1 status page (/7.html) gives it.
 */
public class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata("0,0,0,0,0,0,");

	public final int currentListeners;
	/** Non-zero when a source is sending to the stream. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String nowPlaying;

	/**
	 * Reads the page's one line of seven comma-separated fields: current listeners, status, peak,
	 * max, unique listeners, bitrate and the song title, which may itself hold commas.
	 *
	 * @throws IllegalArgumentException when the line does not hold these fields
	 */
	StreamMetadata(String line)
	{
		String[] fields = line.split(",", 7);
		if (fields.length < 7)
			throw new IllegalArgumentException(line);
		currentListeners = Integer.parseInt(fields[0].trim());
		online = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		nowPlaying = fields[6].trim();
	}

	/** The one instance that stands for "no status"; the screens compare it by identity. */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	/** The song title, or "" when there is none; never null. */
	public String getNowPlaying()
	{
		return nowPlaying;
	}
}
