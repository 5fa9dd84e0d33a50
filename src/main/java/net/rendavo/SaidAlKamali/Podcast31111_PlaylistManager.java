/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process listeners through LocalBroadcastManager. Each
 * status change goes into a volatile field and is also written to SharedPreferences under
 * STATUS_KEY, so the static helpers such as readStatus can query it from any ContextWrapper
 * without a service instance. A loaded or expanded playlist is kept in a static field shared by
 * all instances, and expand and save both work on that stored playlist, so a load, an expand or
 * setCurrentPlaylist must have set it first. Cancel intents are caught in onStartCommand, which
 * marks the running loader or expander cancelled, and onHandleIntent checks those flags after the
 * work returns.
 */
package net.rendavo.SaidAlKamali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31111_PlaylistManager extends IntentService {

    public Podcast31111_PlaylistManager() {
        // The name passed to IntentService is used to name its worker thread.
        super("Podcast31111_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Podcast31111_PlaylistManager.ACTION_LOAD,
            null,
            context,
            Podcast31111_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 disables the age check and overrides the one-day default that
        // onHandleIntent applies when this extra is absent, so this request loads the file however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Returns the string that a View received from an Intent from PlaylistManager should start with. This allows a View to determine if a broadcast Intent was sent from PlaylistManager. */
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant is PACKAGE plus a dot and a suffix, so all of them
        // start with this string, while the EXTRA_ keys use a different prefix.
        return "net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.";
    }

    /** Load the playlist in the background. This method is meant to be run in a background thread, such as the one the IntentService PlaylistManager uses. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable, cancelled or invalid. The
        // status is set for each case except cancelled.
        Playlist res = null;
        // The new store goes into the shared field so that onStartCommand and onDestroy can reach
        // this load and mark it cancelled while it runs.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with maxAgeMillisecs of one day (86,400,000) and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit and the result is STALE.
                    // A negative age, meaning a timestamp later than now, is also treated as stale
                    // whenever the check is enabled.
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        res = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(res);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load sets no status here; onHandleIntent sees the cancel flag
                    // afterwards and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // If some other IOException occurred that wasn't a
                // FileNotFoundException:
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return res;
    }

    public static final String PACKAGE = "net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager";
    /**
     * Status is persisted in a private preferences file named after the action prefix, and
     * STATUS_KEY holds the enum constant's name.
     */
    public static final String PREFS_NAME = PACKAGE;
    public static final String STATUS_KEY = "STATUS";

    /** Prefix of the extras, which differs from the one of the actions. */
    private static final String EXTRA_PACKAGE = "net.rendavo.SaidAlKamali.PlaylistManager";

    /** Actions that the PlaylistManager can be given. */
    public static final String ACTION_LOAD= PACKAGE + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    /** Actions that the PlaylistManager broadcasts. */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** Extras of intents that PlaylistManager accepts. */
    public static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    /** Only load the file if it is less than this many milliseconds old.
      * A value of zero or less disables the age check.
      */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";

    /** The extra that contains the PlaylistManager's status. */
    public static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
    /** Extra that contains the new playlist's id. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";

    /**
     * These three fields are volatile because the worker thread writes them in onHandleIntent
     * while onStartCommand and onDestroy, which run on the main thread, read or change them.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            // Only setStatus writes this key, and it always stores name(), so valueOf receives a
            // valid constant; with no stored value the result stays UNKNOWN.
            res = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever setStatus stored last, so callers set the failure
        // status before sending.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts as UNKNOWN for each new instance; only setStatus changes it, and that also persists
     * the new value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus on another
                // thread sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** The last playlist given to the PlaylistManager to load, expand, or save.
        It is static so that it is shared between instances of the Service.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, or a filename that is null or empty, fails at once with ERROR_SAVING
        // and an error broadcast that carries no playlist id.
        if (playlistToSave == null
        || filename == null
        || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The store wrapping this playlist replaces the shared loader; onDestroy leaves it alone
        // while status is SAVING, but a cancel intent still marks it cancelled.
        loader = new Playlist.PlaylistStore(playlistToSave);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is set first, so the broadcast helpers read the same value that is
        // being persisted.
        status = newStatus;
        putStatus(STATUS_KEY, status);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // These helpers read the persisted status rather than the instance field, so they answer
        // for whichever instance last wrote it.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING)
            ;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING)
            ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is running, so a file write that is under
        // way is not flagged on destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist res = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so readers see the job as
                // busy for the whole file read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit defaults to one day; a value of zero or less
                // skips the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else {
                    res = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, and any one of the
                    // three flags turns the result into CANCELLED_LOADING, even when a playlist
                    // was read.
                    if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                }
                if (res != null) {
                    if (res != null) {
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(res);
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                } else {
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds a new playlist from the current one plus tracks taken from four
                // string-array resources whose ids arrive as int extras, each defaulting to 0.
                Playlist original = getCurrentPlaylist();
                String oldPlaylistId = null;
                boolean saveAfterExpanding = false;
                String filename = "";
                if (original != null) {
                    oldPlaylistId = original.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean defaultToSaveAfterExpanding = false;
                    // A null filename passes this test, so the save flag can be read; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, defaultToSaveAfterExpanding);
                    }
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Initialize expander:
                                expander = new Playlist.PlaylistExpander(original.id, original.title);
                                if (expander != null) {
                                    // All four ids must name string arrays in this package's
                                    // resources; an absent extra yields 0, which is not a valid
                                    // resource id.
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(typesResId);
                                    expander.folder = original.folder;
                                    expander.activityClassName = original.activityClassName;
                                    // A null result from build() leads to ERROR_EXPANDING below.
                                    res = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrived during the build is caught here, and its error
                    // broadcast carries the original playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    } else {
                        if (res != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which becomes current
                            // just below.
                            AudioService.onPlaylistExpanded(res);
                            if (res != null) {
                                final Intent msgIntent = new Intent();
                                msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so the EXPANDED
                                // broadcast carries the new id, while the error paths carry the
                                // old one.
                                setCurrentPlaylist(res);
                                msgIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
                                broadcastManager.sendBroadcast(msgIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs after the EXPANDED broadcast, so the persisted
                                // status moves from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(res, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, oldPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // has no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even for a request that savePlaylist then rejects and changes
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist original = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(original, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before the intent is
        // queued, so a cancel can reach a job already running on the worker thread. The intent is
        // still passed to super, and onHandleIntent treats it as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id asks to stop the whole service, after which onDestroy
            // marks any pending or running tasks cancelled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
