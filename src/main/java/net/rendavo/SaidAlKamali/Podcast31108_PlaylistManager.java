/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome through local broadcasts and a status kept in shared preferences. A load
 * reads a stored playlist through Playlist.PlaylistStore, checks its age and keeps it in the
 * static currentPlaylist. An expand builds a larger playlist on top of currentPlaylist from four
 * string-array resources and can chain into a save. A save writes currentPlaylist to a file. Every
 * status change goes through setStatus, which updates the volatile field and commits it to
 * preferences, so the static helpers such as isExpanding can read it without a service instance. A
 * cancel is caught in onStartCommand on the main thread, where it sets the cancelled flag and
 * marks the current store or expander cancelled.
 */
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

public class Podcast31108_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives one service instance. Successful loads and expands set it, as does
	 * setCurrentPlaylist, and expand and save both start from it.
	 */
	private static Playlist currentPlaylist;
	private static final String PACKAGE_PREFIX = "net.rendavo.SaidAlKamali.";
	private static String ACTION_PREFIX = PACKAGE_PREFIX + "Podcast31108.PlaylistManager.";
	
	static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID"; 
	private static final String EXTRA_FILENAME =
			PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	/**
	 * Age limit for a load. A value of 0 or less turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String STORE_NAME = PACKAGE_PREFIX + "Podcast31108.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Once set, it stays
	 * set for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Each load and each save replaces it, and both onDestroy and onStartCommand may mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Podcast31108_PlaylistManager() {
		super("Podcast31108_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check, so this intent accepts a playlist of any age.
	 * Without the extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, ctx,
				Podcast31108_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or too old, or when the store was
	 * cancelled or failed. A cancelled store leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (null != playlistLoader) {
			try {
				// The age is measured from the start of the request, not from the end of the read.
				long startTime = System.currentTimeMillis();
	            playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, a timestamp 2000 ms before startTime with a 1000 ms limit gives
					// STALE and a null playlist. A timestamp in the future gives a negative age,
					// which is also STALE.
					long ageInMilliSecs = startTime - playlistLoader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Only reached for a missing file. This catch must come before the IOException
				// catch because FileNotFoundException is a subclass of IOException.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences preferences = context.getSharedPreferences(STORE_NAME, 0);
		if (null != preferences) {
			if (preferences.contains(PREF_STATUS)) {
				String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws IllegalArgumentException for a stored string that names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return(status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the failure status first and then call
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(STORE_NAME, 0);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
	    // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING.
	    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    } else {
			setStatus(PlaylistStatus.SAVING);
	        // This replaces playlistLoader, so a cancel that arrives now targets the save store.
	        // onDestroy leaves it alone while the status is SAVING.
	        playlistLoader = new Playlist.PlaylistStore(playlist);
	        if (null != playlistLoader) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
				}
	        }
	    }
	}
	
	/**
	 * Every status change goes through here, which keeps the in-memory and persisted values equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return(readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so other components can call them with any
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and the broadcast helpers all use this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
	   // A running save is never marked cancelled here, but a pending or running load store and
	   // expander are.
	   if (status != PlaylistStatus.SAVING) {
		   if (playlistLoader != null) {
			   if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				   playlistLoader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
			   }
		   }
	   }
	   if (playlistExpander != null) {
		   if (playlistExpander.isPending() || playlistExpander.isRunning()) {
			   playlistExpander.cancel();
		   }
	   }
	   super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// LOADING is persisted before the filename check, so an empty filename goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (null != filename && !"".equals(filename)) {
					// After the load, the cancelled flag, a cancelled store or a cancelled
					// expander each lead to CANCELLED_LOADING. That replaces whatever status
					// loadPlaylist set and drops any playlist it read.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs); // load playlist
					// Loading not cancelled?
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// Playlist loaded successfully?
						if (playlist != null) {
							if (null != playlist) {
								// Yes - broadcast intent playlist loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces currentPlaylist. A failed or
								// stale load keeps the previous one.
								currentPlaylist = playlist;	// store it locally
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);	
							}
						} else {
							// No - broadcast intent playlist not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);	
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the reference, so a setCurrentPlaylist call during the
				// expansion doesn't change the base playlist.
				Playlist origPlaylist = currentPlaylist;
				if (null != origPlaylist) {
					final String origPlaylistId = origPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource id falls back to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename makes !"".equals(filename) true. A null filename with the
					// flag set therefore still calls savePlaylist, which rejects it with
					// ERROR_SAVING. An empty filename never saves.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag is checked only once, before building. A cancel that comes later
					// shows up through the expander's isCancelled check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (null != origPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// The id and title go to the constructor, while folder and
							// activityClassName are copied over afterwards.
							playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, 
									origPlaylist.title);
							if (null != playlistExpander) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.folder = origPlaylist.folder;
								playlistExpander.activityClassName = origPlaylist.activityClassName;
								expandedPlaylist =
										playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If resources were null, no expander was built and expandedPlaylist stays
					// null, which ends in ERROR_EXPANDING.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (null != expandedPlaylist) {
								// Yes - broadcast intent playlist expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;	// store it locally
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);	
							}
							// The save runs after the EXPANDED broadcast, so receivers see that
							// broadcast before SAVED or the save error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// savePlaylist then sets SAVING again or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each start request arrives, ahead of the queued work, so
		// a cancel can reach a task that is running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// This stops the service, and onDestroy then cancels a running store or expander
				// as well.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed to the IntentService implementation.
		return super.onStartCommand(intent, flags, startId);
	}
}
