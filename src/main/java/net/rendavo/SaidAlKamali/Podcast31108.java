/*
 * Shows one podcast's episode list and controls playback, downloads, the track-info dialog and
 * setting an episode as ringtone, notification or alarm sound. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop reverses each step and
 * sets the fields back to null or false, so the next onStart repeats it. The `playlist` field is
 * shared by all handlers. It is built from resource arrays, or, for an expandable playlist, loaded
 * or expanded by Podcast31108_PlaylistManager, whose broadcasts swap in a new instance that is
 * also handed to the adapter and the audio service. CacheRefreshTask reconciles cache entries with
 * that playlist off the UI thread.
 */
package net.rendavo.SaidAlKamali;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The screen is its own click listener for the player buttons and its own episode-click and
 * context-menu listener for the list adapter. refreshList passes `this` to PodcastListAdapter in
 * those roles.
 */
public class Podcast31108 extends AndromoActivity implements
        View.OnClickListener,
        PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ListActionListener {

    /**
     * Taken from the binder's service reference in onServiceConnected and cleared only in
     * onDestroy. It is null until the first bind completes, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and set back to null in onStop after unbinding. The
     * adapter and CacheRefreshTask read it, and both cope with null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private AudioCache cacheAdapterSource;
    /**
     * At most one refresh is meant to run. Each place that starts a new task cancels the one held
     * here first, and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The dialog body inflated in onCreateDialog. onPrepareDialog fills its views from the
     * trackInfo* fields each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Together with the trackInfo* strings below, this is written to the saved-state bundle and
     * read back in onCreate, so an open track-info dialog shows the same text and scroll offset
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a lookup is in progress; it is
     * saved under "GettingTrackInfo" and restored in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it and clears this field.
     */
    LoaderTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewBadHtml. A live stream is resolved only when its uri
     * differs from this value. Being volatile, a write made on one thread is seen by reads on any
     * other.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist. It decides whether onCreate
     * and onRestart load or expand through the manager and whether onStop saves. It survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or list refresh plays track 0 if no explicit
     * autoPlayTrack is set. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Set when the framework retains a non-configuration instance, which happens during a
     * configuration change.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item. It is null before the menu is built or when refresh was removed
     * because no expansion is possible.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while a spinner is requested but cannot be shown yet because refreshMenuItem is
     * null. onCreateOptionsMenu applies it once the item exists.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
     * onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These views are looked up lazily by id. progressBar and trackTitleView are set to null in
     * onStop, and trackTitleView also in playTrack, so the next use looks the view up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Keeps the last valid toolbar swatch; a callback value of -1 leaves it unchanged.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means not yet resolved. onCreate fills it from ActivityUtils, and the share fallbacks use
     * it to look up this screen's title.
     */
    int activityIndex = -1;

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * as "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * One toast is reused for repeat-mode messages, so a new message replaces the text of the
     * current toast instead of queuing another.
     */
    private Toast messageToast = null;

    /**
     * "Bound" becomes true only when the connection callback runs. "Requested" becomes true as
     * soon as bindService is called. onStart checks both, so it does not bind twice while a
     * connection is pending, and onStop unbinds if either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;

    /**
     * The ringtone request waiting for a permission: the group is 1 ringtone, 2 notification or 3
     * alarm, and the item is the list position. -1 means none is pending. The group also serves as
     * the permission request code, so onRequestPermissionsResult can map it back to a ringtone
     * type.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Gate the ringtone, notification, alarm and share context-menu entries and the matching
     * handlers. shareMenuVisible separately controls the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    private int pendingSeekPosition = -536870913;
    private int resumePosition = -536870913;
    private static boolean cacheMenuEnabled = true;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is cleared
     * after its one autoplay attempt.
     */
    private int autoPlayTrack = -1;

    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread. Callbacks post dialog and toast work through
     * it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, and titleBlinkOn holds the
     * state the next tick will apply. The tick does nothing until the time view has been found.
     */
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Copies the service's playback position into the seek bar and the elapsed-time label. A
     * position of -1 shows "0:00". It reschedules itself one second later only while the service
     * is playing, so it stops after a pause or stop until it is posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(pos));
                    }
                } else {
                    progressBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
     * value. With flags 0, a PendingIntent with the same request code and an equal intent would
     * reuse the existing one along with its old extras.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and an optional title. It
     * also nests a PendingIntent that asks the playlist manager to load
     * "Podcast31108_playlist.json".
     */
    private static Intent createPlayIntent(
            Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent =
                new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "net.rendavo.SaidAlKamali.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31108_PlaylistManager.getActionPrefix());
        // A null or empty title is left out, so the service sees no TITLE extra rather than an
        // empty string.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.rendavo.SaidAlKamali.extra.TITLE", title);
        }
        Intent loadIntent = Podcast31108_PlaylistManager.createLoadIntent(
                context, "Podcast31108_playlist.json");
        intent.putExtra(
                "net.rendavo.SaidAlKamali.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Produces "title (album, artist, date) uri". Only the parts that are present appear,
     * separated by commas, and the date is formatted as an abbreviated date. For example, title
     * "Ep 1", artist "Ann", no album and no date gives "Ep 1 (Ann) " followed by the uri. Without
     * a title, only the uri is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackInfo) {
        String result = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                result = title;
                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present. Each branch below starts with the first present field, so no leading
                // comma appears.
                if (haveAlbum || haveArtist || haveYear) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveYear) {
                            Date dateVal = DateParser.parse(year);
                            result += ", " + DateUtils.formatDateTime(
                                    this, dateVal.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            Date dateVal = DateParser.parse(year);
                            result += ", " + DateUtils.formatDateTime(
                                    this, dateVal.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date dateVal = DateParser.parse(year);
                        result += DateUtils.formatDateTime(
                                this, dateVal.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    result += ")";
                }
                if (result.length() > 0) {
                    result += " ";
                }
                // The uri always follows a title, separated by a space.
                result += trackInfo.uri;
            } else {
                String uri = trackInfo.uri;
                if (uri != null && uri.length() > 0) {
                    result = trackInfo.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request as pending before checking, so the dialog callbacks and
     * onRequestPermissionsResult can find it. Without storage permission it either explains first
     * or asks directly, using the group as request code. With the permission granted it sets the
     * sound at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int group, int itemId) {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        int permissionCheck =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before. A confirm dialog then explains the need, and
            // OK asks again; Cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast31108.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Group 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM. Any other group sets nothing but still clears the pending request.
            switch (group) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Below Android 6.0 (API 23, M) apps hold WRITE_SETTINGS by default, so it returns true. From
     * M on, the system-level canWrite answer decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum cache
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxCacheAge) {
        Intent intent = new Intent(
                "net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.action.LOAD", null,
                this, Podcast31108_PlaylistManager.class);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31108_playlist.json");
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * The same listener handles both OK and Cancel, so it must tell them apart by button id.
     * Dismissing with back or a touch outside calls only cancelListener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs a chain of checks, each with its own toast: external storage mounted, playlist present,
     * position valid, item not a live stream, and, for ringtones only, a device that has
     * telephony. When all pass, it hands the item, the playlist folder and the ringtone type to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra(
                                    "net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException. The callers in this class pass only the three types handled here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED. Read-only and unmounted
     * states give false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is available. It returns false only when the
     * reported phone type is PHONE_TYPE_NONE, as on Wi-Fi-only tablets.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Registered in onStart on the local broadcast manager for seven AudioCache actions.
     * recyclerView is set in onCreate, before onStart registers this receiver, so it is not null
     * when used here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                // A DELETED message is shown only when the deleted uri belongs to this playlist;
                // indexOf returns -1 for uris from other lists.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int idx = playlist.indexOf(fromUri);
                    if (idx != -1) {
                        Toast.makeText(Podcast31108.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
                // Only the two cache files this screen opens, the shared one and this podcast's
                // own, trigger a refresh. A new CacheRefreshTask then reconciles them with the
                // playlist; the task it replaces is cancelled, so onStop's cancel reaches every
                // refresh still running.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast31108_cache.dat"))) {
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.cancel(true);
                    }
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                // An ERROR broadcast with a missing or empty message is ignored.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast31108.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.rendavo.SaidAlKamali.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace `playlist` with the manager's current playlist while
     * keeping the old repeat mode and the play order. LOADED also saves the list, and EXPANDED
     * also stops the refresh spinner. NOT_LOADED starts an expansion, which answers with EXPANDED
     * or ERROR later.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before `playlist` is replaced, so the comparison is made with the list
                // the service may already hold. It is also true when the service holds no playlist
                // yet.
                boolean playlistPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Carried over from the list being replaced so a reload does not reset the user's
                // repeat choice. With no previous playlist it falls back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast31108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    // Writes the newly loaded list back through the manager, the same save that
                    // onStop performs.
                    savePlaylist();

                    // This hands the new instance to the service again and sets player type 2,
                    // even when attachPlaylistToService returned early because the service held a
                    // different list.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast31108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();
            } else if ("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it clears
                    // the spinner that requestPlaylistExpand started.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track if it plays the same list.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Callers assign `playlist` to newPlaylist before calling, so `playlist` and newPlaylist
        // are the same object here. When the service's list differs from it and is not the same
        // list, the method returns and the service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when the item at that index is the track
                    // the service is on. Otherwise it looks up the service's current item in the
                    // new list, first as an item and then by uri. For example, if the service's
                    // index 3 no longer holds the playing track and that track sits at index 5 in
                    // the new list, index 5 is applied.
                    int idx = svcPlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            idx = newPlaylist.indexOf(currentItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // A lookup that found nothing gives -1, which is invalid, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Copies the player state so the new list reports the same state as the service.
                // onCreateItemContextMenu reads this state from the playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The lookup is finished when this runs, so the task and item are cleared at once. The dialog
     * work is posted to the main-thread handler: it removes the progress dialog, fills the
     * trackInfo* fields from the item and, for streams, the metadata, and then shows the
     * track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity as the marker for no metadata.
                    // The stream block reads, one item per line: online or offline, current and
                    // unique listeners, peak, maximum, and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        String nowPlaying = metadata.getNowPlaying();
                        if (nowPlaying.length() > 0) {
                            // When the stream reports what is playing now, it follows the item
                            // title after a blank line.
                            trackInfoTitle = item.title + nl + nl + nowPlaying;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int msgId;
                        if (metadata.online != 0) {
                            msgId = R.string.metadata_status_online;
                        } else {
                            msgId = R.string.metadata_status_offline;
                        }
                        shoutcast = getString(msgId) + nl;
                        shoutcast +=
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // The item path leaves artist, album and year empty, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly fetched dialog starts at the top. Only a recreated dialog restores
                    // a saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri gives false. Otherwise it is true unless the uri equals lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when WRITE_SETTINGS is not granted. It records the pending request, then OK opens the
     * system screen for this app's write-settings access with request code 50. onActivityResult
     * then retries setRingtoneWithPermission, which still checks storage permission.
     */
    private void requestWriteSettingsForRingtone(final int group, final int itemId) {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri names this app, so the settings screen opens
                                // on its own entry instead of a list of all apps.
                                intent.setData(Uri.parse("package:net.rendavo.SaidAlKamali"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used by requestWriteSettingsForRingtone. The retry runs only
        // when both pending values are still set and the permission was granted; otherwise the
        // pending request is dropped. Every result is still passed to super.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to the service and to the current playlist, and stores its enum name under
     * "REPEAT_MODE" in the SoundBoardActivity preferences. commit() writes synchronously. A null
     * or empty message, as the options menu passes, changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences(
                "net.rendavo.SaidAlKamali.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (messageToast == null) {
                    messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (messageToast != null) {
                    messageToast.setText(message);
                    messageToast.show();
                }
            }
        }
    }

    /**
     * Stores the text first, so it is saved with the instance state even when the title view
     * cannot be found yet.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Moves the playlist cursor to pos before anything else, then, if the adapter has an item
     * there and the service is bound, makes the service play this playlist at that index. The
     * cursor move stays even when no play request is sent.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", pos);
            if (audioCacheService != null) {
                // The saved listening position for the track is sent as SEEK_TO only when it is
                // zero or more, so a resumed episode starts where it stopped. Negative values send
                // no seek.
                int lastPos = audioCacheService.getProgress(item.uri);
                if (lastPos >= 0) {
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", lastPos);
                }
            }
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // The same play intent is used to bind when no binding exists yet, so the connection
            // callback will set audioService.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as all three listeners. Later calls
     * give the existing adapter the current playlist and, when bound, the cache service. Either
     * way the saved scroll position is restored afterwards.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The row layout belongs to this podcast and is passed to the adapter when it is
            // created.
            final int tileLayout = R.layout.podcast_list_row_podcast31108;
            recyclerView.setAdapter(new PodcastListAdapter(
                    this, this, this, playlist, audioCacheService, tileLayout));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Autoplay runs at most once. A track index from the launching intent wins over
        // pendingAutoPlay, which starts at track 0. Both flags are cleared whether or not playback
        // starts. Playback starts only if the service is stopped or is paused on a different
        // list, so a track paused on this list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void restoreScrollPosition() {
        // Reads "listIndex" from this activity's own preferences, defaulting to 0, which
        // saveScrollPosition writes.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int idx = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (NO_POSITION). When a
     * playlist exists it also stores its player state name and current track. The refresh action
     * calls this before expanding, so the list can scroll back after reloading.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a new playlist shell to the manager (this podcast's asset folder, manual kind,
     * current play order, repeat off, episode screen class), then asks the manager to expand it
     * from the four resource arrays and save it afterwards. The spinner shown here is hidden by
     * the EXPANDED broadcast or by an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Podcast31108_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Podcast31108/podcast_playlist_2";
        playlistExpander.kind = Playlist.PlaylistKind.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName =
                "net.rendavo.SaidAlKamali.Podcast31108_Episode";
        Playlist expandablePlaylist = playlistExpander.build();
        Podcast31108_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31108_track_files);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31108_track_titles);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31108_track_descriptions);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31108_track_types);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31108_playlist.json");
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     * AudioServiceReceiver and the prev/next buttons use this to decide whether the service or the
     * local playlist should act.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The play order given to playlist expanders and to reloaded playlists. Callers receive
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Ids for the managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
     * runs each time showDialog shows it. removeDialog discards the progress dialog, so the next
     * request builds it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get() dereferences it. The
            // connection is marked bound before the playlists are reconciled.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // When the service already holds the same non-empty list, this screen adopts the
                // service's instance, so its index and state are shared and the adapter shows
                // them. When the service holds nothing, it receives this screen's list. When it
                // holds a different list, that list is left alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // A new binding changes which item counts as current, so the cache reconciliation
                // restarts.
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.cancel(true);
                }
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }
                // Autoplay here does not check the player state as refreshList does: a pending
                // intent track or track 0 starts whenever a playlist exists at connect time. An
                // intent track takes precedence and clears both requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay){
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is opened first, then this podcast's own cache file is merged.
            // onStart repeats the same pair when the service is already bound. Each load can
            // produce a LOADED broadcast, which AudioCacheServiceReceiver handles.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast31108_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // The adapter gets the cache so its rows can show download and progress state, and the
            // reconciliation restarts with the cache now available.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheAdapterSource = null;
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    @Override
    public void onEpisodeClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast31108_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast31108_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist. The intent carries player type 2, as every other
            // play request here does.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list redraws to show the new
                // position without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // each with its own toast. Without a playlist the mode counts as OFF, so a tap
                // sets ONE_TRACK on the service and in preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu group ids are the action codes handled in onContextItemSelected: 1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info, 11 download
     * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. The item id is the list position. Without a bound cache service only share, track info and the sounds can be
     * offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist gives an empty menu. A null item still gets a
        // generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Items that can be played directly (not remote, local, or already saved) get
                // player controls and delete. Remote items not yet saved get download, stream and
                // player options based on their cache status. A null item takes the first branch.
                if (item == null || !item.isRemote() || item.isLocal() ||
                        audioCacheService.isSaved(item.uri)) {
                    // True only when the service holds this list and this row is its current
                    // track. Other rows get Play, plus Rewind when a position is saved.
                    boolean isPlaylistTrack = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlayerState playerState = playlist.state;
                    // The state is read from the playlist, which receives the service's state from
                    // attachPlaylistToService. Play is offered except on the current track while
                    // it is Playing.
                    if (!isPlaylistTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaylistTrack) {
                        if (playerState == AudioService.PlayerState.Playing ||
                                playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state of the current track except Stopped,
                        // including Paused and Preparing.
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isSaved(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (cacheMenuEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download is offered when the status is not QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Download-and-play is also hidden while the item
                        // is STREAMING, but a plain download remains.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is hidden when the item is already streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isPlaylistTrack = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaylistTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlaylistTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Track info and the enabled sound and share entries are added for every valid row,
            // whether or not the cache service is bound.
            menu.add(6, position, 0, R.string.track_info_dialog_title);
            if (ringtoneMenuEnabled) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stream and Play both go through playTrack. The service decides the source, and the
            // saved position is resumed.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 11:
                // Download-and-play builds a pending play intent first, which fires when the
                // download completes. It goes straight to the bound cache service, or when unbound
                // the same request is sent as a DOWNLOAD intent with AUTOPLAY and the pending
                // intent as extras.
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded. Other selections do nothing.
                    if (trackInfo != null && trackInfo.isRemote() &&
                            !trackInfo.trackType.isLive()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent onDownloaded = createPlayPendingIntent(
                                this, playlist, itemId, trackInfo.title, requestCode);
                        if (onDownloaded != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithAutoplay(
                                        trackInfo.uri, false, true, onDownloaded);
                            } else {
                                Intent intent = new Intent(
                                        "net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", trackInfo.uri);
                                intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
                                intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", onDownloaded);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null && trackInfo.isRemote() &&
                            !trackInfo.trackType.isLive()) {
                        // When the cache service is not bound, the download is requested by intent
                        // with AUTOPLAY false, which starts the service if it is not running.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackInfo.uri, false);
                        } else {
                            Intent intent = new Intent(
                                    "net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", trackInfo.uri);
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service. Without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        audioCacheService.cancelDownload(trackInfo.uri);
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is the
                    // service's current track.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistPlaying && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistPlaying && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // On the current track of this playlist, rewind seeks playback to 0 and clears the
                // saved position. On any other row it clears the saved position only when the
                // cache is bound. The list redraws only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistPlaying && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes to the bound cache or, when unbound, as a DELETE intent. The DELETED
                // broadcast that follows makes AudioCacheServiceReceiver show a toast.
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackInfo.uri);
                        } else {
                            Intent intent = new Intent(
                                    "net.rendavo.SaidAlKamali.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", trackInfo.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                // Only the item is stored here. Showing DIALOG_PROGRESS runs onPrepareDialog,
                // which starts the lookup for trackInfoItem.
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        trackInfoItem = trackInfo;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Each sound entry first needs WRITE_SETTINGS and then storage permission. The group
            // number passed on selects the sound type in setRingtoneWithPermission and later in
            // onRequestPermissionsResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsForRingtone(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsForRingtone(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsForRingtone(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares plain text built from the selected item, falling back to "listening to"
                // with this screen's title when the built text is empty. A missing playlist or
                // item shows an error toast and sends nothing.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int errorId = -1;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemId);
                        if (trackInfo != null) {
                            String trackLabel = buildNowPlayingText(trackInfo);
                            if (trackLabel.length() == 0) {
                                trackLabel =
                                        getString(R.string.listening_to,
                                                ActivityUtils.getTitleFor(this,
                                                activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != -1) {
                        Toast.makeText(Podcast31108.this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed, even when its checks
        // stopped it from acting.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            MenuItem item = menu.findItem(R.id.refresh);
            refreshMenuItem = item;
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * With the refresh item present, its action view is replaced by the spinner layout and
     * refreshSpinning becomes false. Without it, refreshSpinning becomes true so
     * onCreateOptionsMenu can apply the spinner later. For example, expanding during onCreate sets
     * the flag, and the later menu build calls this again to show the spinner.
     */
    private void showRefreshSpinner() {
        boolean showSpinner = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
        } else {
            showSpinner = true;
        }
        refreshSpinning = showSpinner;
    }

    /**
     * Removing the action view brings back the plain refresh icon. A deferred spinner request is
     * dropped as well.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service holds this
                // playlist and it has a current index. Otherwise it shows a "no current track"
                // toast; the break inside the success branch skips the toast.
                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistPlaying && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast31108_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast31108_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position first so the list can return to it after the expanded
            // playlist replaces the current one.
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Prefers what the service reports: its track title, unless that is the no_track
                // text, followed by the current item's uri. Without a service track, the text is
                // built from the playlist's current item, and the screen title is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    ActivityUtils.getTitleFor(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Repeat-mode options act only with a playlist; without one they fall through to
            // super.
            case R.id.preferences:
                Intent intent = new Intent(
                        this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled ?
                true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasCurrentTrack = playlist != null && audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.getCurrentIndex() != -1;
            item.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch value of -1 leaves the previously stored color unchanged.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // recyclerView and its layout manager are set up before anything else that uses them. The
        // receivers registered in onStart and the connection callbacks use recyclerView without a
        // null check.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31108_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = ActivityUtils.getActivityIndex(this);
        }

        boolean gettingTrackInfo = false;

        // After recreation this restores the track-info dialog fields, the status text and the
        // refresh flags. A restored trackInfoItem means a lookup was interrupted, which also
        // affects the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent can ask for one track to autoplay; pendingAutoPlay is always reset here,
            // so only an intent track can autoplay after a fresh create.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is not already loading or expanding, an expandable playlist is requested
        // from the saved file, and a fixed playlist is built from the resource arrays and shown at
        // once. If the manager is busy, its broadcast will deliver the playlist, and only the
        // refresh flags and spinner are set up.
        if (!Podcast31108_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast31108_track_types,
                            R.array.Podcast31108_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int and
                // widens to the long parameter.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    // While track info is showing or being fetched, a maximum age of 0 is passed
                    // instead of one day.
                    maxAgeMilliseconds = 0;
                }
                requestPlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Podcast31108/podcast_playlist_2";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Podcast31108_track_files,
                        R.array.Podcast31108_track_titles,
                        R.array.Podcast31108_track_descriptions,
                        R.array.Podcast31108_track_types);
                playlistExpander.kind = Playlist.PlaylistKind.MANUAL;
                playlistExpander.shuffleMode = getPlayOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.activityClassName =
                        "net.rendavo.SaidAlKamali.Podcast31108_Episode";
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation the values restored from the bundle are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast31108_track_types,
                                R.array.Podcast31108_track_files);
                needRefreshAction = playlistExpandable;
            }
            // When an expansion is already running, its spinner is shown again; it is hidden when
            // that expansion's broadcast arrives.
            if (Podcast31108_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is stored in displayRotation; the field keeps -1 when
        // there is no display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The track-info dialog is filled only while it is meant to be showing and its
                // view exists. Artist, album, year, stream status and description each have a
                // heading, a divider and a text view; a section is shown with its text when the
                // value is non-empty and hidden with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = "";
                        // A missing or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out; a
                                // ScrollView clamps scrollTo to its current content height, so
                                // scrolling before layout would stop short. trackInfoScrollY is
                                // read when the runnable runs.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live broadcasts are resolved by URL with UrlResolveTask, local assets are
                    // read through an AssetFileDescriptor, and other tracks go to StreamInfoTask.
                    // Every path ends by removing this progress dialog: showTrackInfo for a live
                    // broadcast, Podcast31108_TrackInfoCallback, _ShowItemInfo or _ShowTrackInfoError for
                    // the others.
                    if (item.trackType.isLive()) {
                        // A live stream is resolved only when its uri differs from lastBadHtml.
                        // When they are equal, the dialog is shown at once with empty metadata
                        // instead of a new lookup.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            UrlResolveTask task = new UrlResolveTask(new Podcast31108_StreamStatusCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(
                                    new Podcast31108_TrackInfoCallback(this, item), new Podcast31108_ShowTrackInfoError(this));
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // Asset items live under the playlist folder. When the folder is
                                // non-empty, uri "ep1.mp3" becomes
                                // "Podcast31108/podcast_playlist_2/ep1.mp3" for a playlist built
                                // here. openFd throws IOException for a missing or compressed
                                // asset.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast31108_ShowItemInfo(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(
                                    new Podcast31108_TrackInfoCallback(this, item), new Podcast31108_ShowTrackInfoError(this));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a selected item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast is shown on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(
                                        Podcast31108.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it each time,
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // restored after recreation and onPrepareDialog stops filling it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears its item, so no
                // result later opens the info dialog. If no task is set, the cancel does nothing
                // else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group stored by setRingtoneWithPermission: 1 ringtone, 2
        // notification, 3 alarm. A grant sets the sound for the pending position; a refusal does
        // nothing. The pending request is cleared for every code, including those passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        // Runs only for expandable playlists. A playlist last left EXPANDED is expanded again, and
        // one left SAVED is reloaded with a one-day maximum age; any other status starts no
        // playlist work.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast31108_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change before returning
        // the base class's retained object.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is in progress; onCreate treats its presence as an interrupted
        // fetch.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no TrackInfoScrollY is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewView != null) {
                    trackInfoScrollY = scrollViewView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            // The audio service is bound with the START action and BIND_AUTO_CREATE but not
            // started, so playback requests later start it through startService.
            Intent intent = new Intent(
                    "net.rendavo.SaidAlKamali.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while the binding lasts. If it is
            // already bound, only the two cache files are reopened.
            Intent intent = new Intent(
                    "net.rendavo.SaidAlKamali.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast31108_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and clears it, so every start registers each one once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.rendavo.SaidAlKamali.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so this save does not overlap one in progress.
        if (playlistExpandable && !Podcast31108_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, and the audio flags
        // are reset so the next onStart binds again.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter drops the cache before the cache service is saved and unbound, so its rows
        // do not read a service that is going away.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again when next needed, and the spinner is reset so a stale
        // one does not remain when the screen returns.
        trackTitleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    /**
     * The manager saves the playlist it holds as current, so this one is published before the SAVE
     * request. The outcome arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.rendavo.SaidAlKamali.Podcast31108.PlaylistManager.action.SAVE", null, this,
                Podcast31108_PlaylistManager.class);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31108_playlist.json");
        Podcast31108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs in the background and reconciles each playlist item's cache entry with the file system,
     * the connection policy and the player. It checks whether a cached file really exists, starts
     * queued downloads when auto-download is allowed, and marks which item is playing, streaming
     * or paused. It returns whether any entry changed, and the loops stop early on cancellation.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean allowLocal = ConnectionPolicy.isAvailable();
                boolean allowDownload = ConnectionPolicy.allowAutoDownload();
                // With the audio service present, the full pass runs, including play-state
                // marking. Without it, only the availability checks below are done.
                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current =
                            playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    changed = false;
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An entry marked available loses that flag if local playback is
                                // not allowed, the cache service is gone, the path is empty or the
                                // file is missing. A DOWNLOADED entry not marked available regains
                                // it when its file exists; otherwise its status drops to NONE.
                                if (cacheItem.available) {
                                    if (!allowLocal || audioCacheService == null ||
                                            cacheItem.path == null || cacheItem.path.length() <= 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.path)).exists()) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (allowLocal && audioCacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.path)).exists()) {
                                            audioCacheService.setAvailable(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
                                // A QUEUED entry is downloaded here only when auto-download is
                                // allowed and the item is remote and not live. Every other entry
                                // marked PLAYING or STREAMING but not the service's current track
                                // of this playlist is set to STOPPED. For example, a QUEUED entry
                                // with auto-download disallowed takes the first branch and is left
                                // unchanged.
                                if (!allowDownload || cacheItemStatus != CacheItem.CacheStatus.QUEUED) {
                                    if (cacheItemStatus == CacheItem.CacheStatus.PLAYING ||
                                            cacheItemStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!playlistPlaying || !isCurrent) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        audioCacheService.download(uri, false);
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (playlistPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int n = playlist.size();
                    changed = false;
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!allowLocal || audioCacheService == null ||
                                            cacheItem.path == null || cacheItem.path.length() <= 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.path)).exists()) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (allowLocal && audioCacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.path)).exists()) {
                                            audioCacheService.setAvailable(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = Podcast31108.this.audioCacheService;
                }
            }
            return changed;
        }


        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or one that changed nothing leaves the list as it is; otherwise
            // every row redraws to show the new cache states.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for five AudioService broadcasts. Every broadcast is ignored unless
     * the service holds this playlist, so events from another list's playback do not touch this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates touch the seek bar and elapsed-time label only while
                // progressBar is set; onStop sets it to null.
                if (progressBar != null) {
                    int pos = intent.getIntExtra(
                            "net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)Podcast31108.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(pos));
                    }
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                // An error message replaces the track title text, and setTrackTitle also stores it
                // for saving with the instance state.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
