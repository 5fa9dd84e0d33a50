package net.rendavo.SaidAlKamali;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: an entry per episode URL with its status, saved position, file name and
 * whether the file is there. Past its capacity the oldest entry goes, and its file with it. The
 * files live on external storage; getFilePath turns a key or a file name into a full path.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			if (size() <= capacity)
				return false;
			CacheItem item = eldest.getValue();
			if (item.available && item.path.length() > 0)
			{
				File file = new File(resolve(item.path));
				boolean result = file.delete();
				if (deleteListener != null)
					deleteListener.onDeleted(eldest.getKey(), file.getPath(), result);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Adds the other map's entries; where both have a key, the other's entry wins. */
	public synchronized void merge(AudioCacheMap other)
	{
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}

	public synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getCacheItem(String key)
	{
		CacheItem item = items.get(key);
		return item == null ? CacheItem.empty() : item;
	}

	public synchronized CacheItem.CacheStatus getStatus(String key)
	{
		return getCacheItem(key).status;
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		item(key).status = status;
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	public synchronized int getProgress(String key)
	{
		return getCacheItem(key).progress;
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status)
	{
		item(key).progress = progress;
		setStatus(key, status);
	}

	public synchronized void setAvailable(String key, boolean available)
	{
		item(key).available = available;
	}

	/** True when the episode has a downloaded file that is there. */
	public synchronized boolean isSaved(String key)
	{
		CacheItem item = getCacheItem(key);
		return item.available && item.path.length() > 0;
	}

	public synchronized void setFileName(String key, String fileName)
	{
		item(key).path = fileName;
	}

	public synchronized String getDisplayName(String key)
	{
		return getCacheItem(key).path;
	}

	/**
	 * A tracked key gives the path of its file ("" when it has none), an absolute path is
	 * returned as it is, and any other name is taken as a file in the cache directory.
	 */
	public synchronized String getFilePath(String keyOrName)
	{
		String name = isTracked(keyOrName) ? items.get(keyOrName).path : keyOrName;
		return name == null || name.length() == 0 ? "" : resolve(name);
	}

	private String resolve(String name)
	{
		return new File(name).isAbsolute() ? name : new File(getCacheDirectory(), name).getPath();
	}

	/** The app's own podcasts folder on external storage, which needs no storage permission. */
	public String getCacheDirectory()
	{
		File dir = ConnectionPolicy.context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		return dir != null ? dir.getPath() : "";
	}

	/** The URL's last path segment in safe characters, after a hash of the whole URL. */
	public String makeFileName(String key)
	{
		String name = key.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	/** Reads a map that write() stored in the app's files; a missing file throws FileNotFoundException. */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
		}
		JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject entry = entries.getJSONObject(i);
			CacheItem item = map.item(entry.getString("key"));
			item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
			item.path = entry.getString("path");
			item.available = entry.getBoolean("available");
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	/** Stores the map as JSON in the app's files, through a temporary file renamed at the end. */
	void write(Context context, String fileName) throws IOException, JSONException
	{
		JSONArray entries = new JSONArray();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				entries.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
					.put("path", item.path).put("available", item.available).put("progress", item.progress));
			}
		}
		String temp = fileName + ".tmp";
		try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE))
		{
			out.write(entries.toString().getBytes("UTF-8"));
		}
		if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(fileName)))
			throw new IOException("Unable to write " + fileName);
	}
}
