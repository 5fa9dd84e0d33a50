package net.rendavo.SaidAlKamali;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A podcast's list of tracks with its current index, repeat and shuffle modes and player state.
 * The audio service and the screens share one instance.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/** Why the playlist moves on: a user's request, or the end of a track. */
	public enum AdvanceReason
	{
		MANUAL,
		TRACK_ENDED
	}

	public enum PlaylistKind
	{
		MANUAL
	}

	/** The kinds of track, with the strings that the track type arrays use for them. */
	public enum TrackType
	{
		ASSET("asset"),
		FILE("file"),
		REMOTE("remote"),
		LIVE("live"),
		FEED("feed");

		public final String token;

		TrackType(String token)
		{
			this.token = token;
		}

		public boolean isLive()
		{
			return this == LIVE;
		}

		/** The type named by a track type string; an unknown string is a remote file. */
		public static TrackType fromToken(String token)
		{
			for (TrackType type : values())
			{
				if (type.token.equals(token))
					return type;
			}
			return REMOTE;
		}
	}

	public String id;
	public String title;
	/** The asset folder that asset uris are relative to. */
	public String folder;
	/** The class name of the episode screen that owns this playlist. */
	public String activityClassName;
	/** The class name of the list screen that owns this playlist. */
	public String activityName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	final List<AudioItem> items = new ArrayList<AudioItem>();
	private volatile int currentIndex = -1;

	public static void prepare()
	{
	}

	/**
	 * True when an entry of the track types array is a feed: such a playlist is loaded from its
	 * saved file or expanded from the feed by the playlist manager. The types alone decide; filesRes
	 * names the files array they belong to.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes)
	{
		for (String type : context.getResources().getStringArray(trackTypesRes))
		{
			if (TrackType.fromToken(type) == TrackType.FEED)
				return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/** The index of an equal item, else of the first item with the same uri, else -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return item != null ? indexOf(item.uri) : -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves the current index on. At the end of a track ONE_TRACK stays on it; ALL_TRACKS wraps
	 * around. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (currentIndex + 1 < items.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/** Moves the current index back; ALL_TRACKS wraps around. Returns false at the first track. */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			return false;
		return true;
	}

	/** True for the very same object. */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/**
	 * True when other holds the same playlist, though perhaps a newer copy of it: the same id. A
	 * reloaded or expanded list counts as the same as the service's older instance.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Builds a playlist from a podcast's four index-aligned string arrays (files, titles,
	 * descriptions, track types). A feed entry becomes the episodes of the RSS feed at its address.
	 * The id is the list screen's class name, so it also is the playlist's activityName. cancel()
	 * may be called from another thread while addTracks or build run.
	 */
	public static class PlaylistExpander
	{
		private final String id;
		private final String title;
		public String folder;
		public String activityClassName;
		public PlaylistKind kind = PlaylistKind.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/** The elements of a feed item whose text is read. */
		private static final List<String> FEED_TEXT_FIELDS = Arrays.asList("title", "description", "pubDate",
			"itunes:duration", "itunes:author", "author");

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistStore.TaskState state = PlaylistStore.TaskState.PENDING;

		/** The template for a list screen: its class name is the id, its title the title. */
		public PlaylistExpander(Context context)
		{
			this(context.getClass().getName(),
				context instanceof Activity ? ((Activity) context).getTitle().toString() : null);
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
			int typesRes)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
				res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds an item for each entry, and for a feed entry one for each episode of the feed. A feed
		 * that cannot be fetched or parsed fails the expander, and build then returns null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (!moveTo(PlaylistStore.TaskState.RUNNING))
				return this;
			try
			{
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					TrackType type = TrackType.fromToken(types[i]);
					if (type == TrackType.FEED)
						readFeed(files[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], null, 0, null, null, null, type));
				}
				moveTo(PlaylistStore.TaskState.FINISHED);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				moveTo(PlaylistStore.TaskState.FAILED);
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
				moveTo(PlaylistStore.TaskState.FAILED);
			}
			return this;
		}

		/** Reads each item's enclosure url, title, description, pubDate, duration and author. */
		private void readFeed(String address) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(address + ": HTTP " + connection.getResponseCode());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				Map<String, String> fields = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
					event = parser.next())
				{
					String name = parser.getPrefix() == null ? parser.getName() : parser.getPrefix() + ":" + parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name))
						fields = new HashMap<String, String>();
					else if (event == XmlPullParser.START_TAG && fields != null && "enclosure".equals(name))
						fields.put(name, parser.getAttributeValue(null, "url"));
					else if (event == XmlPullParser.START_TAG && fields != null && FEED_TEXT_FIELDS.contains(name))
						fields.put(name, parser.nextText());
					else if (event == XmlPullParser.END_TAG && fields != null && "item".equals(name))
					{
						String author = fields.containsKey("itunes:author") ? fields.get("itunes:author") : fields.get("author");
						if (fields.get("enclosure") != null)
							items.add(new AudioItem(fields.get("enclosure"), fields.get("title"), fields.get("description"),
								fields.get("pubDate"), parseDuration(fields.get("itunes:duration")), author, null, null,
								TrackType.REMOTE));
						fields = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** "h:mm:ss", "m:ss" or seconds as seconds; 0 when missing or unreadable. */
		private static int parseDuration(String text)
		{
			int seconds = 0;
			if (text == null)
				return 0;
			try
			{
				for (String part : text.trim().split(":"))
					seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
			return seconds;
		}

		/** The playlist with the items added so far, or null when a feed could not be read. */
		public Playlist build()
		{
			if (state == PlaylistStore.TaskState.FAILED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.activityName = id;
			playlist.folder = folder;
			playlist.activityClassName = activityClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		/** Sets the state unless the expander is cancelled; false when it is. */
		private synchronized boolean moveTo(PlaylistStore.TaskState next)
		{
			if (state == PlaylistStore.TaskState.CANCELLED)
				return false;
			state = next;
			return true;
		}

		public synchronized void cancel()
		{
			state = PlaylistStore.TaskState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistStore.TaskState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistStore.TaskState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistStore.TaskState.RUNNING;
		}
	}

	/**
	 * Saves a playlist as JSON with the time of saving in the app's files, and loads it back. The
	 * managers cancel a store by setting its state to CANCELLED.
	 */
	public static class PlaylistStore
	{
		public enum TaskState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile TaskState state = TaskState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException. A file that holds no playlist
		 * fails the store without an exception.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = TaskState.RUNNING;
			TaskState end = TaskState.FAILED;
			try
			{
				StringBuilder text = new StringBuilder();
				Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try
				{
					char[] buffer = new char[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						text.append(buffer, 0, n);
				}
				finally
				{
					in.close();
				}
				JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.folder = json.optString("folder", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				loaded.activityName = json.optString("activityName", null);
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					loaded.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
						item.optString("description", null), item.optString("date", null), item.optInt("duration"),
						item.optString("author", null), item.optString("artist", null), item.optString("album", null),
						TrackType.fromToken(item.getString("trackType"))));
				}
				playlist = loaded;
				end = TaskState.FINISHED;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (state == TaskState.RUNNING)
					state = end;
			}
		}

		public Playlist readPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = TaskState.RUNNING;
			TaskState end = TaskState.FAILED;
			try
			{
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("date", item.date).put("duration", item.duration)
						.put("author", item.author).put("artist", item.artist).put("album", item.album)
						.put("trackType", item.trackType.token));
				}
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
					.put("title", playlist.title).put("folder", playlist.folder)
					.put("activityClassName", playlist.activityClassName).put("activityName", playlist.activityName)
					.put("items", items);
				Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
				try
				{
					out.write(json.toString());
				}
				finally
				{
					out.close();
				}
				end = TaskState.FINISHED;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				if (state == TaskState.RUNNING)
					state = end;
			}
		}

		public boolean hasFailed()
		{
			return state == TaskState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == TaskState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == TaskState.PENDING;
		}

		public boolean isRunning()
		{
			return state == TaskState.RUNNING;
		}
	}
}
