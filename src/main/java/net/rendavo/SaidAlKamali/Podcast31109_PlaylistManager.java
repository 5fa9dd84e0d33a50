package net.rendavo.SaidAlKamali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast31109_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance and is shared by every LOAD, EXPAND and SAVE.
     * It only changes after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread in
     * onHandleIntent. It is only ever set to true here, so every later LOAD or EXPAND handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Every change goes through setStatus so that other components reading the preferences see the
     * same value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Broadcast actions use this prefix. Incoming intent actions use ACTION_PREFIX,
     * which is a different prefix, so the two sets never match each other.
     */
    private static final String BROADCAST_PREFIX =
        "net.rendavo.SaidAlKamali.Podcast31109.PlaylistManager.broadcast.";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.SaidAlKamali.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.SaidAlKamali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.rendavo.SaidAlKamali.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.SaidAlKamali.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_PREFIX =
        "net.rendavo.SaidAlKamali.Podcast31109.PlaylistManager.action.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String PREFS_NAME = "net.rendavo.SaidAlKamali.Podcast31109.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Sends a max age of 0, which loadPlaylist treats as accepting any age. An intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Podcast31109_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Returns the prefix of the incoming intent actions, not the broadcast prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a Playlist given the name of the file to read.
     * @param filename - The file to read.
     * @param maxAgeMillisecs - The maximum accepted age of the stored playlist; 0 or less accepts any age.
     * @return The loaded Playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {
        Playlist result = null;

        loader = new Playlist.PlaylistStore();
        if ( loader != null ) {
            try {
                // Taken before reading the file, so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load( this, filename );
                // On cancel the status is left as the caller set it (LOADING), and a failure
                // without an exception gives ERROR_LOADING; null is returned for both.
                if ( !loader.isCancelled() &&
                     !loader.hasFailed() ) {
                    final long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms, a store written 90,000,000 ms ago
                    // is STALE. A negative age means the timestamp is later than now, and it is
                    // also treated as stale.
                    if ( ( maxAgeMillisecs > 0 ) &&
                         ( ( age < 0 ) ||
                           ( age > maxAgeMillisecs ) ) ) {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        result = loader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService hears about the playlist before the LOADED broadcast and
                        // before it becomes the current playlist.
                        AudioService.onPlaylistLoaded( result );
                    }
                }
                else if ( loader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch( final FileNotFoundException fnfex ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( final IOException ioex ) {
                ioex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

    /**
     * Method for clients to report the current status of the PlaylistManager
     * <br/>
     * PlaylistManager stores the current status value in a {@link SharedPreferences}
     * whenever it gets set in {@link #setStatus(PlaylistStatus)}
     * @return The current state property value if it could be determined or @see{PlaylistStatus.UNKNOWN}
     * @param context - A {@link ContextWrapper} object needed to be able to access PlaylistManager's SharedPreferences
     */
    static PlaylistStatus readStatus( final ContextWrapper context ) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preference file and key that writeStatus uses. valueOf throws if the stored string
        // is not a PlaylistStatus name.
        final SharedPreferences sp = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sp != null ) {
            if ( sp.contains( STATUS ) ) {
                result = PlaylistStatus.valueOf( sp.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return result;
    }

    private void sendSavedBroadcast( final String filename ) {
        final Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast( intent );
    }

    /**
     * The status extra is read at send time, so callers set the status before calling this.
     */
    private void sendErrorBroadcast( final String filename, final String playlistId ) {
        final Intent intent = new Intent();
        intent.setAction( ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast( intent );
    }

    private void writeStatus( final String key, final PlaylistStatus stat ) {
        final SharedPreferences sp = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sp != null ) {
            final SharedPreferences.Editor editor = sp.edit();
            if ( editor != null ) {
                editor.putString( key, stat.name() );
                // commit() writes synchronously, so readStatus sees the value as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist( final Playlist playlist ) {
        currentPlaylist = playlist;
    }

    public Podcast31109_PlaylistManager() {
        super( "Podcast31109_PlaylistManager" );
    }

    /**
     * Handler for persisting the given playlist to the specified file
     * @param playlist - The playlist to persist.
     * @param filename - The file to persist it to.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {
        // Marks any failure. A single ERROR_SAVING broadcast is sent
        // at the end, whichever path set it.
        boolean failed = false;
        if ( playlist != null ) {
            if ( ( filename != null ) && !"".equals( filename ) ) {
                setStatus( PlaylistStatus.SAVING );
                // Replacing the loader lets a CANCEL reach the save. onDestroy skips cancelling it
                // while the status is SAVING.
                loader = new Playlist.PlaylistStore( playlist );
                if ( loader != null ) {
                    try {
                        loader.save( this, filename );
                        setStatus( PlaylistStatus.SAVED );
                        sendSavedBroadcast( filename );
                    }
                    catch( final IOException ioex ) {
                        ioex.printStackTrace();
                        failed = true;
                    }
                }
            }
            else {
                failed = true;
            }
        }
        else {
            failed = true;
        }
        if ( failed ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            sendErrorBroadcast( filename, null );
        }
    }

    private void setStatus( final PlaylistStatus stat ) {
        status = stat;
        // store the status in our SharedPreferences
        writeStatus( STATUS, stat );
    }

    /**
     * Gives direct access to the playlist currently held by the PlaylistManager.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Method for clients to report whether the PlaylistManager is currently
     * {@link PlaylistStatus#EXPANDING} or not.
     * @return true if the PlaylistManager it is currently expanding the playlist
     * @param context - A {@link ContextWrapper} object needed to be able to access PlaylistManager's SharedPreferences
     */
    static boolean isExpanding( final ContextWrapper context ) {
        return ( readStatus(context) == PlaylistStatus.EXPANDING );
    }

    /**
     * Method for clients to report whether the PlaylistManager is currently
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} the playlist
     * @param context - A {@link ContextWrapper} object needed to be able to access PlaylistManager's SharedPreferences
     * @return true if the PlaylistManager is either loading the playlist OR expanding it
     */
    static boolean isLoadingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus ps = readStatus(context);
        return ( ( ps == PlaylistStatus.LOADING   ) ||
                 ( ps == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Method for clients to report whether the PlaylistManager is currently
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} the playlist
     * @param context - A {@link ContextWrapper} object needed to be able to access PlaylistManager's SharedPreferences
     * @return true if the PlaylistManager is either saving the playlist OR expanding it
     */
    static boolean isSavingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus ps = readStatus(context);
        return ( ( ps == PlaylistStatus.SAVING    ) ||
                 ( ps == PlaylistStatus.EXPANDING ) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast goes through it. onCreate
        // always runs first.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    /**
     * When we receive a Destroy Service command, cancel all of our sub-tasks.
     */
    public void onDestroy() {
        // A store that is saving is not marked cancelled on destroy. Only loads are cancelled
        // here.
        if ( status != PlaylistStatus.SAVING &&
             loader != null ) {
            if ( loader.isPending() ||
                 loader.isRunning() ) {
                // cancel it
                loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
        }
        if ( expander != null ) {
            if ( expander.isPending() ||
                 expander.isRunning() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {

                Playlist playlist = null;

                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus( PlaylistStatus.LOADING );

                // The default of 86,400,000 ms equals 24 × 60 × 60 × 1000.
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // default maximum age: one day
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                if ( ( filename != null ) && !"".equals( filename ) ) {
                    playlist = loadPlaylist( filename, maxAgeMillisecs );
                }
                else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    sendErrorBroadcast( filename, null );
                    return;
                }

                Intent localBroadcast;
                // Checked after loading, so a playlist that loaded fully is still discarded if a
                // CANCEL arrived during the load.
                if ( cancelled                                     ||
                     ( ( loader       != null ) && loader.isCancelled()    ) ||
                     ( ( this.expander != null ) && this.expander.isCancelled() ) ) {
                    playlist = null;
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    sendErrorBroadcast( filename, null );
                }
                else if ( playlist != null ) {
                    // broadcast this event to any one who cares
                    if ( playlist != null ) {
                        localBroadcast = new Intent();
                        localBroadcast.setAction( ACTION_PLAYLIST_LOADED );
                        localBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // The playlist becomes current only on success. On any failure the
                        // previous playlist stays current.
                        setCurrentPlaylist( playlist );
                        localBroadcast.putExtra( EXTRA_FILENAME, filename );
                        localBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcaster.sendBroadcast( localBroadcast );
                    }
                }
                else {
                    localBroadcast = new Intent();
                    localBroadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
                    localBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    localBroadcast.putExtra( EXTRA_STATUS, status.name() );
                    localBroadcast.putExtra( EXTRA_FILENAME, filename );
                    broadcaster.sendBroadcast( localBroadcast );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) ) {

                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = null;

                // Expands the playlist made current by an earlier LOAD. If there is none,
                // ERROR_EXPANDING is broadcast with no playlist id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                String destPlaylistId = null;
                if ( playlistToExpand != null ) {
                    destPlaylistId = playlistToExpand.id;

                    // All four array resource ids must be supplied, because 0 is not a valid
                    // resource id.
                    final int filesResId        = intent.getIntExtra( EXTRA_FILES_RES_ID,        0 );
                    final int titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID,       0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,  0 );

                    final String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING for
                    // it.
                    final boolean doPersistOnFinish = ( !"".equals( saveFilename ) &&
                                                        intent.getBooleanExtra(
                                                                              EXTRA_SAVE_AFTER_EXPANDING,
                                                                              false
                                                                              ) );

                    if ( cancelled ) {
                        playlist = null;
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, playlistToExpand.id );
                        return;
                    }
                    else {
                        if ( playlistToExpand != null ) {
                            final Resources resources = getResources();
                            if ( resources != null ) {
                                // Stored in the field before building, so a CANCEL from the main
                                // thread can reach this expander.
                                expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.title );
                                if ( expander != null ) {
                                    final String[] files = resources.getStringArray( filesResId );
                                    final String[] titles = resources.getStringArray( titlesResId );
                                    final String[] descriptions = resources.getStringArray( descriptionsResId );
                                    final String[] trackTypes = resources.getStringArray( trackTypesResId );
                                    expander.folder = playlistToExpand.folder;
                                    expander.activityClassName = playlistToExpand.activityClassName;
                                    playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                                }
                            }
                        }
                    }
                    // Catches a cancel that arrived during addTracks or build. The built playlist
                    // is dropped and does not become current.
                    if ( ( expander != null ) &&
                         expander.isCancelled() ) {
                        playlist = null;
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, destPlaylistId );
                    }
                    else {
                        if ( playlist != null ) {
                            setStatus( PlaylistStatus.EXPANDED );
                            // AudioService receives the expanded playlist. It replaces the source
                            // one as current only afterwards.
                            AudioService.onPlaylistExpanded( playlist );
                            // broadcast this event to any one who cares
                            if ( playlist != null ) {
                                final Intent localBroadcast = new Intent();
                                localBroadcast.setAction( ACTION_PLAYLIST_EXPANDED );
                                localBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
                                setCurrentPlaylist( playlist );
                                localBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                                broadcaster.sendBroadcast( localBroadcast );
                            }
                            // Saving follows the broadcast, so the status moves from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            if ( doPersistOnFinish ) {
                                savePlaylist( playlist, saveFilename );
                            }
                        }
                        else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            sendErrorBroadcast( null, destPlaylistId );
                        }
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    sendErrorBroadcast( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ) ) {

                // If no playlist is current, savePlaylist moves the status straight to
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( playlist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {

        // Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the request
        // that is already running in onHandleIntent.
        if ( ( intent != null ) &&
             ACTION_CANCEL.equals( intent.getAction() ) ) {
            // mark the running tasks as cancelled
            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }
            // Stopping the service means intents still queued behind the running one are not
            // handled.
            stopSelf();
        }

        // CANCEL is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand( intent, flags, startId );

    }
}
