/*
 * Runs an Android service that owns the current audio cache map, starts downloads of audio files
 * into it, and has the map saved to and loaded from named cache files. Work goes to the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by intent.
 * Their local broadcasts come back to four inner receivers registered in onCreate, which update
 * item status, the foreground download notification, loadingFile, savingFile and pendingDownloads.
 * Maps to be saved are placed in the static registry cacheMaps, keyed by file name, and loaded
 * maps are read back from it. Every status change stamps lastChangeTime, and outcomes are
 * re-broadcast locally under AudioCache broadcast actions for clients.
 */
package net.rendavo.SaidAlKamali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by passing each per-key query or update to currentCache. With no map,
 * queries answer -1, NONE, an empty item, false or an empty string, and updates do nothing.
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Handles results from AudioCacheLoader. A normal load is accepted only for the file that is
	 * current. A load with MERGE_AND_DELETE makes another file's loaded map the current one, after
	 * calling merge on it with the previous map, and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					boolean merged = false;
					// MERGE_AND_DELETE marks loads started by mergeCache. Those loads never set or
					// clear loadingFile, so a merge can run alongside a normal load.
					boolean mergeAndDelete = intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// A merge of the file that is already current is ignored, and nothing is
						// broadcast for it.
						if (!fileName.equals(currentFile))
						{
							// Looks up the map registered under the loaded file's name. With no
							// entry, nothing is merged, the file is kept and LOADED is not
							// broadcast.
							AudioCacheMap cache = findCache(fileName);
							if (cache != null)
							{
								if (cache != null)
								{
									// The listeners are moved onto the loaded map, so its status
									// changes and deletes reach this service once it becomes
									// current.
									cache.deleteListener = deleteListener;
									cache.statusListener = statusListener;
									// The loaded map replaces the current one and is registered
									// under currentFile, so a later save of currentFile writes the
									// combined map. With currentFile empty, registerCache ignores
									// the call and the map is not registered under any name.
									if (cache != currentCache && currentCache != null)
										cache.merge(currentCache);
									currentCache = cache;
									registerCache(currentFile, currentCache);
								}

								// the merged cache file is no longer needed
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The merged file is deleted asynchronously, and the callback
									// does not look at the outcome.
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onComplete(boolean success)
										{
										}
									}).execute(path);
								}
								// Recording the file as not found makes later mergeCache calls for
								// it return without starting the loader. Removing the entry under
								// the merged file's name leaves the map reachable through
								// currentFile.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0)
								{
									if (cacheMaps != null)
										cacheMaps.remove(fileName);
								}
								merged = true;
							}
						}
						
						if (merged)
						{
							// A merge changes the current map, so lastChangeTime is stamped and
							// the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFile))
					{
						// With merge set, switchToCache calls merge on the registered map with the
						// previous one and makes it current. If the registry has no map, it
						// creates an empty one and calls loadCache, which returns at once because
						// loadingFile still equals fileName. Clearing loadingFile only afterwards
						// keeps that call from starting a second load.
						switchToCache(fileName, true);
						if (fileName.equals(pendingFile))
							pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				// Only the load recorded in loadingFile is reported; cancellations for any other
				// name are dropped.
				if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}
			else if ("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				// For a merge load, the missing file is recorded so mergeCache will not ask for it
				// again, and no error is broadcast.
				if (intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				// Errors from merge loads are not reported, and neither are errors for a file
				// other than loadingFile.
				if (!intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.MERGE_AND_DELETE", false)
					&& fileName != null && fileName.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver for the file in savingFile. On each of the three
	 * outcomes savingFile is cleared, and a load deferred in pendingFile, if any, is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.rendavo.SaidAlKamali.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					// Stamping lastSaveTime makes hasUnsavedChanges false until the next status
					// change stamps a later lastChangeTime.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFile = "";
					// loadCache runs before pendingFile is cleared. loadCache also clears it when
					// the names match.
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An event is applied to currentCache when it names the
	 * current cache file or a key the current map tracks. A DOWNLOADED event for another cache
	 * file is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String file = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.AUDIO_CACHE_FILENAME");
			// forCurrent is true only when the broadcast names the same cache file as currentFile;
			// a null or different name makes it false.
			boolean forCurrent = file != null && file.equals(currentFile);
			if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				// Setting the status calls statusListener, which stamps lastChangeTime. A key seen
				// here for the first time is added to pendingDownloads, but activeDownloads is not
				// raised.
				if (key != null && key.length() > 0 && (forCurrent || currentCache.isTracked(key)))
				{
					String toPath = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.TO_PATH");
					currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					if (!isPending(key))
						addPendingDownload(key);
					broadcastDownloading(key, toPath);
				}
			}
			
			if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (forCurrent || currentCache.isTracked(key))
					{
						String toPath = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.TO_PATH");
						currentCache.setAvailable(key, true);
						currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

						//auto play
						if (intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false))
						{
							// The autoplay PendingIntent is fired once the file is marked
							// available and downloaded. A cancelled PendingIntent is ignored.
							PendingIntent autoplayIntent = intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						
						// This must be computed before the key is removed from pendingDownloads
						// below. After removal isPending returns false, and the notification count
						// would not be lowered.
						boolean foregroundNotice = forCurrent || isPending(key);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, toPath);
						
						if (foregroundNotice)
						{
							// activeDownloads counts the starts made by
							// showForegroundNotification. Example: two downloads give 2. The first
							// terminal broadcast leaves 1 and the notification stays. The second
							// brings it to 0, saves the map if it changed and removes the
							// foreground notification. The clamp keeps the count from going below
							// 0.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					if (!forCurrent)
					{
						// the download belongs to another cache file, let the updater record it there
						String path = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.TO_PATH");
						// Forwarding needs the cache file name, key and path all non-empty;
						// otherwise the download is recorded only in the current map, if at all.
						if (file != null && !file.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
						{
							// The updater gets all of the downloader's extras plus the file name,
							// key and path, and is started as a foreground service.
							// AudioCacheUpdaterReceiver listens for its SAVED, CANCELLED and ERROR
							// broadcasts.
							Intent updateIntent = new Intent("net.rendavo.SaidAlKamali.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUDIO_CACHE_FILENAME", file);
							updateIntent.putExtra("net.rendavo.SaidAlKamali.extra.KEY", key);
							updateIntent.putExtra("net.rendavo.SaidAlKamali.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (forCurrent || currentCache.isTracked(key))
					{
						// The long byte counts are cast to int for setProgress. Only the last path
						// segment is shown: a TO_PATH of a/b/c.mp3 becomes c.mp3. A backslash is
						// searched for only when there is no slash.
						long progress = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.TOTAL_BYTES", 0);
						String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.TO_PATH");
						if (filename == null)
							filename = "";
						else
						{
							int lastSlashPos = filename.lastIndexOf('/');
							if (lastSlashPos < 0)
								lastSlashPos = filename.lastIndexOf('\\');
							if (lastSlashPos >= 0)
								filename = filename.substring(lastSlashPos + 1);
						}
						
						// The shared builder keeps whatever earlier callers set, so the content
						// text is set on every use.
						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)max, (int)progress, false)
							.build();
						
						// This uses the same id as startForeground, so it replaces the foreground
						// notification instead of adding another one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (forCurrent || currentCache.isTracked(key))
					{
						// Only keys pending here or downloads for the current file lower
						// activeDownloads. Cancelling a key that is only tracked just updates its
						// status.
						currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
						if (forCurrent || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (forCurrent || currentCache.isTracked(key))
					{
						currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);

						// A message from the downloader is passed on together with the key.
						// Without one, a generic error with an empty FILE extra is sent.
						String message = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", key);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						
						if (forCurrent || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
								
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True when a status change or merge stamped lastChangeTime after the last completed save.
	 * Both fields start at 0, so a new service reports no changes until its first status change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	private long lastChangeTime;
	private long lastSaveTime;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or empty. startSave skips a second save of the same name while
	 * it is set, and only saver broadcasts for this name are handled.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the normal load in flight, or empty. loadCache skips a repeat for the same name, and
	 * only loader broadcasts for this name are reported.
	 */
	private String loadingFile;
	
	/**
	 * Number of download starts that still hold the foreground notification.
	 */
	private int activeDownloads;
		
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Passed as the first constructor argument of each AudioCacheMap created in this class.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * With a live service, the save is done directly. Otherwise the service is started with
	 * SAVE_CACHE and ONLY_IF_CHANGED. A newly created service has an empty currentFile and no
	 * changes, so that request then saves nothing.
	 */
	static void requestSave(Context context, AudioCacheService service)
	{
		if (service != null)
		{
			service.saveIfChanged();
			return;
		}
		Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.SAVE_CACHE", null,
			context.getApplicationContext(), AudioCacheService.class);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.ONLY_IF_CHANGED", true);
		context.startService(intent);
	}

	/**
	 * Stores notfound_ followed by the file name as true in the private AudioCacheService
	 * preferences, and apply writes it in the background. mergeCache reads the same key. A null or
	 * empty name is ignored.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	private void saveFile(String fileName)
	{
		startSave(fileName, currentCache);
	}

	/**
	 * Each call raises activeDownloads by one. startForeground with the same id updates the one
	 * notification rather than adding one per download.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Built once and reused. The channel id audio_cache matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

    /**
     * Keys whose downloads this service started or saw start. Each terminal broadcast removes its
     * key, and the set is dropped to null when it empties, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    
    /**
     * The listeners are created here, before onCreate, so the first map already has
     * deleteListener. onCreate then attaches statusListener to it.
     */
    public AudioCacheService()
    {
		deleteListener = new AudioCacheMap.DeleteListener() {
			@Override
			public void onDeleted(String key, String path, boolean result)
			{
				if (result)
					broadcastDeleted(key, path);
				else
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		};
		currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		// Every status change on the current map stamps lastChangeTime, marking the map for
		// saving. The change is re-broadcast before the optional client listener is told.
		statusListener = new StatusListener() {
			@Override
			public void onStatusChanged(String key, CacheItem.CacheStatus status)
			{
				lastChangeTime = System.currentTimeMillis();
				broadcastStatusChange(key, status);
				if (clientListener != null)
					clientListener.onStatusChanged(key, status);
			}			
		};
	}

	/**
	 * Name of the cache file that currentCache belongs to; it stays empty until openCache sets it.
	 */
	private String currentFile = "";
	/**
	 * A load waiting for the current save to finish; the saver receiver starts it when the save
	 * completes.
	 */
	private String pendingFile = "";
	
	private AudioCacheMap.DeleteListener deleteListener;
	
	private AudioCacheMap currentCache;

    private StatusListener clientListener;
    private StatusListener statusListener;

	@Override
	public final int getProgress(String key)
	{
		return currentCache == null ? -1 : currentCache.getProgress(key);
	}

	public final void setProgress(String key, int value)
	{
		if (currentCache != null)
			currentCache.setProgress(key, value);
	}

	public final void setProgressWithStatus(String key, int value, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
			currentCache.setProgress(key, value, status);
	}

	public final void setStatus(String key, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
			currentCache.setStatus(key, status);
	}

	/**
	 * Never forces a fresh download and passes no autoplay PendingIntent.
	 */
	public final boolean download(String key, boolean autoplay)
	{
		return downloadWithAutoplay(key, false, autoplay, null);
	}

	public final boolean downloadWithAutoplay(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A key that is already pending reports success without starting a second download, even
		// when force is set.
		if (isPending(key))
		{
			// already being downloaded
			return true;
		}

		if (currentCache != null && key != null && key.length() > 0)
		{
			// Unless forced, a saved key whose file still exists is marked READY and reported as
			// ALREADY_IN_CACHE with its path, and no download starts.
			if (!force && currentCache.isSaved(key))
			{
				String file = currentCache.getFilePath(key);
				if (new File(file).exists())
				{
					currentCache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, file);
					return true; //already available
				}
			}

			// With no usable storage the method returns false and leaves the status unchanged.
			if (ConnectionPolicy.isAvailable())
			{
				// Every download that is started raises activeDownloads by one. The terminal
				// downloader and updater broadcasts for the key lower it again.
				showForegroundNotification(getNotificationBuilder()
					.setContentText("")
					.build());

				// The map records a file name for the key before the downloader starts, so
				// getFilePath gives the target path that is sent as TO_PATH.
				currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
				
				new File(currentCache.getCacheDirectory()).mkdirs();
				String filename = currentCache.makeFileName(key);
				currentCache.setFileName(key, filename);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", key);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.TO_PATH", currentCache.getFilePath(key));
				intent.putExtra("net.rendavo.SaidAlKamali.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", autoplay);
				// The current file name travels with the download, so the receiver can later tell
				// whether the result belongs to the file that is current then.
				intent.putExtra("net.rendavo.SaidAlKamali.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("net.rendavo.SaidAlKamali.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				intent.putStringArrayListExtra("net.rendavo.SaidAlKamali.extra.UNACCEPTABLE_MIME_TYPES", list);
				startService(intent);
				
				// The key is marked pending after the start, so a repeat call returns early at the
				// isPending check.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}
	
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

    public final String getCacheDirectory()
    {
    	return currentCache == null ? "" : currentCache.getCacheDirectory();
    }

    @Override
	public final CacheItem.CacheStatus getStatus(String key)
	{
		return currentCache == null ? CacheItem.CacheStatus.NONE : currentCache.getStatus(key);
	}

	/**
	 * Returns true once the request is accepted, even if the path is empty or the asynchronous
	 * delete later fails. Storage that is not usable, or a key that is not saved, returns false.
	 */
	public final boolean deleteCache(final String key)
	{
		if (currentCache != null)
		{
			if (key != null && key.length() > 0 && ConnectionPolicy.isAvailable() && currentCache.isSaved(key))
			{
				String file = currentCache.getFilePath(key);
				if (file != null && file.length() > 0)
				{
					// A missing file only needs the map updated, synchronously. An existing file
					// is deleted asynchronously, and the map is updated in the callback only on
					// success.
					if (new File(file).exists())
					{
						final String path = file;
						new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public void onComplete(boolean success)
							{
								if (success)
								{
									currentCache.setAvailable(key, false);
									currentCache.setStatus(key, CacheItem.CacheStatus.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(file);
					}
					else
					{
						currentCache.setAvailable(key, false);
						currentCache.setStatus(key, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final void setAvailable(String key, boolean available)
	{
		if (currentCache != null)
			currentCache.setAvailable(key, available);
	}

	public final CacheItem getCacheItem(String key)
	{
		return currentCache == null ? CacheItem.empty() : currentCache.getCacheItem(key);
	}

	public final boolean isTracked(String key)
	{
		return currentCache != null && currentCache.isTracked(key);
	}

	public final boolean isSaved(String key)
	{
		return currentCache != null && currentCache.isSaved(key);
	}

	public final String getFilePath(String key)
	{
		return currentCache == null ? "" : currentCache.getFilePath(key);
	}

	public final String getDisplayName(String key)
	{
		return currentCache == null ? "" : currentCache.getDisplayName(key);
	}

    /**
     * Starts AudioCacheLoader for the name and records it in loadingFile; a second call for a name
     * that is already loading is ignored. The result arrives at AudioCacheLoaderReceiver, which
     * applies it only if the name is still currentFile.
     */
    final void loadCache(String fileName)
    {
    	if (fileName != null && fileName.length() > 0)
    	{
    		if (!fileName.equals(loadingFile))
	    	{
	        	Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", fileName);
				loadingFile = fileName;
				startService(intent);
				
				if (fileName.equals(pendingFile))
					pendingFile = "";
	    	}
    	}
    }

    /**
     * Saves currentFile only when hasUnsavedChanges is true. It runs when the last counted
     * download ends and when the service is destroyed.
     */
    private void saveIfChanged()
    {
    	if (hasUnsavedChanges())
    	{
			startSave(currentFile, currentCache);
    	}
    }

    /**
     * The map is put in the registry under the file name before AudioCacheSaver starts. savingFile
     * holds only the latest name, so a save of another file started meanwhile replaces it, and the
     * saver receiver ignores the earlier save's outcome.
     */
    private void startSave(String fileName, AudioCacheMap cache)
    {
    	if (fileName != null && fileName.length() > 0 && cache != null)
    	{
    		if (!fileName.equals(savingFile))
	    	{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// the saver picks the map up from the shared registry
				registerCache(fileName, cache);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", fileName);
				savingFile = fileName;
				ContextCompat.startForegroundService(this, intent);
	    	}
    	}
    }

	/**
	 * Static, so it outlives service instances. It is created as a ConcurrentHashMap on first
	 * registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * A null map removes the entry. Null or empty names are ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0)
		{
	    	if (cacheMaps == null)
	    		cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
	    	if (cacheMaps != null)
	    	{
	    		if (cache != null)
		    		cacheMaps.put(fileName, cache);
		    	else
		    		cacheMaps.remove(fileName);
	    	}
		}
	}
	
	public static AudioCacheMap findCache(String fileName)
	{
		return fileName == null || fileName.length() <= 0 || cacheMaps == null ? null : cacheMaps.get(fileName);
	}

	/**
	 * Makes the file's registered map current and gives it this service's listeners; with merge
	 * set, merge is first called on it with the previous map. With no registered map, a new empty
	 * map is registered and loaded asynchronously. The LOADED broadcast is matched against
	 * currentFile, which is set last here.
	 */
	private void switchToCache(String fileName, boolean merge)
	{
		AudioCacheMap cache = findCache(fileName);
		if (cache == null)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = statusListener;
			registerCache(fileName, currentCache);
			loadCache(fileName);
		}
		else
		{
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (merge && currentCache != null && cache != currentCache)
				cache.merge(currentCache);
			currentCache = cache;
		}
		currentFile = fileName;
	}
	
	/**
	 * Opening the current file does nothing. The first file opened takes over the map built while
	 * no file was open by merging it. Otherwise the previous file's map is registered and saved
	 * under its own name, and the new file's map replaces it without merging.
	 */
	public final void openCache(String fileName)
	{
    	if (fileName.length() > 0)
    	{
			if (currentCache != null)
			{
				if (fileName.equals(currentFile))
					return; //no change
				if (currentFile == null || currentFile.length() <= 0)
				{
					switchToCache(fileName, true);
					return;
				}
				registerCache(currentFile, currentCache);
				saveFile(currentFile);
			}
			switchToCache(fileName, false);
		}
	}
	
	/**
	 * Starts a merge load of another cache file unless it is current or recorded as not found.
	 * AudioCacheLoaderReceiver finishes the merge and deletes the file.
	 */
	public final void mergeCache(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notfound = false;
			if (fileName.length() > 0)
			{
				SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (pref != null)
					notfound = pref.getBoolean("notfound_" + fileName, false);
			}
			if (!notfound && !fileName.equals(currentFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", fileName);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
    }

	/**
	 * Sends CANCEL only for QUEUED or DOWNLOADING items. Status and counters change later, when
	 * FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String key)
	{
		if (currentCache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheStatus status = currentCache.getStatus(key);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			{
				Intent intent = new Intent("net.rendavo.SaidAlKamali.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);

				intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", key);
				intent.putExtra("net.rendavo.SaidAlKamali.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("net.rendavo.SaidAlKamali.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true; //so that onRebind is called
	}
	
	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The key travels in the FILE extra, and the status as its enum name.
	 */
	private void broadcastStatusChange(String key, CacheItem.CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.STATUS", status.name());
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", from);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", from);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", from);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null
			&& pendingDownloads.contains(key);
	}

	final void broadcastDeleted(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", from);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * FILE is empty, so receivers cannot tell which item failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE", message);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.SaidAlKamali.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager
			.getInstance(this);
		// ConnectionPolicy gets the application context here, before any download or delete calls
		// isAvailable.
		ConnectionPolicy.context = getApplicationContext();
		
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	NotificationChannel channel = new NotificationChannel(
				"audio_cache", // The id of the channel.
				getString(R.string.audio_manager_notification_channel), // The user-visible name of the channel.
        		NotificationManager.IMPORTANCE_LOW);
			
			// Low importance, no lights, vibration or badge, and hiding from the lock screen keep
			// download progress quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one. statusListener is then
        // attached, so status changes are stamped and broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(defaultCacheSize(),
				deleteListener);
		currentCache.statusListener = statusListener;
		
        // Each receiver is registered with the local broadcast manager, so only broadcasts sent
        // within this process reach it.
        if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
        if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// savingFile starts empty, so the first save of any name is accepted.
				savingFile = "";
			}
		}
		
        if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

        if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
	        if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This runs after the receivers are gone, so the saver's completion is not observed. It
		// runs before currentCache is cleared, because saveIfChanged reads it.
		saveIfChanged();
		if (currentCache != null)
		{
			// Detaching the listeners keeps a map that is still in the registry from calling back
			// into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if ("net.rendavo.SaidAlKamali.AudioCache.action.START".equals(action))
		{
		}
		
		if ("net.rendavo.SaidAlKamali.AudioCache.action.SAVE_CACHE".equals(action))
		{
			// Without a FILENAME extra the current file is saved; if that is empty too, startSave
			// ignores the request.
			String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when nothing changed since the last completed save.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveFile(filename);
		}
		
		else if ("net.rendavo.SaidAlKamali.AudioCache.action.LOAD_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			// loadCache ignores a null or empty name.
			loadCache(filename);
		}
		
		else if ("net.rendavo.SaidAlKamali.AudioCache.action.SET_ITEM".equals(action))
		{
		}

		if ("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD".equals(action))
		{
			// Intent form of downloadWithAutoplay, with OVERWRITE used as force.
			downloadWithAutoplay(intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI"),
				intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.OVERWRITE", false),
				intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false),
				intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT"));
		}
		
		if ("net.rendavo.SaidAlKamali.AudioCache.action.DELETE".equals(action))
		{
			deleteCache(intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI"));
		}
		
		// Not sticky, so the system does not recreate the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

    /**
     * Handles AudioCacheUpdater broadcasts for downloads forwarded from FileDownloaderReceiver.
     * For a pending key, each of the three outcomes releases its pending entry and its share of
     * activeDownloads. SAVED also fires autoplay and broadcasts DOWNLOADED whether or not the key
     * is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String toPath = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.PATH");
					
					//auto play
					if (intent.getBooleanExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false))
					{
						// Autoplay is fired here as well when the updater's broadcast carries the
						// AUTOPLAY extra.
						PendingIntent autoplayIntent = intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, toPath);

						// Counted the same way as in FileDownloaderReceiver: reaching 0 saves any
						// changes and removes the foreground notification.
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, toPath);
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
							
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("net.rendavo.SaidAlKamali.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
							
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
