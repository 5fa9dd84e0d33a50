/*
 * Shows one podcast episode from the shared current playlist and lets the user play, pause, seek,
 * download, cancel, delete and share it. In onStart it binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop undoes all of that. The service
 * connections, the receivers and syncWithService/setupPlaybackUi together keep the play and pause
 * buttons, seek bar, time labels, status text and download menu items in step with the player and
 * the cache. trackIndex and getCurrentUri pick which playlist item is shown, and every cache query
 * and broadcast filter goes through that URI. Playback starts by sending intents to AudioService
 * that carry the track index, player type 2 and the seek bar position.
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

import net.rendavo.SaidAlKamali.AudioService.PlayerState;
import net.rendavo.SaidAlKamali.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Player type 2 marks playback started by this screen in the shared AudioService. The connection
 * callback and the STATE_CHANGED handler compare against it so that state from another player type
 * does not drive these controls.
 */
public class Podcast31111_Episode extends AndromoActivity {

    /**
     * Being static, this flag is shared by every instance. It gates the download, cancel and
     * delete options items and the download context items.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set as soon as bindService is called, before the connection arrives. onStart then does not
     * bind a second time, and onStop still unbinds when the connection never completed.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Plays the same role for the cache service as audioBindRequested does for the audio service:
     * it prevents a duplicate bind and makes onStop unbind a pending connection.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * -1 means not yet resolved. onCreate looks the activity index up once, and loadTrack uses it
     * to build a title.
     */
    int themeId = -1;

    private boolean audioServiceBound;
    /**
     * -1 means no track is shown. Only loadTrack changes it, and only when the playlist has an
     * item at the new index. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * onStart replaces this with the stored preference. The play button passes it to
     * startPlayback, where STREAM plays a remote file from the network and any other mode
     * downloads the file with autoplay.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private int toolbarColor;
    private int accentColor = -536870913;

    private Podcast31111_Episode.PlayClickListener playClickListener;
    private Podcast31111_Episode.PauseClickListener pauseClickListener;
    /**
     * Built in onCreate and first posted by setupPlaybackUi. It reposts itself every 1000 ms while
     * the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater;

    /**
     * Tapping play starts the shown track in the play mode from the preferences.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Tapping pause pauses the service only when it is on this playlist and this track.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Comes from Podcast31111_PlaylistManager or is swapped for the service's own instance when
     * isSameAs matches. Once swapped, getCurrentIndex reflects the service's progress through the
     * list.
     */
    private Playlist playlist;

    /**
     * These are captured in onCreateOptionsMenu and stay null until the menu exists, so every
     * update first checks them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Reconciles this screen's playlist with whatever the service already holds once binding
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // When the weak service reference yields null, the connection is ignored and
            // audioServiceBound stays false.
            if (audioService == null)
                return;

            audioServiceBound = true;
            setupPlaybackUi();

            // With a playlist loaded: a matching service playlist replaces ours so both share one
            // instance, and an empty service playlist is overwritten. A different playlist is
            // overwritten only when it is not preparing, playing or paused, so an episode list
            // that is already running keeps going.
            if (playlist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                    } else {
                        if (!(playingPlaylist.state == AudioService.PlayerState.Preparing
                                || playingPlaylist.state == AudioService.PlayerState.Playing
                                || playingPlaylist.state == AudioService.PlayerState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu because the goto-current-track item depends on whether
                // the service now holds this playlist.
                supportInvalidateOptionsMenu();

                // For a paused service whose current item is the shown one, stopBlinking starts
                // the blink timer so the paused time flashes.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlayerState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String currentClassName = Podcast31111_Episode.this.getClass().getName();
                        if (currentClassName.equals(playingPlaylist.activityClassName)
                                || currentClassName.contains(playingPlaylist.activityName)) {
                            playlist = playingPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so every later check sees no player, as it does after onStop.
            audioService = null;
            audioServiceBound = false;
        }
    };

    /**
     * Opens the cache once bound and brings the shown track's status, progress and menu items up
     * to date.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared cache file is opened first and this podcast's file is merged into it,
                // so status and progress queries below see both.
                audioCacheService.openCache("audio_cache.dat");
                audioCacheService.mergeCache("Podcast31111_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);
                        // Saved progress is restored only when the service is not on this exact
                        // track. Otherwise setupPlaybackUi shows the live position, which this
                        // would overwrite.
                        boolean isServicePlaylist = audioService != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!isServicePlaylist)
                            restoreSeekProgress(currentItem.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            cacheServiceBound = false;
        }
    };

    /**
     * These view fields are looked up lazily and reset to null in onStop. After that, the progress
     * updater returns early and the next use looks the views up again.
     */
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick. It says whether the next tick makes the current-time text
     * visible.
     */
    private boolean timeTextVisible;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    // Toggles the current time text on and off so it blinks
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Found after the controls stub is inflated in onCreate. They are registered for the context
     * menu, so a long press opens onCreateContextMenu.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast31111_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Lists the activity classes that count as this screen's parent. They come from a resource
     * array.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Created on the thread that builds the activity, so delayed runnables run on the UI thread.
     * The DELETED handler uses it to restore the status text after a pause.
     */
    private final Handler handler = new Handler();

    /**
     * A background of -1 means no swatch colour, so the controls bar and header keep their layout
     * colours. The text colour is always passed on to applyAccentColor, where -1 means resolve it
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
        }
        applyAccentColor(text);
    }

    /**
     * Looks the view up only while the field is null. Callers check this method's result and then
     * use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A cache status other than NONE wins over the given default. For example, a playing file with
     * no cache entry shows PLAYING, and a downloaded one shows DOWNLOADED. With no bound cache the
     * default is always used.
     */
    private CacheStatus resolveCacheState(String filename, CacheStatus defaultState) {
        CacheStatus status = audioCacheService != null ?
                audioCacheService.getStatus(filename) : CacheStatus.NONE;
        return status != CacheStatus.NONE ? status : defaultState;
    }

    /**
     * A colour of -1 means use the primary text colour of the toolbar theme attribute. When that
     * attribute resolves to 0, accentColor keeps its previous value. The play and pause icons are
     * tinted with SRC_IN, so only their shapes take the colour, and five text labels are
     * recoloured.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {

            int id = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.createThemedContext(this, id));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tt = (TextView) findViewById(R.id.time_current);
        if (tt != null)
            tt.setTextColor(accentColor);
        tt = (TextView) findViewById(R.id.status_text);
        if (tt != null)
            tt.setTextColor(accentColor);
        tt = (TextView) findViewById(R.id.time_total);
        if (tt != null)
            tt.setTextColor(accentColor);
        tt = (TextView) findViewById(R.id.track_text);
        if (tt != null)
            tt.setTextColor(accentColor);
        tt = (TextView) findViewById(R.id.date_text);
        if (tt != null)
            tt.setTextColor(accentColor);
    }

    /**
     * The progress updater and click listeners are built first. The controls stub is then
     * inflated, because the play, pause and buttons views live in the inflated layout and cannot
     * be found before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

            setToolbarTitle(R.string.Podcast31111_activity_title);

            // Does nothing without a seek bar, without a service, or when the service is neither
            // playing nor paused. It moves the bar only when the service is on this playlist at
            // this track index. A position of 0 or less shows "0:00".
            progressUpdater = new Runnable() {
                public void run() {
                    if (seekBar == null)
                        return;
                    if (audioService == null)
                        return;
                    if (!(audioService.isPlaying() || audioService.isPaused()))
                        return;

                    boolean isServicePlaylist = playlist != null
                            && playlist.isSameAs(audioService.getPlaylist());

                    boolean currentTrack = isServicePlaylist &&
                            audioService.currentTrackIndex == trackIndex;
                    if (currentTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            String ts = TimeFormatter.formatMillis(position);
                            setCurrentTime(ts);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Reschedules only while playing, so a paused player stops the loop until
                    // setupPlaybackUi posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            };

            playClickListener = new PlayClickListener();
            pauseClickListener = new PauseClickListener();

            final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.episode_controls);
                // NO_ID keeps whatever id the inflated layout's root declares, instead of giving
                // it the stub's id.
                viewStub.setInflatedId(View.NO_ID);
                if (viewStub.inflate() == null)
                    viewStub.setVisibility(View.GONE);
            }

            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setOnClickListener(playClickListener);
                registerForContextMenu(playButton);
            }
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setOnClickListener(pauseClickListener);
                registerForContextMenu(pauseButton);
            }
            if (buttonsView == null)
                buttonsView = findViewById(R.id.buttons);
            if (buttonsView != null) {
                registerForContextMenu(buttonsView);
            }

            // Resolved once per instance, because -1 is the unset marker.
            if (themeId == -1)
                themeId = ActivityUtils.getActivityIndex(this, "net.rendavo.SaidAlKamali.Podcast31111");

            // Only the index is restored here. onStart reloads the track for any trackIndex other
            // than -1 once the playlist is fetched.
            if (savedInstanceState != null) {
                trackIndex = savedInstanceState.getInt("Track");
                if (playlist != null && trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }

            if (playlist != null && trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast31111_PlaylistManager.getCurrentPlaylist();
                    loadTrack(currentIndex);
                }
            }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        // Makes the hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyAccentColor(-1);

    }

    /**
     * Loads the content ad again into the same layout when the base class asks for a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Does nothing until the cache service is bound. The connection callback calls it again once
     * binding completes.
     */
    private void refreshCacheStatus(String filename) {
        if (audioCacheService != null)
            showCacheStatus(audioCacheService.getStatus(filename));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The bar hides itself once progress reaches max. For example, 40 of 100 stays visible and 100
     * of 100 is hidden.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Progress is in milliseconds, matching the seek bar's scale. A stored value of 0 or less
     * leaves the bar untouched.
     */
    private void restoreSeekProgress(String filename) {
        if (audioCacheService == null)
            return;
        int progress = audioCacheService.getProgress(filename);
        if (progress > 0 && getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
        }
    }

    /**
     * Shows the item at index and makes it current. An index with no item returns before anything
     * changes, including trackIndex. The steps fill in title, position, date and description,
     * refresh cache status and stored progress, set the duration, and finally align the menu and
     * buttons with the service.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem currentItem = playlist.getItem(index);
        if (currentItem == null)
            return;

        trackIndex = index;

        String xmlTitle = null;
        String xmlArtist = null;
        String xmlDescription = null;
        String xmlPublished = null;

        xmlTitle = currentItem.title;
        xmlDescription = currentItem.description;

            xmlArtist = "";
        if (currentItem.date != null && currentItem.date.length() > 0) {
            Date date = DateParser.parse(currentItem.date);
            Date now = new Date();
            if (date != null) {
                // The time since publication is given in whole minutes or larger with abbreviated
                // units. A date that DateParser cannot read is shown as its raw text.
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        1000 * 60, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                xmlPublished = relativeDate.toString();
            } else {
                xmlPublished = currentItem.date;
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(xmlTitle);
        }

        String xmlTrackNumber = null;
        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The count is 1-based. For example, trackIndex 2 in a 10-item playlist passes 3 and
            // 10 to the x_of_y string.
            xmlTrackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(xmlTrackNumber);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (xmlPublished != null && xmlPublished.length() > 0) {
            if (tv != null) {
                tv.setText(xmlPublished);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            tv.setText(xmlDescription != null ? xmlDescription : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        if (xmlArtist != null && xmlArtist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (tv != null) {
                tv.setText(xmlArtist);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        refreshCacheStatus(currentItem.uri);

        // Hides a progress bar left over from another track unless this track is still
        // downloading.
        CacheStatus cacheStatus = getCacheState(currentItem.uri);
        if (cacheStatus != CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        restoreSeekProgress(currentItem.uri);

        // The duration is in seconds and seek positions are in milliseconds. A duration of 1800,
        // for example, gives a bar max of 1,800,000. A duration of 0 or less leaves the previous
        // max and total time in place.
        if (currentItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(currentItem.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();

        // Runs last, so a live service state overrides the cached progress and status shown above.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getTitleFor(this, themeId)).append(")");

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }    @Override
    public void onStart() {
        // Fetches the playlist and reloads the track before binding. It then binds both services
        // and registers the receivers, each guarded so that one start/stop pair does all of this
        // exactly once.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31111_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The PLAYER_TYPE extra goes with the bind intent. After onStop both flags are false, so
        // every start binds again.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, which keeps it running after onStop
            // unbinds. BIND_IMPORTANT raises the bound service's priority to that of this
            // activity.
            startService(intent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, audioCacheServiceConnection, flags);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast31111_cache.dat");
        }

        // Player state, position, track and error events arrive through LocalBroadcastManager, so
        // only broadcasts from this app reach the receiver.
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

        // Byte-level download progress, cancel and error events come from the file downloader,
        // separately from the cache service events.
        if (fileDownloaderReceiver == null){
            String FILE_DOWNLOADER_BROADCAST_PROGRESS = "net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS";

            IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache events cover file loads, download start and finish, deletion, cancellation, errors
        // and status changes.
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

        // Draws the seek bar from live or cached data if the service is already bound. Otherwise
        // the connection callback draws it later.
        setupPlaybackUi();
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
    public void onStop() {
        // The cache is asked to save while audioCacheService still refers to the bound service,
        // before the unbind below clears it.
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds when a bind was only requested too, so a connection still pending is released.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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

        // Dropping these views makes the progress updater return early. It also makes the next use
        // look the views up afresh after the activity restarts.
        statusText = null;
        seekBar = null;
    }

    /**
     * Handles player broadcasts. Every branch other than TRACK_CHANGED applies only to this
     * screen's player type, this playlist and the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.CURRENT_ITEM");
                // For any other player type, track or item, the controls fall back to an idle
                // look: zero progress, play button shown and steady time text.
                if (playerType != 2
                        || playlist == null
                        || currentItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }
                // valueOf needs the extra to name a PlayerState constant exactly. A missing or
                // unknown name throws.
                PlayerState state = PlayerState.valueOf(stateName);
                updatePlayPauseButtons(state == PlayerState.Playing);
                if (state == PlayerState.Playing) {
                    setupPlaybackUi();
                    startBlinking();
                    String filename = getCurrentUri();
                    CacheStatus cacheStatus;
                    // While playing, a cache status such as DOWNLOADED is shown when present, and
                    // PLAYING otherwise.
                    cacheStatus = resolveCacheState(filename, CacheStatus.PLAYING);
                    showCacheStatus(cacheStatus);
                } else if (state == PlayerState.Paused) {
                    stopBlinking();
                    CacheStatus cacheStatus;
                    // Paused always shows PAUSED, whatever the cache holds.
                    cacheStatus = CacheStatus.PAUSED;
                    showCacheStatus(cacheStatus);
                } else if (state == PlayerState.Stopped) {
                    resetProgress();
                    startBlinking();
                    String filename = getCurrentUri();
                    CacheStatus cacheStatus;
                    cacheStatus = resolveCacheState(filename, CacheStatus.STOPPED);
                    showCacheStatus(cacheStatus);
                } else if (state == PlayerState.Preparing) {
                    // Buffering text appears only for a remote item that is not saved in the
                    // cache, because a cached file needs no network wait.
                    startBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            if (!(audioCacheService != null && audioCacheService.isSaved(item.uri))) {
                                String message;
                                message = getString(R.string.buffering);
                                setStatusMessage(message);
                            }
                        }
                    }
                    return;
                }
                // Playing can change which track is current, so the goto-current-track item is
                // rechecked.
                if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
                    updateGotoTrackItem();
                }

            } else if ("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
                // Positions for other files are ignored. The matching one moves the bar and is
                // stored in the cache, so reopening the episode resumes there.
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", -1);
                // Follows the service to its new track of this playlist. loadTrack leaves the
                // screen as it is when the index has no item.
                if (newIndex != trackIndex && audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())) {
                    loadTrack(newIndex);
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while bound to the service.
                if (audioService == null)
                    return;
                showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other status shows its own label.
     */
    private void showCacheStatus(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Starts the blink timer, whose runnable toggles the current-time text on each tick. The
     * paused branches call this.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink timer and forces the time text visible. It does nothing until setCurrentTime
     * has looked the text view up.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles cache broadcasts. Each action returns after its branch, and file events are matched
     * against getCurrentUri so other episodes' events are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED names a cache file, not an episode. Only the two files this screen opens
                // trigger a menu refresh.
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
                if (filename != null) {
                    if ("audio_cache.dat".equals(filename) ||
                        "Podcast31111_cache.dat".equals(filename)) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE both end in the same state: progress hidden,
                // status DOWNLOADED and menu items updated.
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        // The service's current position is stored together with DOWNLOADED, so
                        // playing the downloaded file resumes where listening stopped. With no
                        // bound player on this track, -1 means only the status is written.
                        if (filename != null && audioCacheService != null && playlist != null) {
                            int currentSeek = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex ? audioService.getPosition() : -1;
                            if (currentSeek != -1) {
                                audioCacheService.setProgressWithStatus(filename, currentSeek, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }

            // Shows a deleted message, then after 4500 ms replaces it with the real status. That
            // status is PLAYING or PAUSED from the player, or otherwise the cache's status for the
            // shown file. The menu is refreshed at the same time.
            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        int DISPLAY_DELAY = 4500;
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, DISPLAY_DELAY);
                        }
                        Toast.makeText(Podcast31111_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            }

            // A non-empty error message from the cache is shown inside the error_message string.
            // Without one, the generic ERROR label is used.
            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            showCacheStatus(CacheStatus.ERROR);
                        updateMenuItems();
                    }
                }
                return;
            }

            // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI. The status string
            // must name a CacheStatus constant, because valueOf throws on anything else.
            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String statusString = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATUS");
                        if (statusString != null) {
                            CacheStatus cacheStatus = CacheStatus.valueOf(statusString);
                            showCacheStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles byte-level download events for the shown episode and drives the progress bar and
     * status text.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.TOTAL_BYTES", 0L);
                        // With a known total, both byte counts go through toProgressUnits so they
                        // share one scale. For example, 5,000,000 of 20,000,000 bytes shows the
                        // bar a quarter full. A total of 0 or less shows only the downloaded byte
                        // count.
                        if (totalBytes > 0L) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                                    TimeFormatter.toProgressUnits(totalBytes));
                        } else {
                            setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            showCacheStatus(CacheStatus.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * An empty or null name never matches, so events without a file name are ignored.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * Returns NONE without a bound cache, so callers can treat "unbound" as "not cached".
     */
    private CacheStatus getCacheState(String filename) {
        return audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Puts the bar at 0 and the time at "0:00". This is done for stopped or foreign playback.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the service's current state directly, with the same mapping as the STATE_CHANGED
     * handler but without its player type and track checks. It does nothing while unbound.
     */
    private void syncWithService() {
        if (audioService == null)
            return;
        updatePlayPauseButtons(audioService.isPlaying());
        PlayerState state = audioService.getState();
        if (state == PlayerState.Playing) {
            setupPlaybackUi();
            startBlinking();
            String filename = getCurrentUri();
            CacheStatus cacheStatus;
            cacheStatus = resolveCacheState(filename, CacheStatus.PLAYING);
            showCacheStatus(cacheStatus);
        } else if (state == PlayerState.Paused) {
            stopBlinking();
            CacheStatus cacheStatus = CacheStatus.PAUSED;
            showCacheStatus(cacheStatus);
        } else if (state == PlayerState.Stopped) {
            resetProgress();
            startBlinking();
            String filename = getCurrentUri();
            CacheStatus cacheStatus;
            cacheStatus = resolveCacheState(filename, CacheStatus.STOPPED);
            showCacheStatus(cacheStatus);
        } else if (state == PlayerState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (!(audioCacheService != null && audioCacheService.isSaved(item.uri))) {
                        String message;
                        message = getString(R.string.buffering);
                        setStatusMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Compares the playlist's own current index, which follows the service once both share one
     * playlist instance.
     */
    private boolean isCurrentTrack() {
        return playlist != null
                && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * An id is added only when the menu lacks it, so no context item appears twice.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
    }

    /**
     * True whenever the service holds this playlist at the shown index, even when paused or
     * stopped. Callers check isPlaying or isPaused on top of it.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled it is always shown as a toolbar action with its icon. Otherwise
        // the item is removed from the menu.
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Goto-current-track shows only when the service holds this playlist and its current index is
     * valid and differs from the shown track. Download shows for a remote, unsaved file whose
     * status allows it. Cancel shows while it is queued or downloading, and delete shows once it
     * is saved.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1 && currentIndex != trackIndex) {
                    gotoCurrentTrackItem.setVisible(true);
                } else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null
                    && currentItem.isRemote()
                    && !audioCacheService.isSaved(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(downloadsEnabled && audioCacheService.isSaved(getCurrentUri()));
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
            // Builds the share text as title, optional "(author, artist, date)", then the URI. For
            // example, title "Ep 5", author "A", no artist and a parseable date give "Ep 5 (A,
            // <date>) <uri>". An unparseable date is dropped, and without a playlist the activity
            // title is shared.
            case R.id.share:
                String title = "";
                String baseTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String itemTitle = currentItem.title;
                        String itemAuthor = currentItem.author;
                        String itemArtist = currentItem.artist;
                        String itemPublished = currentItem.date;
                        boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
                        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean hasPublished = itemPublished != null && itemPublished.length() > 0;
                        title += itemTitle;
                        if (hasAuthor || hasArtist || hasPublished) {
                            title += " (";
                            if (hasAuthor) {
                                title += itemAuthor;
                                if (hasArtist) {
                                    title += ", " + itemArtist;
                                }
                                if (hasPublished) {
                                    Date date = DateParser.parse(itemPublished);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                title += itemArtist;
                                if (hasPublished) {
                                    Date date = DateParser.parse(itemPublished);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPublished) {
                                Date date = DateParser.parse(itemPublished);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += currentItem.uri;
                    }
                } else {
                    title = baseTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // Rewinds the service and zeroes stored progress for the playlist's current item. The
            // bar is reset only when the shown track is the one the service is on.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Stop goes to the service as a STOP intent, and only when it holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.rendavo.SaidAlKamali.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            // Calls the bound cache directly. When it is unbound, the same request goes as a
            // DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Item ids 11 to 19 are shared with onContextItemSelected. For a remote, unsaved file the menu
     * offers download, cancel, stream, pause and stop. Otherwise it offers play, pause and stop.
     * Rewind appears when the bar is past 0, and delete when the file is saved.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache or a playlist, only the header title is set.
        if (audioCacheService == null || playlist == null)
            return;
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null && currentItem.isRemote() && !audioCacheService.isSaved(getCurrentUri())) {
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            if (canStreamFile(getCurrentUri())) {
                addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        if (seekBar != null && seekBar.getProgress() > 0) {
            addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isSaved(getCurrentUri())) {
            addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int requestCode;
        String trackTitle;
        PendingIntent autoplayIntent;
        Intent intent;
        switch (item.getItemId()) {
            case 15:
            case 14:
                // Id 14 always streams. Id 15 uses the play mode from the preferences.
                startPlayback(item.getItemId() == 14 ? PlayMode.STREAM : playMode);
                getActivityTitleForAnalytics();
                return true;
            // Download-and-play hands the cache a PendingIntent that starts this track once the
            // file is saved. RequestCodes.next gives each one its own request code, so pending
            // intents for different tracks stay distinct.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        trackTitle = currentItem.title;
                        requestCode = RequestCodes.next();
                        autoplayIntent = Podcast31111.createPlayPendingIntent(this, playlist, trackIndex, trackTitle, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithAutoplay(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.rendavo.SaidAlKamali.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }
            return super.onContextItemSelected(item);
    }

    /**
     * Cases are tried in order: asset or local files play directly. Live or non-remote items do
     * nothing. With no cache there is a toast. Saved files play from the cache. STREAM plays from
     * the network. Any other mode downloads with autoplay.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist before the PLAY intent, so the intent's track index
        // refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null)
            return;

        if (currentItem.isAsset() || currentItem.isLocal()) {
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            // The seek bar position is both sent as SEEK_TO and stored in the cache. For example,
            // a bar at 90000 starts playback 90 seconds in and saves 90000 as resume progress.
            int seekPosition = getSeekProgress();
            intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.uri, seekPosition);
            }
            showCacheStatus(CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (currentItem.isLive() || !currentItem.isRemote())
            return;

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isSaved(currentItem.uri)) {
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(currentItem.uri, seekPosition);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (mode == PlayMode.STREAM) {
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(currentItem.uri, seekPosition);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAudioService(intent);
            return;
        }

        // The download runs only when canDownload allows it and the URI is non-empty. The stored
        // progress is set first so autoplay resumes at the bar position.
        if (canDownload(currentItem.uri)) {
            String url = currentItem.uri;
            if (url != null && url.length() > 0) {
                if (ConnectionPolicy.isAvailable()) {
                    audioCacheService.setProgress(currentItem.uri, getSeekProgress());
                    if (!audioCacheService.downloadWithAutoplay(url, false, true, Podcast31111.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next()))) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When not yet bound, it binds. setupPlaybackUi then runs from onServiceConnected. When
     * already bound, the controls refresh at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupPlaybackUi();
    }

    /**
     * Returns false while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and without a cache. For
     * example, NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;
        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheStatus.QUEUED
            && cacheStatus != CacheStatus.DOWNLOADING
            && cacheStatus != CacheStatus.DOWNLOADED
            && cacheStatus != CacheStatus.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Streaming is offered only while the file is not already streaming, downloading, downloaded,
     * playing or paused.
     */
    private boolean canStreamFile(String uri) {
        if (audioCacheService == null)
            return false;
        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheStatus.STREAMING
                && cacheStatus != CacheStatus.DOWNLOADING
                && cacheStatus != CacheStatus.DOWNLOADED
                && cacheStatus != CacheStatus.PLAYING
                && cacheStatus != CacheStatus.PAUSED;
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, and only when the service is on
     * this track.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("net.rendavo.SaidAlKamali.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns an empty string when no item is shown. isCurrentFile treats that as matching
     * nothing.
     */
    private String getCurrentUri() {
        String currentUri = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                currentUri = currentItem.uri;
        }
        return currentUri;
    }

    /**
     * Finishes this screen before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Reuses this instance for a new episode intent. setIntent makes later getIntent calls see it.
     * The playlist is replaced only when the manager has one, and index -1 keeps the current
     * track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast31111_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentIndex != -1) {
                loadTrack(currentIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Returns 0 when there is no seek bar, for example after onStop.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Exactly one of play and pause is visible whenever both views exist. The whole buttons area
     * gets the matching listener, so tapping it toggles.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The menu is rebuilt only when visibility actually changes, so repeated state broadcasts do
     * not recreate it each time.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu, except that cancel shows here only while DOWNLOADING.
     * Each item changes only when its visibility differs, and the menu is invalidated once at the
     * end if anything changed.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null
                    && currentItem.isRemote()
                    && !audioCacheService.isSaved(uri);
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(uri);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(uri);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = downloadsEnabled && audioCacheService.isSaved(getCurrentUri());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged)
            supportInvalidateOptionsMenu();
    }

    private void setupPlaybackUi() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isServicePlaylist = playlist != null
                    && playlist.isSameAs(audioService.getPlaylist());
            boolean currentTrack = isServicePlaylist &&
                    audioService.currentTrackIndex == trackIndex;
            // When the service is prepared on this track, the live duration and position are used
            // and the updater starts if playing. Otherwise the bar shows the cache's stored
            // progress for the shown item.
            if (audioService.isPrepared() && currentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String ts =  TimeFormatter.formatMillis(position);
                    setCurrentTime(ts);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String ts = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
                setTotalTime(ts);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int position;
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    position = audioCacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String ts = TimeFormatter.formatMillis(position);
                        setCurrentTime(ts);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // A user drag seeks the service only when it is on this track. The position is
                // always stored in the cache, so later playback starts from the dragged point.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isServicePlaylist = playlist != null
                                && playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrack = isServicePlaylist &&
                                audioService.currentTrackIndex == trackIndex;
                        if (currentTrack) {
                            audioService.seekTo(progress);
                        }
                        String ts = TimeFormatter.formatMillis(progress);
                        setCurrentTime(ts);
                        if (audioCacheService != null) {
                            String filename = getCurrentUri();
                            audioCacheService.setProgress(filename, progress);
                        }
                    }
                }
            });

            boolean isServicePlaylist2 = playlist != null
                    && playlist.isSameAs(audioService.getPlaylist());
            boolean currentTrack2 = isServicePlaylist2 &&
                    audioService.currentTrackIndex == trackIndex;
            // The pause button shows only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && currentTrack2);
        }
    }
}
