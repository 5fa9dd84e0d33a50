/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * delete and share it. onStart loads the playlist and the episode, binds the audio playback
 * service and the audio cache service, and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers, so each start/stop cycle opens
 * and closes one set of connections. Playback commands go to the audio service as start intents.
 * The receivers turn that service's state, position, download and cache broadcasts into seek bar,
 * time label, status text and menu updates. trackIndex selects the shown episode, and most checks
 * compare it and the playlist with what the audio service is playing to decide whether an event
 * belongs to this screen.
 */
package net.rendavo.SaidAlKamali;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast31110_Episode extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance of this activity; it is only used by
     * isParentReachable below.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static switch that gates the download, cancel and delete menu items and the download entries
     * of the context menu; it is never changed here, so those items depend only on the cache
     * state.
     */
    private static boolean downloadEnabled = true;

    // Toolbar color
    private int toolbarColor;

    /**
     * Set from the binder in audioServiceConnection and cleared on disconnect and in onStop, so it
     * is null whenever the service is not bound and every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set in audioCacheConnection and cleared the same way; while it is null, status, progress and
     * the download menu items fall back to NONE, zero or hidden.
     */
    private AudioCacheService audioCacheService;

    /**
     * True only between a successful onServiceConnected and the next disconnect or onStop;
     * startAudioIntent uses it to choose between binding and refreshing the seek bar.
     */
    private boolean serviceConnected;
    private boolean cacheServiceConnected;

    /**
     * Receivers are registered with this local manager, so they only receive broadcasts sent
     * within this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * it is null, and onStop unregisters it and sets it back to null, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Current phase of the blinking time label while paused; flipped on each tick of blinkTimer.
     */
    private boolean blinkVisible;

    /**
     * Set before bindService and cleared in onStop, so a second onStart or playTrack call does not
     * request a second binding while the first one is still pending.
     */
    private boolean audioServiceBindRequested;
    private boolean cacheServiceBindRequested;

    // Menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * These menu items stay null until onCreateOptionsMenu runs, and every method that toggles
     * them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily the first time download progress or hiding is needed.
     */
    private ProgressBar downloadProgressBar;

    /**
     * Cached view reference that onStop clears, so getSeekBar and updateSeekBar look it up again
     * after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeText, totalTimeText, statusText;

    private ImageButton playButton, pauseButton;

    private View buttonsView;

    /**
     * Comes from Podcast31110_PlaylistManager, or is replaced by the service's own playlist object
     * when the service is already playing the same files. The isSameAs checks throughout decide
     * whether a service event concerns this screen.
     */
    private Playlist playlist;

    /**
     * -1 means not resolved yet; onCreate resolves it once by activity name and loadTrack uses it
     * for the title lookup.
     */
    int themeIndex = -1;

    /**
     * Index of the shown episode in playlist, or -1 before any episode is loaded; it is saved
     * under "Track" across recreation.
     */
    private int trackIndex = -1;
    private boolean showShareAction = true;

    /**
     * Default mode until onStart reads the saved preference; the play button and context "Play"
     * use it, while context "Stream" always forces STREAM.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    /**
     * Created on the thread that builds the activity, so the delayed status refresh after a delete
     * runs there as well.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        // Called by the base activity to set this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string array resource rather than
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics methods return fixed type and title strings for this screen.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast31110_activity_title);
        return title;
    }

    /**
     * Handles the five audio service actions registered in onStart: state changes drive the
     * buttons, blinking and status text; position changes move the seek bar and persist the
     * position; track changes reload the episode; errors set the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A state broadcast counts for this screen only if it comes from player type 2, a
            // playlist is loaded, the playlist's current index equals trackIndex and the broadcast
            // item is the same as the playlist's current item. Any other case resets the controls
            // here to idle.
            if ("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.CURRENT_ITEM");

                // Player type 2 is the podcast player
                if (playerType != 2 || playlist == null
                        || item == null || playlist.getCurrentIndex() != trackIndex
                        || !item.isSameAs(playlist.getCurrentItem())) {
                    // This was a different media player or different podcast episode
                    resetProgress();
                    updatePlayPauseButtons(false);

                    stopBlinking();

                    return;
                }

                // valueOf needs the STATE extra to be the exact name of a PlayerState constant; a
                // null or unknown string throws.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);

                // Playing refreshes the seek bar, which also schedules progressUpdater, and shows
                // the cache status when one is known, such as DOWNLOADED, falling back to PLAYING.
                if (playerState == AudioService.PlayerState.Playing) {
                    updateSeekBar();

                    stopBlinking();
                    setStatusText(getCacheStatusOrDefault(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));
                } else if (playerState == AudioService.PlayerState.Paused) {
                    startBlinking();
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (playerState == AudioService.PlayerState.Stopped) {
                    resetProgress();

                    stopBlinking();
                    setStatusText(getCacheStatusOrDefault(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
                } else if (playerState == AudioService.PlayerState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isSaved(playlistItem.uri)) {
                                // No buffering message for locally cached tracks
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // The "go to current track" item is only rechecked on Playing, because that is
                // when the service's current index can differ from the shown episode.
                if (playerState == AudioService.PlayerState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
                // Position updates name the file in the FILE extra; isCurrentFile rejects null,
                // empty and other episodes' files.
                if (!isCurrentFile(fileName)) {
                    // This was a different file
                    return;
                }

                // The position is in milliseconds, the same unit as the seek bar's max from
                // getDuration, and it is written to the cache so restoreSeekProgress can resume
                // from it later.
                int position = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);

                // getSeekBar looks the view up again if onStop cleared it, and the seekBar field
                // it fills is what the next line uses.
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }

                // The cache stores positions by URI, so the same file keeps its position when it
                // is reopened from another screen.
                if (audioCacheService != null) {
                    audioCacheService.setProgress(fileName, position);
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored
            } else if ("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action)) {
                // The index defaults to -1 when the extra is missing; in that case loadTrack only
                // changes anything if playlist.getItem(-1) returns an item.
                int newIndex = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", -1);
                // A broadcast for the index already shown would only redraw the same data, so it
                // is skipped, and so is one for another playlist's track.
                if (newIndex != trackIndex && audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())) {
                    loadTrack(newIndex);
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action)) {
                // An error is shown only while the service is bound; it has no file filter, so any
                // error from the audio service updates this status.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Follows download progress for the shown episode, identified by its URI in FROM_URI, and
     * updates the status text, the progress bar and the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                // getCurrentFileName returns "" when no episode is loaded, so the length check
                // keeps an empty URI from matching that empty name.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    // This was a different file
                    return;
                }

                long bytesProgress = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.PROGRESS_BYTES", 0);
                long bytesTotal = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.TOTAL_BYTES", 0);

                // With a known total the status shows "x of y" and the bar is scaled; with an
                // unknown total, zero or negative, only the received byte count is shown and the
                // bar is left as it is.
                if (bytesTotal > 0) {
                    String progressText = TimeFormatter.formatByteProgress(context, bytesProgress, bytesTotal,
                            context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusMessage(progressText);

                    // ProgressBar takes int values, so the long byte counts go through toProgressUnits
                    // before setMax and setProgress.
                    int kilobytesProgress = TimeFormatter.toProgressUnits(bytesProgress);
                    int kilobytesTotal = TimeFormatter.toProgressUnits(bytesTotal);

                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgressBar != null) {
                        downloadProgressBar.setMax(kilobytesTotal);
                        downloadProgressBar.setProgress(kilobytesProgress);
                        // The bar stays visible while progress is below the total; once they are
                        // equal, for example 1024 of 1024, it is hidden.
                        downloadProgressBar.setVisibility((kilobytesProgress < kilobytesTotal) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    String progressText = TimeFormatter.formatByteCount(context, bytesProgress,
                            context.getString(R.string.downloading_x_bytesize));
                    setStatusMessage(progressText);
                }

                // Called on each progress event so the download and cancel items follow the cache
                // status as it moves from queued to downloading.
                updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    // This was a different file
                    return;
                }

                // A cancelled download shows the CANCELLED label, hides the bar and lets
                // updateMenuItems bring the download item back.
                setStatusText(CacheItem.CacheStatus.CANCELLED);
                hideDownloadProgress();

                updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    // This was a different file
                    return;
                }

                String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is put into the error_message string;
                // otherwise the generic ERROR label is shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
                hideDownloadProgress();

                updateMenuItems();
            }
        }
    }

    /**
     * Shared by the downloader and cache receivers and by loadTrack; it only hides the bar and
     * does not change its values.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the cache service's broadcasts: loading, download state, deletion, cancellation,
     * errors and status changes for the shown episode. Most branches end with updateMenuItems so
     * the menu follows the new cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
                // Only the two cache files this activity opens and merges in onStart and
                // audioCacheConnection trigger a menu refresh; LOADED events for other podcasts'
                // caches are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast31110_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    // This was a different file
                    return;
                }

                hideDownloadProgress();
                updateMenuItems();
                setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                // Store the downloaded status, with the playback position if known
                if (fromUri != null) {
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks an unknown position when no bound audio service is on this
                        // track. In that case only the status is written.
                        int position = -1;
                        // The position is taken from the service only when it is on this playlist
                        // and this track, because otherwise getPosition refers to another episode.
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            position = audioService.getPosition();
                        }

                        // With a known position the status and position are stored together; with
                        // -1 only the status changes and the stored position is kept.
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    // This was a different file
                    return;
                }
                // The "deleted" message stays for 4500 ms, then the runnable below puts back the
                // label for the current state.
                setStatusMessage(context.getString(R.string.status_deleted));

                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the delay the label shows PLAYING or PAUSED from the service,
                            // otherwise the cache status. If onStop has run meanwhile, both
                            // services are null, so only updateMenuItems runs and it hides the
                            // download items.
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheItem.CacheStatus.PAUSED);
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                }
                            } else if (audioCacheService != null) {
                                setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                            }

                            updateMenuItems();
                        }
                    }, 4500);
                }

                // The Toast uses the activity as its context; the strings come from the receiver's
                // context.
                Toast.makeText(Podcast31110_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                        .show();
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    // This was a different file
                    return;
                }

                // Cache-side cancellation shows CANCELLED and refreshes the menu without touching
                // the progress bar, unlike the downloader's CANCELLED branch.
                setStatusText(CacheItem.CacheStatus.CANCELLED);
                updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileName())) {
                    // This was a different file
                    return;
                }

                String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                // Same rule as the downloader error branch: a specific message if there is one,
                // otherwise the ERROR label.
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
                updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra, not FROM_URI, but applies the
                // same non-empty, current-file check.
                String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {

                    // Update status for the current episode
                    String statusString = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATUS");

                    if (statusString != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant; a
                        // null status is skipped, and an unknown name throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's status and uses defaultStatus only when it is NONE or the cache service
     * is unbound. For example, a downloaded file that is playing shows DOWNLOADED, while a
     * streamed file with no cache entry shows the given PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatusOrDefault(String fileName, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }

        status = (status != CacheItem.CacheStatus.NONE ? status : defaultStatus);

        return status;
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own label. The view is
     * looked up again after onStop clears it.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free-text variant used for buffering, byte progress, deletion and error messages, which have
     * no CacheStatus label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * With no cache service the previous text stays unchanged.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(fileName));
        }
    }

    /**
     * When the audio service connects, its playlist and this screen's playlist are reconciled, and
     * the seek bar, menu and blinking are brought in line with what the service is doing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; if get() returns null the method
            // returns before serviceConnected is set, so the connection is treated as not yet
            // available.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            updateSeekBar();

            // Three cases: the service is empty, so it gets this playlist; it holds the same
            // files, so its object is adopted and later index checks see its current position; it
            // holds a different playlist, which is replaced only when that playlist is idle.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Nothing is playing from the service - load our own playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service is playing the same files as us
                    playlist = servicePlaylist;
                } else {
                    // A different playlist that is Preparing, Playing or Paused is left alone, so
                    // opening this screen does not interrupt playback started elsewhere.
                    if (servicePlaylist.state != AudioService.PlayerState.Preparing
                            && servicePlaylist.state != AudioService.PlayerState.Playing
                            && servicePlaylist.state != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Redraws the menu so the "go to current track" item is computed again in
                // onPrepareOptionsMenu with the service now bound.
                supportInvalidateOptionsMenu();

                // When the service is paused on this episode the time label starts blinking right
                // away, as it would after a Paused broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the activity takes the service's playlist only if
                // the service is the podcast player (type 2) and the playlist was started by this
                // activity class, matched by its full class name or by containing activityName;
                // then it shows that playlist's current episode.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2
                        && (getClass().getName().equals(servicePlaylist.activityClassName) || getClass().getName().contains(servicePlaylist.activityName))) {
                    // Take over the playlist the service is playing for this activity
                    playlist = servicePlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceConnected and the reference are cleared; audioServiceBindRequested stays
            // set until onStop unbinds.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, it opens the shared cache file, merges this podcast's file
     * into it, then shows the shown episode's cache status and saved position.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // The same open-then-merge order is used in onStart when the service is already
                // connected.
                audioCacheService.openCache("audio_cache.dat");
                audioCacheService.mergeCache("Podcast31110_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Restore playback position for cached file
                        // If the audio service is playing the same track as us, it probably has a more relevant value
                        boolean serviceIsPlayingHere = audioService != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;

                        // The cached position is restored only when the service is not on this
                        // track; otherwise updateSeekBar has already shown the live position.
                        if (!serviceIsPlayingHere) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    // Refreshed now because before this connection the download items were hidden
                    // for lack of a cache service.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The request flag is left set until onStop unbinds.
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Uses the preferred play mode; the pause listener only acts when the service is playing this
     * episode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playbackSource);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * These two instances are also attached to buttonsView by updatePlayPauseButtons, so tapping
     * the whole button area toggles between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Activity overrides

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means none was found, so the controls and header keep their own
        // background; the text color is passed on regardless, and applyTintColor handles -1
        // itself.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(textColor);
    }

    /**
     * Tint for icons and labels, kept from the last call when neither the swatch nor the theme
     * gives a color.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * For -1 the primary text color of the toolbar theme is used; if that theme attribute resolves
     * to 0, the previous tintColor stays. SRC_IN recolors the play and pause icons and keeps their
     * shape; the time, status, track and date labels get the same color.
     */
    private void applyTintColor(int newColor) {
        if (newColor == -1) {
            int fallbackTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (fallbackTheme != 0) {
                tintColor = ThemeAttributes.getPrimaryTextColor(
                        ThemeAttributes.createThemedContext(this, fallbackTheme));
            }
        } else {
            tintColor = newColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, for example in onStart, see the new TRACK_INDEX
        // rather than the launch intent.
        if (intent == null) {
            return;
        }
        setIntent(intent);

        // Try to load playlist in case file had been activated while this activity is still running
        Playlist currentPlaylist = Podcast31110_PlaylistManager.getCurrentPlaylist();
        // Without a current playlist in the manager, the existing one stays; loadTrack then
        // applies the new index to whichever playlist is set.
        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }

        // -1 means the intent carries no episode, and the shown episode is kept.
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (newTrackIndex != -1) {
            loadTrack(newTrackIndex);
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Sets up views and listeners; the playlist, services and receivers are handled in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Custom activity title
        setToolbarTitle(R.string.Podcast31110_activity_title);

        // The controls layout is inflated into the stub; if inflation gives no view, the stub is
        // hidden.
        ViewStub audioControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsViewStub != null) {
            audioControlsViewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            audioControlsViewStub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = null;
            inflatedView = audioControlsViewStub.inflate();

            if (inflatedView == null) {
                audioControlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and buttonsView makes a long press open onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once per instance by the podcast activity's name.
        if (themeIndex == -1) {
            themeIndex = ActivityUtils.getActivityIndex(this, "net.rendavo.SaidAlKamali.Podcast31110");
        }

        // Restores the index that onSaveInstanceState wrote; loadTrack here only runs when a
        // playlist is already set, otherwise onStart loads it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Only when no index was restored: the manager's current playlist is taken and the
        // intent's TRACK_INDEX is loaded, which leaves things unchanged if the index is -1.
        if (playlist != null && trackIndex == -1) {
            Intent activityIntent = getIntent();
            if (activityIntent != null) {
                int newTrackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast31110_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // Requests an ad into the content ad layout; onDelayedAdLoad repeats the same call.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme fallback tint before any toolbar swatch arrives.
        applyTintColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pairs with the "Track" read in onCreate; -1 is saved as well when no episode was loaded.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Reloads the playlist and episode first, then reads the play mode, binds the two services
        // and registers receivers. On a first start the services are still unbound when loadTrack
        // runs, so cache status and position are filled in later by the connection callbacks.
        super.onStart();

        Intent intent;

        // Reload the playlist if it is not available
        if (playlist == null) {
            playlist = Podcast31110_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int newTrackIndex;
            // An index that is already set wins over the intent, so returning to the screen shows
            // the same episode instead of the one from the launch intent.
            if (trackIndex != -1) {
                newTrackIndex = trackIndex;
                loadTrack(newTrackIndex);
            } else {
                intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on each start so a change made in the preferences screen takes effect when the user
        // comes back.
        playbackSource = PodcastPreferences.getPlayMode(this);

        // Binding is requested once per start; the PLAYER_TYPE extra marks the caller as the
        // podcast player.
        if (!serviceConnected && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            intent = new Intent("net.rendavo.SaidAlKamali.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while it is bound.
        if (!cacheServiceConnected && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;

            intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast31110_cache.dat");
        }

        // Filters list only the actions the receivers check, plus the default category; onStop
        // sets each field back to null so the next onStart registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Show progress
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // requestSave runs first, while audioCacheService is still set, because the unbinding
        // below sets it to null.
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // unbindService is called for every requested or completed connection. Clearing the
        // request flag lets the next onStart bind again.
        if (serviceConnected || audioServiceBindRequested) {
            // unbindService is only called when a bind was requested or completed, so onStop does
            // not unbind a connection that was never bound.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheServiceBindRequested) {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing these references makes the next start look the views up again; other cached
        // views, such as currentTimeText, are kept.
        statusText = null;
        seekBar = null;
    }

    /**
     * Keeps references to the goto, download, cancel and delete items for later visibility
     * changes, and either pins share as an always-shown action with its icon or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Obtain menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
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

        // The base class receives the inflater and the menu to finish building it.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is shown only when the service plays this playlist and the playlist's
        // current index is set and differs from the shown episode, e.g. the service on track 3
        // while track 5 is shown.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingHere = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(playingHere && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Without downloads enabled, a bound cache service and a playlist, all three download
        // items are hidden.
        if (downloadEnabled && audioCacheService != null
                && playlist != null) {
            String currentFile = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);

            // isDownloadable here means a remote item not yet saved. Download also requires a
            // cache status that allows it; cancel requires QUEUED or DOWNLOADING.
            boolean isDownloadable = item != null && item.isRemote()
                    && !audioCacheService.isSaved(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                // Delete depends only on the file being saved, so it also shows for local copies
                // of remote items.
                deleteItem.setVisible(downloadEnabled && audioCacheService.isSaved(getCurrentFileName()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Rewind seeks the service's current track to zero and records 0 for that track's
                // URI, even when it is not the shown episode; the seek bar here is only reset when
                // it is.
                if (isPlaylistPlayingHere()) {
                    // Rewind currently playing track
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null) {
                            // Update cache
                            audioCacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    // If rewinded track was currently playing, update seek bar and view
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent as a service intent and only when the service is on this playlist,
                // so it does not stop another screen's playback.
                if (isPlaylistPlayingHere()) {
                    intent = new Intent("net.rendavo.SaidAlKamali.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // Uses the playlist's own current index; -1 shows a toast instead of loading.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        loadTrack(currentTrack);
                    }
                }
                return true;
            case R.id.download:
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY false starts the service to do the same work.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                // Same pattern for deletion: a direct call when bound, a DELETE intent otherwise.
                // The DELETED broadcast then updates the status and menu.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileName());
                } else {
                    intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileName());

                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel only works while the cache service is bound; otherwise the tap does
                // nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            // Shares "title (artist, album, date) uri" inside the listening_to string.
            // Empty parts and dates that fail to parse are left out, for example "Episode 4 (News)
            // uri". With no playlist, the activity title is shared.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String fileTitle = trackItem.title;
                        String category = trackItem.artist;
                        String categoryName = trackItem.album;
                        String dateString = trackItem.date;

                        boolean hasCategory = category != null && category.length() > 0;
                        boolean hasCategoryName = categoryName != null && categoryName.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        // Details are added only when artist, album or a date string is present. A
                        // date that DateParser cannot parse adds nothing, and with a date alone an
                        // unparsable one leaves "title ()".
                        if (hasCategory || hasCategoryName || hasDate) {
                            String details = fileTitle + " (";
                            if (hasCategory) {
                                details += category;

                                if (hasCategoryName) {
                                    details += ", " + categoryName;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCategoryName) {
                                details += categoryName;

                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    details += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            fileTitle = details + ")";
                        }

                        shareText = fileTitle + " " + trackItem.uri;
                    }

                    // With a playlist, title is always replaced, so an index with no item shares
                    // an empty title inside listening_to.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is listening_to filled with the title, sent through the system
                // chooser as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is always set; the items need both a cache service and a playlist, since
        // nearly every entry depends on the cache status.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem trackItem = playlist.getItem(trackIndex);
        // isRemote means a remote episode that is not saved yet; saved or local episodes go
        // through the play branch below.
        boolean isRemote = trackItem != null && trackItem.isRemote() && !audioCacheService.isSaved(getCurrentFileName());

        if (isRemote) {
            if (downloadEnabled && isDownloadable(getCurrentFileName())) {
                // Download and play
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                // Download
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileName())) {
                // Cancel download
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean isStreamable = isStreamable(getCurrentFileName());
            if (isStreamable) {
                // Stream
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrentTrack checks that audioService is set, so the calls that follow it
            // only run with a bound service.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                // Pause
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                // Stop
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isPlayingCurrentTrack is false, so the condition below is true
            // without calling audioService, and Play is always offered.
            if (audioService == null) {
                // Show Play only if not already playing
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Show Play only if not already playing
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Check audio progress
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Rewind
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any saved file, whichever play branch was taken above.
        if (audioCacheService.isSaved(getCurrentFileName())) {
            // Delete
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match the ones added in onCreateContextMenu: 11 download and play, 12 download,
        // 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 15:
                // Play
                playTrack(playbackSource);
                getActivityTitleForAnalytics();
                return true;
            case 14:
                // Stream
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop
                if (isPlaylistPlayingHere()) {
                    Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null) {
                    // Download and play builds a pending intent that plays this playlist at
                    // trackIndex, and the cache service or a DOWNLOAD intent with AUTOPLAY true
                    // starts playback through it when the file is ready.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each pending intent gets its own request code from RequestCodes.next.
                        int autoplayRequestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast31110.createPlayPendingIntent(Podcast31110_Episode.this,
                                playlist, trackIndex, currentItem.title, autoplayRequestCode);

                        if (audioCacheService != null) {
                            audioCacheService.downloadWithAutoplay(getCurrentFileName(), false, true,
                                    playPendingIntent);
                        } else {
                            Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 18:
                // Rewind
                if (isPlaylistPlayingHere()) {
                    // Rewind currently playing track
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null) {
                            // Update cache
                            audioCacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    // If rewinded track was currently playing, update seek bar and view
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileName());
                } else {
                    Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True only when the service is on this playlist and its current index is the shown episode;
     * isPlaylistPlayingHere drops the index check.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isPlaylistPlayingHere() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's, with trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns 0 when no seek bar can be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Null and empty names never match, which also covers the "" that getCurrentFileName returns
     * when no episode is loaded.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName()));
    }

    private void updateSeekBar() {
        // Always looks the seek bar up again, unlike getSeekBar, and does nothing further until
        // the audio service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

            // A live position is shown only when the service is prepared and on this episode; the
            // max is set from the service duration in milliseconds before the progress.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int currentMsec = audioService.getPosition();

                if (currentMsec > 0) {
                    seekBar.setProgress(currentMsec);
                    setCurrentTime(TimeFormatter.formatMillis(currentMsec));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalMsec = audioService.getDuration();

                setTotalTime(totalMsec > 0 ? TimeFormatter.formatMillis(totalMsec) : "0:00");

                // Starts the one-second refresh loop only while playing; a paused service shows a
                // fixed position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Off this track, the position comes from the cache for the episode's URI, or 0.
                // Here the time label is only changed when a cache entry is available.
                if (audioCacheService == null || item == null) {
                    seekBar.setProgress(0);
                } else {
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }

            // A new listener replaces the old one on every call. Only user drags count: they seek
            // the service when it plays this episode, and they always update the label and store
            // the position, so a later play starts from the dragged point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlayingHere = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isPlaylistPlayingHere
                                && audioService.currentTrackIndex == trackIndex;

                        if (isPlayingThisTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons show pause only when the service is playing this episode.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops when the seek bar or service reference is gone, which onStop causes, or when
            // the service is neither playing nor paused.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

                    if (isCurrentTrack) {
                        int msec = audioService.getPosition();
                        if (msec > 0) {
                            seekBar.setProgress(msec);
                            setCurrentTime(TimeFormatter.formatMillis(msec));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Schedules itself again one second later only while playing, so pausing ends
                    // the loop after one more update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Skips ids that are already in the menu, so an entry cannot be added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * true shows the pause button and hides play, and makes a tap anywhere on buttonsView pause;
     * false does the reverse.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(startPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(startPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(startPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Chooses how to start the episode: local or asset files play directly; live or non-remote
     * items do nothing; without the cache service a toast appears; a saved file plays from the
     * cache; STREAM mode streams; otherwise a downloadable file is downloaded with autoplay.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Before any PLAY intent, the bound service gets this playlist and autoplay, so the
        // TRACK_INDEX extra refers to this playlist.
        boolean playerTypeMatch = audioService != null;
        if (playerTypeMatch) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem == null) {
            return;
        }

        if (trackItem.isLocal() || trackItem.isAsset()) {
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);

            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

            // The start position is the seek bar's value, so a drag or restored position is kept,
            // and it is stored in the cache first so the cache matches the requested start.
            int startPosition = getSeekPosition();
            intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", startPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(trackItem.uri, startPosition);
            }

            setStatusText(CacheItem.CacheStatus.PLAYING);

            startAudioIntent(intent);
            return;
        }

        // Remote file
        if (trackItem.isLive() || !trackItem.isRemote()) {
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isSaved(trackItem.uri)) {
            // Audio file is already saved, play locally
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);

            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

            int startPosition = getSeekPosition();
            intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", startPosition);
            audioCacheService.setProgress(trackItem.uri, startPosition);

            // A saved file shows STREAMING only when the service is already streaming this same
            // file; otherwise PLAYING.
            CacheItem.CacheStatus status = (audioService != null
                    && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            setStatusText(status);
            startAudioIntent(intent);
            return;
        }

        // In stream mode the label is PLAYING only when the service is already playing this same
        // file from the cache, and STREAMING otherwise.
        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);

            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

            int startPosition = getSeekPosition();
            intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", startPosition);
            audioCacheService.setProgress(trackItem.uri, startPosition);

            CacheItem.CacheStatus status = (audioService != null
                    && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            setStatusText(status);
            startAudioIntent(intent);
            return;
        }

        // With a file that is not saved and a mode other than STREAM, the file is downloaded and
        // played when complete; nothing happens if its status does not allow a download, e.g. it
        // is already QUEUED.
        if (isDownloadable(trackItem.uri)) {
            String fileName = trackItem.uri;

            if (fileName != null && fileName.length() > 0) {
                // Before the download starts, the current seek position is stored so autoplay can
                // resume there. A failed start and ConnectionPolicy.isAvailable() returning false
                // each show their own toast.
                if (ConnectionPolicy.isAvailable()) {
                    audioCacheService.setProgress(trackItem.uri, getSeekPosition());
                    boolean downloadStarted = audioCacheService.downloadWithAutoplay(fileName, false, true, Podcast31110.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, RequestCodes.next()));
                    if (!downloadStarted) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void pausePlayback() {
        if (audioService != null) {
            boolean playlistPlayingHere = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean playingCurrentTrack = (playlistPlayingHere && audioService.currentTrackIndex == trackIndex);
            // Pause is sent only when the service plays this episode; PAUSED is written to the
            // cache before the intent so the status is already set when the service broadcasts its
            // state.
            if (playlistPlayingHere && playingCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
                }

                Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Both time setters look the label up lazily and do nothing when the view is missing.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * The episode's URI is used as the key for cache status, progress and broadcast filters; it is
     * "" when no playlist or item exists.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download; for
     * example NONE, CANCELLED and ERROR all return true. Without the cache service it returns
     * false.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * PAUSED also blocks streaming here, though it does not block a download in isDownloadable.
     */
    private boolean isStreamable(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                && status != CacheItem.CacheStatus.PAUSED;
    }

    /**
     * Queued and running downloads both count, so cancel can be offered before the transfer has
     * begun.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Only a running download counts; updateMenuItems shows the cancel item from this check.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem == null) {
            return;
        }

        // Shown when the service plays this playlist while the playlist's current index differs
        // from the shown episode; the menu is only redrawn when visibility actually changes.
        boolean showGotoItem = audioService != null && trackIndex != -1 && isPlaylistPlayingHere() && !isCurrentTrack();

        boolean isVisible = gotoCurrentTrackItem.isVisible();
        if (isVisible != showGotoItem) {
            gotoCurrentTrackItem.setVisible(showGotoItem);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes the download, cancel and delete items and redraws the menu once, only when at
     * least one visibility changed, so frequent progress broadcasts do not redraw it on every
     * event.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem trackItem = playlist.getItem(trackIndex);
            boolean isRemote = trackItem != null && trackItem.isRemote() && !audioCacheService.isSaved(fileName);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean canBeVisible = isRemote && isDownloadable(fileName);

                if (isVisible != canBeVisible) {
                    downloadItem.setVisible(canBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here cancel follows isDownloading only, so it is hidden while the file is merely
                // QUEUED.
                boolean canBeVisible = isRemote && isDownloading(fileName);

                if (isVisible != canBeVisible) {
                    cancelDownloadItem.setVisible(canBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean canBeVisible = downloadEnabled && audioCacheService.isSaved(getCurrentFileName());

                if (isVisible != canBeVisible) {
                    deleteItem.setVisible(canBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            // Without a cache service or playlist, the items are only hidden, and only those that
            // were visible trigger a redraw.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing for a missing playlist or an index with no item, so trackIndex only ever holds
     * an index that had an item. Otherwise it fills the header views, cache status, progress and
     * duration, then syncs the menus and playback state.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }

        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        String dateString = item.date;
        String artists = "";

        String date = "";
        // A parsable date is shown relative to now with minute resolution and abbreviated units;
        // an unparsable one is shown as it is, and an empty one hides the date view.
        if (dateString != null && dateString.length() > 0) {
            Date dateObject = DateParser.parse(dateString);
            Date now = new Date();
            if (dateObject != null) {
                date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = dateString;
            }
        }
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The index is shown 1-based, e.g. index 0 of a 12-item playlist reads as 1 of 12.
            final String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(text);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description string; an empty one is shown as empty.
            final String text = (description != null ? description : getString(R.string.no_description));
            descriptionView.setText(text);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artists.length() > 0) {

            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artists);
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

        updateCacheStatus(item.uri);

        // The progress bar stays only while the cache reports DOWNLOADING; after a switch to
        // another episode it is hidden.
        CacheItem.CacheStatus status = getCacheStatus(item.uri);
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The cached position is shown first; the duration below, given in seconds, is multiplied
        // by 1000 to match the millisecond positions, e.g. 90 s gives a max of 90000.
        restoreSeekProgress(item.uri);

        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        // Refreshes buttons, blinking and status from the bound service directly, since no
        // broadcast follows a change of the shown episode.
        updatePlaybackState();

        getActivityTitleForAnalytics();
        // The analytics title call and the StringBuilder produce values that are not kept.
        new StringBuilder("Podcast (").append(ActivityUtils.getTitleFor(this, themeIndex)).append(")");
    }

    /**
     * Only a stored position above zero is applied; with zero or no cache service the seek bar and
     * time stay as they were.
     */
    private void restoreSeekProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Falls back to NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }
        return CacheItem.CacheStatus.NONE;
    }

    private void updatePlaybackState() {
        if (audioService == null) {
            return;
        }

        // Uses the same state rules as the STATE_CHANGED branch of AudioServiceReceiver, but
        // without its check that the service is on this episode.
        boolean startPlaying = audioService.isPlaying();
        updatePlayPauseButtons(startPlaying);

        AudioService.PlayerState playerState = audioService.getState();
        if (playerState == AudioService.PlayerState.Playing) {
            updateSeekBar();

            stopBlinking();
            setStatusText(getCacheStatusOrDefault(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));

        } else if (playerState == AudioService.PlayerState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playerState == AudioService.PlayerState.Stopped) {
            resetProgress();

            stopBlinking();
            setStatusText(getCacheStatusOrDefault(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
        } else if (playerState == AudioService.PlayerState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null && playlistItem.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isSaved(playlistItem.uri)) {
                        // No buffering message for locally cached tracks
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up if needed, then sets it and the current time label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void stopBlinking() {
        // Only acts once the current time label has been looked up; it is made visible again
        // because a blink may have left it INVISIBLE.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // blinkTimer is created with the object, so after this a paused state toggles the label
        // until stopBlinking runs.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void startAudioIntent(Intent intent) {
        // The service is started so it keeps playing after onStop unbinds it. When not yet
        // connected, the same intent is used to bind, and onServiceConnected then updates the seek
        // bar; when connected, the seek bar is updated right away.
        startService(intent);
        if (!serviceConnected) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Audio service is already connected
            // Update seek bar and so on
            updateSeekBar();
        }
    }

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label and then blinkVisible, so two ticks return it to its
            // starting state; nothing happens until setCurrentTime has looked the label up.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
