/*
 * Shows a list of podcast episodes and lets the user play, stream, download, delete, share,
 * inspect or set them as a ringtone, notification or alarm sound. onCreate gets the playlist in
 * one of two ways: it asks a playlist manager service to load the saved JSON (expanding it from
 * resource arrays if loading fails), or it builds the playlist directly from those arrays. The
 * manager answers by local broadcast, and the receiver then swaps in the new playlist, hands it to
 * the audio service and redraws the list. onStart binds the audio and audio cache services and
 * registers four receivers, and onStop undoes all of this and saves state. The connection
 * callbacks and cache broadcasts start a background pass that brings cache entries in line with
 * the files on disk and the player state. Setting a sound can span several callbacks, so the menu
 * group and row are kept in fields until a dialog, permission result or settings result ends the
 * request.
 */
package net.rendavo.SaidAlKamali;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The adapter is constructed with this activity as its context and as both listeners. Row taps
 * therefore come back through onEpisodeClick, and row context menus come back through
 * onCreateItemContextMenu.
 */
public class Podcast31110 extends AndromoActivity
        implements View.OnClickListener,
        PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ListActionListener {
    /**
     * Gates the two download entries of the row context menu. Only the initializer assigns it, so
     * those entries depend on cache status alone.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last error or status text put in the track title view. It is saved in the bundle so a
     * recreated activity shows it again.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected, so it is null until the first bind completes.
     * onDestroy clears it, but onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache service connecting and onStop or a disconnect.
     */
    private boolean audioCacheBound;
    /**
     * Set before bindService is called. onStop unbinds when this or the bound flag is set, so a
     * bind that has not yet connected is still released.
     */
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache pass, if any. startCacheUpdate replaces it and onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is captured in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are kept here rather than read from the dialog, so dialog 2 can be
     * refilled after recreation from the saved bundle. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. When non-null it is saved as a parcelable, and
     * onCreate treats it as a pending lookup that changes the playlist load age.
     */
    AudioItem gettingInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    LoaderTask infoLoadTask;
    /**
     * A live stream whose URL equals this value skips the metadata lookup and shows empty
     * metadata. The value survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the manager. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and service exist. onCreate sets it
     * false, and the connection and refreshAdapter clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the refresh action was removed from the menu or the menu is not built yet.
     * startRefreshAnimation falls back to startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the menu existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing. The OK and cancel handlers reset it, and onSaveInstanceState
     * only captures the scroll offset while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cachedItems;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Position of this screen among the app's activities. It supplies the fallback share title
     * when no track text is available.
     */
    int activityIndex = -1;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) of a set-sound request still waiting on
     * the user. -1 means none is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index paired with permissionRequestCode. Both fields are set and cleared together.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Reused so a quick run of repeat-mode taps replaces the text of one toast instead of queueing
     * several.
     */
    private Toast toast = null;
    private int pendingFlagsA = -536870913;
    private int pendingFlagsB = -536870913;
    /**
     * True from onServiceConnected until onStop or a disconnect. playTrack binds again only when
     * it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before each bindService on the audio service. Together with the bound flag it stops
     * onStart from binding twice.
     */
    private boolean audioServiceBinding = false;
    /**
     * The four allow flags decide which sound and share entries the row menu offers.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the current-time view gets on the next blink tick. It flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. Dialog changes
     * requested from lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * whichever of the service connection or refreshAdapter first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service rather than the service itself. get()
            // may yield null, and the check below covers that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioServiceBound = true;
            // The playlist is only reconciled when both sides exist. When the playlist is still
            // loading, the manager receiver performs the hand-over later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already has tracks. If they are the same playlist as ours, the
                // service's instance is adopted so current index and state match what is playing.
                // If they differ, the service keeps its own playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (podcastListAdapter != null) {
                            podcastListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // Runs now because the cache pass marks the service's current track as playing,
                // streaming or paused only when audioService is set.
                startCacheUpdate();
                // An explicit track from the intent wins over autoPlayFirst. Both are cleared so a
                // later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference, so later calls still
            // reach the old service object.
            audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is opened first and this screen's own cache file is then
            // merged into it. The same pair is reopened in onStart when the service is already
            // bound.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast31110_cache.dat");
            // When the service plays this playlist, auto-play is turned on again now that cached
            // copies can be used.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (podcastListAdapter != null) {
                // The adapter reads download and progress state from the cache to draw each row.
                podcastListAdapter.setCache(audioCacheService);
            }
            // Reruns the cache pass now that the cache service exists; before this it does
            // nothing.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            // The adapter's cache is cleared too, so rows stop reading a service that is gone.
            cachedItems = null;
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (podcastListAdapter != null) {
                podcastListAdapter.setCache((AudioCache) null);
            }
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible, giving a blinking
     * clock. It does nothing until that view has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time text. It reposts itself one second
     * later only while the service is playing, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the clock shows "0:00". For
                    // example, 75000 ms would be shown by TimeFormatter as a minute-and-seconds
                    // text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast31110.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * trackIndex is the track to play. Callers should pass a unique request code, as
     * the download-and-play menu action does.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // PendingIntents that match on request code and intent (action, data, component; extras
        // are not compared) are shared. With flags 0, two tracks given the same code would get
        // back the first intent with the first track's extras.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Builds a PLAY request for AudioService carrying the track index and player type 2. The
        // playlist id and title are included only when present, and the title only when non-empty.
        Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_MANAGER_PREFIX", Podcast31110_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.rendavo.SaidAlKamali.extra.TITLE", title);
        }
        // A load of the saved playlist JSON is wrapped as a PendingIntent with a fresh request
        // code. This lets it be fired later from another component, without this activity.
        Intent loadIntent = Podcast31110_PlaylistManager.createLoadIntent(context, "Podcast31110_playlist.json");
        intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    private String buildListeningText(AudioItem audioItem) {
        // Builds "title (artist, album, date) uri" and skips any missing part. For example, title
        // "Ep 1", artist "Ann", album "Show", no date and uri "ep1.mp3" give "Ep 1 (Ann, Show)
        // ep1.mp3". With no title the text is the uri alone; with neither, it is empty.
        String result = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            result = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.date;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                result = result + " (";
                if (haveArtist) {
                    result = result + artist;
                    if (haveAlbum) {
                        result = result + ", " + album;
                    }
                    if (haveYear) {
                        // The stored date string is parsed and shown as an abbreviated date; time
                        // of day is not included.
                        result = result + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveAlbum) {
                    result = result + album;
                    if (haveYear) {
                        result = result + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveYear) {
                    result = result + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                result = result + ")";
            }
            if (result.length() > 0) {
                result = result + " ";
            }
            result = result + audioItem.uri;
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            result = audioItem.uri;
        }
        // The built text is placed into the listening_to format string, so an empty part still
        // yields that format's own text.
        return getString(R.string.listening_to, result);
    }

    /**
     * group is the menu request code (1 ringtone, 2 notification, 3 alarm) and itemId the position.
     * Both are kept in fields because the permission answer arrives later in a separate callback.
     * Either a dialog answer or the permission result clears them back to -1.
     */
    private void setSoundWithPermission(int group, int itemId) {
        this.permissionRequestCode = group;
        this.pendingPosition = itemId;
        // Setting a sound needs external storage write access. Without it the request is deferred,
        // and the fields set above carry the group and row to the permission callback.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees a dialog. Only
            // its OK button fires the permission request; cancel or back clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast31110.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast31110.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast31110.this.permissionRequestCode = -1;
                                Podcast31110.this.pendingPosition = -1;
                                return;
                            default:
                                Podcast31110.this.permissionRequestCode = -1;
                                Podcast31110.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast31110.this.permissionRequestCode = -1;
                        Podcast31110.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // The request code is the group, so onRequestPermissionsResult can map 1, 2 and 3 back
            // to the ringtone, notification and alarm types.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }
        // Permission is already held, so the sound is set at once. Any group other than 1 to 3
        // does nothing but still clears the pending request.
        switch (group) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingPosition = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON. The answer comes by broadcast:
        // PLAYLIST_LOADED swaps the playlist in, and PLAYLIST_NOT_LOADED falls back to
        // expandPlaylist.
        Intent intent = new Intent("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.action.LOAD", null, this, Podcast31110_PlaylistManager.class);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31110_playlist.json");
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons; its which argument tells OK (BUTTON_POSITIVE) from
        // cancel (BUTTON_NEGATIVE). Dismissing with back goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // The pending lookup fields are cleared first. onSaveInstanceState then no longer stores a
        // lookup, and a recreation does not restart it.
        this.infoLoadTask = null;
        this.gettingInfoItem = null;
        if (this.handler != null) {
            // Everything that touches dialogs is posted to the main-thread handler, since lookup
            // callbacks may arrive from other threads. The progress dialog is removed before the
            // info dialog is filled and shown, starting at the top of the description.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast31110.this.removeDialog(3);
                    applyTrackInfo(audioItem, streamMetadata);
                    Podcast31110.this.trackInfoScrollY = 0;
                    Podcast31110.this.showingTrackInfo = true;
                    Podcast31110.this.showDialog(2);
                    Podcast31110.this.isNewErrorUrl(audioItem.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The new mode goes to the service, the in-memory playlist and preferences. This keeps the
        // player, the menu state and the next launch in step.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // commit writes synchronously, so the mode is on disk before the toast appears.
        SharedPreferences sharedPreferences = getSharedPreferences("net.rendavo.SaidAlKamali.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The options-menu entries pass null and change the mode silently; the repeat button
        // passes a message and shows it.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String shoutcastText;
        // Stream metadata counts only when it is neither null nor the object returned by empty().
        // In that case the title gets a blank line and the now-playing text, and a status block is
        // built from online state, listeners and bitrate.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = streamMetadata.getNowPlaying().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getNowPlaying() : audioItem.title;
            // Each status line is a formatted resource. For example, online non-zero selects the
            // online text, and currentListeners and uniqueListeners fill the current-listeners
            // line.
            shoutcastText = getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections after a fresh lookup.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private boolean isNewErrorUrl(String url) {
        // A null URL counts as known, so no lookup is started for it.
        return url != null && !url.equals(this.lastBadUrl);
    }

    private boolean isCachedFileExisting(String path) {
        // The cache stores a relative path; getFilePath maps it to a disk file whose existence is
        // tested. No cache service or an empty path gives false.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    private void requestWriteSettingsPermission(int group, int itemId) {
        this.permissionRequestCode = group;
        this.pendingPosition = itemId;
        // Keeps the same pending group and row as the storage flow. OK opens the system
        // write-settings screen for this package with request code 50, and onActivityResult picks
        // the request back up.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.rendavo.SaidAlKamali"));
                        Podcast31110.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast31110.this.permissionRequestCode = -1;
                        Podcast31110.this.pendingPosition = -1;
                        return;
                    default:
                        Podcast31110.this.permissionRequestCode = -1;
                        Podcast31110.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast31110.this.permissionRequestCode = -1;
                Podcast31110.this.pendingPosition = -1;
            }
        });
    }

    private void showStatusText(String text) {
        // The text is stored before the view is looked up, so it is saved even while the title
        // view is missing.
        this.statusText = text;
        // The view is looked up lazily and cached. playTrack and onStop null it so the next call
        // looks it up again.
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // A service with no playlist skips the reconciliation below and simply receives the
            // new playlist.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist does not match ours, the new playlist is adopted only
                // if it is the same as what the service plays. In that case the service's current
                // track is carried across.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current track.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end is not applied, and the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows and menus show play and pause state from the
                // service.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The playlist index is set before the service receives the playlist, so the service starts at
     * that track. Nothing plays when the adapter has no item at pos or the service is not connected.
     */
    private void playTrack(int pos) {
        if (this.playlist != null) {
            // The cursor is set even when playback cannot start, so the row still shows as
            // selected.
            this.playlist.setCurrentIndex(pos);
        }
        PodcastListAdapter podcastListAdapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (podcastListAdapter != null) {
            item = (AudioItem) podcastListAdapter.getItem(pos);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", pos);
            if (this.audioCacheService != null) {
                // The cache's saved position for this URI, in the units given to the seek bar,
                // becomes SEEK_TO whenever it is 0 or more. For example, a saved 90000 resumes 90
                // s in; a negative value starts normally.
                int savedPosition = this.audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next status text look the view up again.
            this.titleView = null;
            // startService alone gives no binder, so an unbound screen also binds with the same
            // intent. onServiceConnected then fills audioService.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsSound(int position, int ringtoneType) {
        // Checks run in a fixed order, each ending with its own toast: storage mounted, playlist
        // present, valid row, not a live stream, and a phone for ringtones. Only then is the job
        // handed to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device whose telephony reports PHONE_TYPE_NONE cannot take a ringtone, but
                    // it can still take notification and alarm sounds.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    // It reports back through RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String soundTypeName(int ringtoneType) {
        int nameResId;
        // Maps the three RingtoneManager types to display names for error toasts. Any other type
        // throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String buildEventName() {
        // Lower-casing "Podcast" gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Starts a rebuild of the playlist from resource arrays. The template playlist built below
        // is handed over through the manager's static current-playlist slot.
        Intent intent = new Intent("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31110_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Podcast31110/podcast_playlist_3";
        playlistExpander.kind = Playlist.PlaylistKind.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "net.rendavo.SaidAlKamali.Podcast31110_Episode";
        // The template must be in place before EXPAND is sent, because the request carries only
        // resource ids and the file name.
        Podcast31110_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31110_track_files);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31110_track_titles);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31110_track_descriptions);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31110_track_types);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31110_playlist.json");
        // The manager saves the expanded playlist to the same JSON that loadPlaylist reads, so the
        // next launch can load instead of expanding.
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by a PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only handed the new playlist and cache. Auto-play
     * fires only when the service is stopped, or paused on another playlist, so a track that is
     * already playing is not restarted.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with row layout podcast_list_row_podcast31110.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PodcastListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast31110));
        } else {
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter) this.recyclerView.getAdapter();
            if (podcastListAdapter != null) {
                podcastListAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    podcastListAdapter.setCache(this.audioCacheService);
                }
            }
        }
        // Scrolling is restored after the adapter has items, so the saved index can be reached.
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // For example, with autoPlayTrack 3 and the service paused on another playlist, track
            // 3 starts. If the service is paused on this same playlist, nothing starts, but the
            // request is still cleared.
            if (this.autoPlayTrack >= 0) {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    // Without an auto-play request the method ends here and autoPlayFirst stays
                    // false.
                    return;
                }
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local is set to SEQUENTIAL just above and is not null, so the first return is taken.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void restoreScrollPosition() {
        // Reads the activity's private preferences, where saveScrollState writes "listIndex". The
        // default of 0 is the top row.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int idx = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(idx);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; onStop drops the seek bar but keeps this view.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void saveScrollState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved. When none is fully visible the result is -1
            // and is stored as 0.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    // Player state and current track are saved only when a playlist exists, next
                    // to the scroll index.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The basis for routing next and previous to the service and for filtering service
        // broadcasts. It is false while either side is missing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so the check passes.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void startCacheUpdate() {
        // The pass it replaces is cancelled, so onStop's cancel reaches every pass still running.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
        }
        // The new pass starts at once and reads the activity's playlist and services from its
        // background thread.
        this.cacheUpdateTask = new CacheUpdateTask();
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.execute(new Void[0]);
        }
    }

    private boolean hasPhoneService() {
        // "phone" is the telephony service name. A missing manager counts as a phone, so only
        // PHONE_TYPE_NONE blocks ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the MEDIA_MOUNTED state, so read-only or removed storage fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // With the menu present the refresh item is swapped for a progress view. Otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // A null action view restores the normal refresh icon. The deferred flag is cleared
            // either way, so no spinner is replayed later.
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.action.SAVE", null, this, Podcast31110_PlaylistManager.class);
        intent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31110_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is filled before SAVE
        // is sent.
        Podcast31110_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int trackIndex) {
        // A negative index means no valid row and is ignored.
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31110_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The episode screen reads the playlist from the manager's static slot, and TRACK_INDEX
        // picks the entry.
        Podcast31110_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The launch goes through AdLoader wrapped in IntentLauncher rather than starting the
        // activity directly.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // The group id encodes the action and the item id the row: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14 stream, 15
        // play, 16 pause, 17 stop, 18 rewind, 19 delete.
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Playback and cache entries need the cache service. Without it, only info and the
            // sound and share entries are offered.
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // Remote tracks with no saved copy get download, stream and transport entries.
                // Local or already saved tracks take the else branch with play, transport and
                // delete.
                if (item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isSaved(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered only while the URI is not queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while it
                        // streams.
                        if (this.audioCacheService != null && (status = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, i, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is hidden while the track is already streaming, downloading,
                    // downloaded or playing.
                    if (this.audioCacheService != null && (streamStatus = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(14, i, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service plays this playlist and the
                    // index is its current one. Otherwise the pause and stop entries are left out.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(i)) {
                        isCurrent = false;
                    }
                    // Pause and stop come from the live service state here, because this track is
                    // streamed.
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, i, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, i, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(i)) {
                        isCurrent = false;
                    }
                    // Saved or local tracks use the playlist's copied state. Play is offered
                    // unless this row is current and already playing.
                    AudioService.PlayerState playerState = this.playlist.state;
                    if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, i, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is also offered while preparing, so a starting track can be paused
                        // before sound begins.
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, i, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, i, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a saved copy, so purely local tracks never offer it.
                    if (item != null && this.audioCacheService.isSaved(item.uri)) {
                        menu.add(19, i, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Info and the allowed sound and share entries are added for every valid row, whatever
            // the cache state.
            menu.add(6, i, 0, R.string.track_info_dialog_title);
            if (this.ringtoneAllowed) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the activity's resource title and the fixed type "Podcast".
        return getString(R.string.Podcast31110_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides reachability using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The result code is ignored
        // and the grant is checked directly, since the user may return with back either way.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resuming through setSoundWithPermission continues with the storage permission
                // step. A request cleared by a dialog, where both fields are -1, is not resumed.
                if (this.permissionRequestCode != -1 && this.pendingPosition != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.pendingPosition);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the playlist to the service first, then starts the current index
                    // (or 0 without a playlist) as player type 2.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the list cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a toast
                // names the new mode. With no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Items without an id go to the superclass.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // When settings are already writable, the flow goes straight to the
                        // storage permission step. Otherwise the user is first sent to grant write
                        // settings, and onActivityResult resumes.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            // Share text comes from the row's item. When it is empty the activity
                            // title is used, and the text is sent as plain text through
                            // ACTION_SEND.
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = buildListeningText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityUtils.getTitleFor(this, this.activityIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads it to start the lookup.
                            this.gettingInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.trackType.isLive()) {
                            // A fresh request code keeps each download-and-play intent distinct,
                            // so finishing one download plays its own track.
                            int requestCode = RequestCodes.next();
                            PendingIntent onDownloaded = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
                            if (onDownloaded != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the same URI and autoplay intent starts the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadWithAutoplay(item.uri, false, true, onDownloaded);
                                } else {
                                    Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
                                    intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", onDownloaded);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Reached only when no PendingIntent could be created.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.trackType.isLive()) {
                            // Same two routes as above, without autoplay.
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", item.uri);
                                intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.download(item.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Cancel needs the bound service; the menu only offers it while the
                            // service is bound.
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play share a path: playTrack starts the service, which decides
                    // how to fetch the file.
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the service's current track of this playlist. For
                    // other rows the menu never offered them.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // When the item is the service's current track, the player seeks to 0
                    // and the saved position is reset. Otherwise only the saved position is reset.
                    // playTrack passes a saved position of 0 or more as SEEK_TO, so the next play
                    // starts from the beginning.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setAutoPlay(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // A bound cache service deletes directly. Otherwise a DELETE intent starts the
                    // service, and a DELETED broadcast later shows a toast.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean trackInfoPending;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31110_activity_title);
        // The RecyclerView must exist here, since later methods read its adapter without checking.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only computed once; later calls keep the first value.
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityUtils.getActivityIndex(this);
        }
        // trackInfoPending is true when a track info dialog or lookup was in progress. In that case
        // the playlist is loaded with max age 0 instead of 24 hours.
        if (bundle != null) {
            // Restores the track info dialog state, the status text, the spinner flags and the
            // playlist kind. This lets the restored dialog and menu match the screen before
            // recreation.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.gettingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" defaults to -1, meaning no track is started.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // A running manager load or expansion is not started a second time. Its broadcast will
        // deliver the playlist once onStart registers the receiver.
        if (!Podcast31110_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31110_track_types, R.array.Podcast31110_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000 ms, 24 hours. The value goes to the playlist
                // manager as MAX_AGE_MILLISECS.
                loadPlaylist((!this.showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with no
                // manager round trip, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Podcast31110/podcast_playlist_3";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Podcast31110_track_files, R.array.Podcast31110_track_titles, R.array.Podcast31110_track_descriptions, R.array.Podcast31110_track_types);
                resourceExpander.kind = Playlist.PlaylistKind.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = "net.rendavo.SaidAlKamali.Podcast31110_Episode";
                this.playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // With no saved state the flags are recomputed; otherwise the restored values stand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31110_track_types, R.array.Podcast31110_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion restarts the spinner, which the manager's broadcast stops later.
            if (Podcast31110_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads load into the content ad layout; onDelayedAdLoad repeats this call.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read from its default display.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The info view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreation does not reopen the
                // dialog.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast31110.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast31110.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // The indeterminate dialog stands for a running lookup. Cancelling it stops the
                // task and removes the dialog, so the next showDialog(3) builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast31110.this.infoLoadTask != null) {
                            Podcast31110.this.infoLoadTask.cancel(true);
                            Podcast31110.this.infoLoadTask = null;
                            Podcast31110.this.gettingInfoItem = null;
                            Podcast31110.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a deferred spinner request
        // is replayed on it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }
        this.gettingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // The episode screen opens only when the service plays this playlist with a
                // current index; otherwise a toast says there is no current track.
                if (this.playlist != null && this.audioService != null) {
                    boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isSameAs && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast31110_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast31110_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                saveScrollState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The three repeat entries set the mode silently. With no playlist the item is
                // left to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String str = "";
                // The service's track title is preferred unless it is the no_track text. The
                // current URI is appended after a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = buildListeningText(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, ActivityUtils.getTitleFor(this, this.activityIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.stop:
                // Stop is reported as handled even when the service is not bound.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items this method does not handle fall through to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreScrollPosition finds the last position after returning.
        saveScrollState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text when its field is non-empty. Otherwise all three are set to GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied after layout, since scrolling before
                            // the text is measured would stop at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast31110.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The track info fetch starts every time the progress dialog is prepared. Live streams
            // query stream metadata unless the URL equals lastBadUrl, in which case empty metadata
            // is shown. Assets are read from the APK. Anything else goes through StreamInfoTask.
            final AudioItem infoItem = this.gettingInfoItem;
            if (infoItem != null) {
                if (infoItem.trackType.isLive()) {
                    if (isNewErrorUrl(infoItem.uri)) {
                        // The item stays set while the lookup runs, so a recreation in the
                        // meantime can restart it.
                        this.gettingInfoItem = infoItem;
                        // The resolve task's callback reports stream status for this item back to
                        // the activity.
                        UrlResolveTask urlResolveTask = new UrlResolveTask(new Podcast31110_StreamStatusCallback(this, infoItem));
                        this.infoLoadTask = urlResolveTask;
                        urlResolveTask.execute(infoItem.uri);
                        return;
                    }
                    // A live stream whose URL matched lastBadUrl skips the network and shows empty
                    // metadata.
                    showTrackInfo(infoItem, StreamMetadata.empty());
                    return;
                }
                this.gettingInfoItem = infoItem;
                if (infoItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Podcast31110_TrackInfoCallback(this, infoItem), new Podcast31110_ShowTrackInfoError(this));
                    this.infoLoadTask = assetInfoTask;
                    try {
                        String uri = infoItem.uri;
                        String folder = this.playlist.folder;
                        // The asset path is the playlist folder plus the URI. For example, folder
                        // "Podcast31110/podcast_playlist_3" and uri "ep1.mp3" give
                        // "Podcast31110/podcast_playlist_3/ep1.mp3"; a null or empty folder leaves
                        // the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup fields are cleared and the
                        // info built from the item alone is posted instead.
                        e.printStackTrace();
                        this.infoLoadTask = null;
                        this.gettingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Podcast31110_ShowItemInfo(this, infoItem));
                        }
                        return;
                    }
                }
                // Remote and other non-asset tracks are read through StreamInfoTask from their
                // URI.
                StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast31110_TrackInfoCallback(this, infoItem), new Podcast31110_ShowTrackInfoError(this));
                this.infoLoadTask = streamInfoTask;
                streamInfoTask.execute(infoItem.uri);
                return;
            }
            // With no item to look up, the progress dialog is removed through the handler rather
            // than during this prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast31110.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.goto_current_track);
        if (findItem != null) {
            // Shown only when the service plays this playlist and it has a current track, the same
            // test the menu action makes.
            findItem.setVisible(this.playlist != null && this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, given when the request is interrupted, counts as denied.
                // A grant sets the sound for the stored row.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, so a later result cannot act on a stale row.
        this.permissionRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's saved status picks the refresh. EXPANDED leads
        // to a fresh expansion, and SAVED reloads the JSON if it is at most 24 hours old.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus readStatus = Podcast31110_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag only records that a configuration change is retaining state; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending lookup item is saved so onCreate can treat the lookup as still running.
        if (this.gettingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                // The scroll offset is read from the live dialog just before saving, since it is
                // not tracked while the user scrolls.
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is re-read on each start, so preference changes apply after returning from
        // settings.
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // Bound with a START action and player type 2; the connection callback then reconciles
            // playlists.
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound. Unbinding in onStop then does not
            // stop it while downloads run.
            startService(intent);
            bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.openCache("audio_cache.dat");
            this.audioCacheService.mergeCache("Podcast31110_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all four, so start and stop stay paired.
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.rendavo.SaidAlKamali.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Podcast31110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache pass before the services it reads are released.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        // The adapter's cache is cleared before the cache service reference is dropped, so rows
        // stop reading it.
        PodcastListAdapter podcastListAdapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        if (podcastListAdapter != null) {
            podcastListAdapter.setCache((AudioCache) null);
        }
        // A save of the cache is requested before unbinding, using the service reference that is
        // still set.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheBinding) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped views are looked up again by the lazy setters after restart.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no color was picked, so the previous toolbar color is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The decision to hand the playlist to the service is made before the swap. It is
            // false when there is no service, or when the service plays a playlist other than the
            // current one.
            boolean syncService = true;
            if ("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Podcast31110.this.audioService == null || (Podcast31110.this.audioService.getPlaylist() != null && !Podcast31110.this.audioService.getPlaylist().isSameAs(Podcast31110.this.playlist))) {
                    syncService = false;
                }
                // The new playlist inherits the current repeat mode and shuffle mode, so a reload
                // does not reset the user's choices.
                Playlist.RepeatMode repeatMode = Podcast31110.this.playlist != null ? Podcast31110.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast31110.this.getShuffleMode();
                Playlist currentPlaylist = Podcast31110_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast31110.this.playlist = currentPlaylist;
                    Podcast31110.this.playlist.repeatMode = repeatMode;
                    Podcast31110.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // before rows are redrawn and the list is saved again.
                    Podcast31110.this.syncServicePlaylist(Podcast31110.this.playlist);
                    Podcast31110.this.refreshAdapter();
                    Podcast31110.this.savePlaylist();
                    if (syncService) {
                        Podcast31110.this.audioService.setPlaylist(Podcast31110.this.playlist);
                        Podcast31110.this.audioService.playerType = 2;
                    }
                    Podcast31110.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resource arrays.
                Podcast31110.this.expandPlaylist();
                return;
            }
            // An expansion is handled like a load except that nothing is saved here, since the
            // manager saves after expanding. The refresh spinner is stopped.
            if ("net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast31110.this.audioService == null || (Podcast31110.this.audioService.getPlaylist() != null && !Podcast31110.this.audioService.getPlaylist().isSameAs(Podcast31110.this.playlist))) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Podcast31110.this.playlist != null ? Podcast31110.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast31110.this.getShuffleMode();
                Playlist currentPlaylist = Podcast31110_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast31110.this.playlist = currentPlaylist;
                    Podcast31110.this.playlist.repeatMode = repeatMode;
                    Podcast31110.this.playlist.shuffleMode = shuffleMode;
                    Podcast31110.this.syncServicePlaylist(Podcast31110.this.playlist);
                    Podcast31110.this.refreshAdapter();
                    if (syncService) {
                        Podcast31110.this.audioService.setPlaylist(Podcast31110.this.playlist);
                        Podcast31110.this.audioService.playerType = 2;
                    }
                    Podcast31110.this.supportInvalidateOptionsMenu();
                }
                Podcast31110.this.stopRefreshAnimation();
                return;
            }
            // Saved broadcasts need no action. Errors stop the spinner only when the status extra
            // is ERROR_EXPANDING.
            if (!"net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.rendavo.SaidAlKamali.Podcast31110.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that the enum does
                    // not define.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Podcast31110.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws all rows, so download and play badges update.
            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast31110.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String stringExtra = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && Podcast31110.this.playlist != null) {
                    Podcast31110.this.playlist.indexOf(stringExtra);
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                // The deletion toast appears only when the URI belongs to this playlist.
                if (uri != null && uri.length() > 0 && Podcast31110.this.playlist != null
                        && Podcast31110.this.playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast31110.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
                // Only loads of this screen's two cache files rerun the cache pass and redraw the
                // rows.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31110_cache.dat"))) {
                    Podcast31110.this.startCacheUpdate();
                    RecyclerView.Adapter adapter = Podcast31110.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action)
                    && "net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a message are shown as a long toast; cancellations are not
                // reported.
                String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast31110.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so another
            // screen's playback does not change this list.
            if (!Podcast31110.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
                intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast31110.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and clock only once the seek bar view exists.
                if (Podcast31110.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);
                    Podcast31110.this.seekBar.setProgress(intExtra);
                    Podcast31110.this.setCurrentTimeText(TimeFormatter.formatMillis(intExtra));
                }
            } else if (!"net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action)
                    && "net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action)) {
                // Player error messages replace the track title text through showStatusText.
                String stringExtra = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Podcast31110.this.showStatusText(stringExtra);
                }
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheUpdateTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            // The pass changes nothing without a playlist and a cache service.
            if (Podcast31110.this.playlist != null && Podcast31110.this.audioCacheService != null) {
                // Availability stays set only when ConnectionPolicy.isAvailable() holds and the
                // file exists. Queued downloads start only when allowAutoDownload() holds.
                boolean canDownload = ConnectionPolicy.isAvailable();
                boolean canQueue = ConnectionPolicy.allowAutoDownload();
                if (Podcast31110.this.audioService != null) {
                    boolean isSameAs = Podcast31110.this.playlist.isSameAs(Podcast31110.this.audioService.getPlaylist());
                    // When the service plays another playlist, no item matches the empty item, so
                    // no row here is marked as playing.
                    AudioItem currentItem = isSameAs ? Podcast31110.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast31110.this.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast31110.this.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean matches = audioItem.isSameAs(currentItem);
                        if (Podcast31110.this.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = Podcast31110.this.audioCacheService.getCacheItem(uri);
                            // A tracked entry marked available is marked unavailable when the file
                            // is gone or the policy fails. A downloaded entry not yet available
                            // becomes available when its file exists, and is reset to NONE
                            // otherwise.
                            if (cacheItem.available) {
                                if (!(canDownload && Podcast31110.this.isCachedFileExisting(cacheItem.path))) {
                                    Podcast31110.this.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (canDownload && Podcast31110.this.isCachedFileExisting(cacheItem.path)) {
                                    Podcast31110.this.audioCacheService.setAvailable(uri, true);
                                } else {
                                    Podcast31110.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued remote, non-live tracks are downloaded when the policy allows
                            // it. Entries marked playing or streaming that are no longer the
                            // service's current track become STOPPED.
                            if (canQueue && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.trackType.isLive()) {
                                    Podcast31110.this.audioCacheService.download(audioItem.uri, false);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isSameAs || !matches)) {
                                Podcast31110.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live player, even when the cache does not yet track its URI.
                        if (isSameAs && matches) {
                            if (Podcast31110.this.audioService.isPlaying()) {
                                if (Podcast31110.this.audioService.isStreaming()) {
                                    Podcast31110.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    Podcast31110.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (Podcast31110.this.audioService.isPaused()) {
                                Podcast31110.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only file availability is reconciled; play statuses
                    // are left as they are.
                    int size = Podcast31110.this.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast31110.this.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (Podcast31110.this.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = Podcast31110.this.audioCacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                // An entry that is still valid is skipped without counting as a
                                // change.
                                if (canDownload && Podcast31110.this.isCachedFileExisting(cacheItem.path)) {
                                    continue;
                                }
                                Podcast31110.this.audioCacheService.setAvailable(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (canDownload && Podcast31110.this.isCachedFileExisting(cacheItem.path)) {
                                    Podcast31110.this.audioCacheService.setAvailable(uri, true);
                                } else {
                                    Podcast31110.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any entry changed, which tells onPostExecute to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only for a pass that finished uncancelled and changed something,
            // while the list view still exists.
            if (!isCancelled() && result && Podcast31110.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast31110.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
