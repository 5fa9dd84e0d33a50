package net.rendavo.SaidAlKamali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving <code>Playlist</code> objects.
 */
public class Podcast31107_PlaylistManager extends IntentService {
	/**
	 * Each action runs one at a time on the IntentService worker thread. CANCEL is the exception:
	 * it takes effect in onStartCommand, on the main thread.
	 */
	private static final String ACTION_LOAD = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action and broadcast names, so getActionPrefix
	 * does not match them.
	 */
	private static final String EXTRA_FILENAME = "net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.SaidAlKamali.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.SaidAlKamali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_PLAYLIST_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.rendavo.SaidAlKamali.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so callers without a service instance can read and set it through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the age check off. Without this extra, onHandleIntent falls
		// back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names, but not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager.";
	}

	public Podcast31107_PlaylistManager() {
		super("Podcast31107_PlaylistManager");
	}

	/**
	 * Loads a playlist from the filesystem.
	 * 
	 * @param filename - name of file for the playlist to be loaded
	 * @param maxAgeMillisecs - maximum age (in milliseconds) of the playlist to be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// The && binds tighter than ||. A maximum age of zero or less accepts any
					// file. Otherwise a timestamp later than now is rejected. Example: with a
					// limit of 86,400,000 ms, a file 25 hours old is STALE and no playlist is
					// returned.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// The playlist stays null here, so the caller broadcasts
						// PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status of the playlist manager with respect to processing the current playlist.
	 * 
	 * @return the playlist manager processing status
	 * @param context - the context this service is running in
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so static callers in other components can read it. A
		// stored name that is not a PlaylistStatus constant makes valueOf throw.
		SharedPreferences sharedPreferences = context.getSharedPreferences("net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcast a message indicating that a playlist has been saved.
	 * 
	 * @param filename - name of file into which playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a message indicating the an error has occurred.
	 * 
	 * @param filename - name of file involved in errored operation
	 * @param playlistID - ID of playlist involved in errored operation
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn from this status name which kind of failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current status into the shared preferences file associated with the given key name.
	 * 
	 * @param keyName - key name with which status is to be associated
	 * @param status - playlist manager status information to save
	 */
	private void saveStatus(String keyName, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("net.rendavo.SaidAlKamali.Podcast31107.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist - playlist value to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the filesystem.
	 * 
	 * @param filename - name of the file into which the playlist is to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing name, or no playlist, is reported as ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status of the playlist manager with respect to processing the current playlist.
	 * 
	 * @param status - the playlist manager processing status to be set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted at once. That keeps isExpanding and the related checks
		// in step with this instance.
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Info about the current playlist stored here.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a value indicating whether the current playlist is expanding.
	 * 
	 * @return true if the current playlist is expanding; false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a value indicating whether the current playlist is being loaded or is expanding.
	 * 
	 * @return true if the current playlist is loading or expanding; false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a value indicating whether the current playlist is being saved or is expanding.
	 * 
	 * @return true if the current playlist is saving or expanding; false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, so destroying the service cannot leave a half-written
		// file. Loads and expansions are still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms = 24 h. This default applies when the intent carries no maximum
				// age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading. A cancel that arrives during the load replaces whatever
				// status loadPlaylist set.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load. A failed
						// load keeps the previous one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				/*
				 * Uses an existing Playlist object held as a class member rather than a Playlist object passed in the
				 * Intent.
				 */
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken as a local copy, so a later change to currentPlaylist cannot affect this
				// expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// All four ids must name string arrays; getStringArray throws for an id of 0
					// or any id that is not a string array.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one still attempts the save,
					// which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResID);
									final String[] titles = resources.getStringArray(titlesResID);
									final String[] descriptions = resources.getStringArray(descriptionsResID);
									final String[] trackTypes = resources.getStringArray(trackTypesResID);
									expander.folder = basePlaylist.folder;
									expander.activityClassName = basePlaylist.activityClassName;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion never
					// broadcasts EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced by the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING first keeps onDestroy from cancelling the store while the save is
				// in progress.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, not in onHandleIntent, because queued intents wait behind the running
			// job. Setting the flags here lets the running job see them while it is still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued afterwards, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
