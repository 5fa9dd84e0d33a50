/*
 * Shows one episode of the current podcast playlist and controls its playback and offline caching.
 * Each onStart binds an audio service and an audio cache service and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds both services and unregisters the
 * receivers, so the service references are usable only between those two calls. loadTrack fills
 * the header, date, description, seek bar and menu state for one playlist index. playCurrentItem
 * chooses between playing a local or cached file, streaming, or starting a download that plays
 * when done. The receivers handle player, cache and download broadcasts for the shown file and
 * keep the seek bar, play and pause buttons, status text and menu items in step.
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

import net.rendavo.SaidAlKamali.AudioService.PlayerState;
import net.rendavo.SaidAlKamali.CacheItem.CacheStatus;

/**
 * The pair playlist and trackIndex identifies the shown episode; most helpers fetch the item again
 * through playlist.getItem(trackIndex) rather than keeping a reference to it, so changing either
 * field changes what every later lookup returns.
 */
public class Podcast31108_Episode extends AndromoActivity
{
    /**
     * Static and shared by every instance. It gates the download context items, the download,
     * cancel and delete options in onPrepareOptionsMenu, and the delete option in updateMenuItems.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the index has not been resolved yet; onCreate fills it once, and loadTrack passes
     * it to ActivityUtils.getTitleFor.
     */
    int themeId = -1;

    // audio service
    private AudioService audioService;
    /**
     * Set only after onServiceConnected receives a non-null service reference, and cleared on
     * disconnect or in onStop.
     */
    private boolean audioServiceConnected;
    /**
     * Set before bindService is called, so a second onStart does not bind again while a connection
     * is still pending; onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested;
    private Playlist playlist;
    /**
     * -1 means no track is loaded. Only loadTrack assigns it, and only after it has found an item
     * at the new index; the value is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShare = true;
    private AudioServiceReceiver audioReceiver;

    // cache service
    private AudioCacheService cacheService;
    /**
     * Set in the cache connection callback even when the binder's reference yields no service;
     * cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Same role as audioBindRequested, for the cache service binding made in onStart.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    // download receiver
    private FileDownloaderReceiver downloadReceiver;

    // player type
    private PlayMode playMode = PlayMode.STREAM;

    // timing
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick, so successive ticks alternate between showing and hiding the
     * current-time text.
     */
    private boolean timeBlinkVisible;

    // menu items
    private MenuItem gotoCurrentItem;
    /**
     * These menu fields are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, which is why every use checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // views
    private SeekBar seekBar;
    /**
     * These view fields are looked up lazily by their setters; onStop clears statusText and
     * seekBar, which forces a fresh lookup after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // timers
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        // Does nothing until currentTimeText has been looked up, since it reads and toggles only
        // that view.
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second. It posts itself again on the seek bar only while the service
     * reports isPlaying, so pausing or stopping ends the chain; updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // A paused track still gets a single refresh here, but the repost below is skipped for
            // it.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean isCurrentTrack = (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex);

                if (isCurrentTrack)
                {
                    int currentPosition = audioService.getPosition();
                    // A zero or negative position shows "0:00" instead of a formatted time.
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // For example, while playing, runs at t, t+1000 ms, t+2000 ms and so on until
                // isPlaying turns false.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // accent color
    private int accentColor = -536870913;

    /**
     * Starts playback with the mode read from preferences in onStart, so the result can be a local
     * play, a cached play, a stream or an autoplay download.
     */
    private class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            playCurrentItem(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Delegates to pausePlayback, which does nothing unless the service is on this exact track.
     */
    private class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Single shared instances, so showPlayPauseButtons can swap the buttons container's click
     * handler between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Lazy lookup that every later use relies on, because onStop sets seekBar to null.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * The cache service status wins unless it is NONE or no cache service is bound. For example, a
     * file whose status is DOWNLOADED shows DOWNLOADED while it plays; one whose status is NONE
     * shows the fallback PLAYING.
     */
    private CacheStatus resolveCacheState(String file, CacheStatus fallback)
    {
        CacheStatus state = (cacheService != null) ? cacheService.getStatus(file) : CacheStatus.NONE;
        if (state != CacheStatus.NONE)
        {
            return state;
        }
        return fallback;
    }

    /**
     * Colors the play and pause icons with SRC_IN tinting and five text views. A color of -1 asks
     * for the primary text color of the toolbar theme; if that attribute resolves to 0, the accent
     * color that was set before is applied unchanged.
     */
    private void applyAccentColor(int color)
    {
        if (color == -1)
        {
            int styleResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.createThemedContext(this, styleResId));
                this.accentColor = color;
            }
        }
        else
        {
            this.accentColor = color;
        }

        // The play and pause views are tinted as ImageViews here, although onCreate casts them to
        // ImageButtons.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.accentColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
        {
            statusView.setTextColor(this.accentColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(this.accentColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(this.accentColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver registration in onStart and every removal in onStop goes through this
        // local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31108_activity_title);

        // wire up compact inline controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from the layout; when it exists it is replaced by the compact
        // episode controls.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id it has in the episode_controls layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play button, pause button and buttons container are all registered for the context
        // menu, so a long press on any of them opens the same play and download menu.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The pause button is looked up the same way below; both get their click listeners here,
        // and showPlayPauseButtons later only switches which of the two is visible.
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        // The container's click listener is set later by showPlayPauseButtons, depending on
        // whether this track is playing.
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // The index is resolved only once, because themeId is -1 only until this assignment.
        if (themeId == -1)
        {
            themeId = ActivityUtils.getActivityIndex(this, "net.rendavo.SaidAlKamali.Podcast31108");
        }

        // restore saved state
        if (savedInstanceState != null)
        {
            // A missing key gives 0, but onSaveInstanceState always writes the key, including -1
            // when no track was loaded; onStart reloads this index once a playlist is available.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // get track from intent if not restored from state
        if (playlist != null && trackIndex == -1)
        {
            // The local trackIndex shadows the field; loadTrack assigns the field only when the
            // playlist has an item at that index.
            Intent intent = getIntent();

            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast31108_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // load ads
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // adjust volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // apply default accent fallback from toolbar theme attributes
        applyAccentColor(-1);
    }

    /**
     * Order matters: the playlist and track are loaded first, then the services are bound and the
     * receivers registered. loadTrack runs here while both service references are still null, so
     * its cache status, saved position and play-state parts wait for the connection callbacks,
     * which refresh them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Takes the playlist from the manager only when none was kept from an earlier start or
        // adopted from the audio service.
        if (playlist == null)
        {
            playlist = Podcast31108_PlaylistManager.getCurrentPlaylist();
        }

        // A restored or previously loaded index takes priority over the TRACK_INDEX extra of the
        // intent.
        if (playlist != null)
        {
            // After onStop and a later onStart, this reloads the same episode, which refreshes
            // views that were looked up again.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // read player type preference
        playMode = PodcastPreferences.getPlayMode(this);

        // bind to audio service
        if (!audioServiceConnected && !audioBindRequested)
        {
            // Marked before binding so the onStop cleanup unbinds even if the connection never
            // delivers a service.
            audioBindRequested = true;

            // Binding alone, without startService, lets the service be created through
            // BIND_AUTO_CREATE for as long as this activity stays bound.
            Intent audioIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this activity also writes into the service and checks for
            // in the STATE_CHANGED broadcasts it receives.
            audioIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to cache service
        if (!cacheServiceBound && !cacheBindRequested)
        {
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds it, so downloads it owns can go on without this activity.
            cacheBindRequested = true;

            // start and bind the cache service
            Intent cacheIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT raises the service's priority to that of this activity while it is
            // bound.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            // already connected, just open cache
            cacheService.openCache("audio_cache.dat");
            // The shared cache file is opened first and the podcast-specific one is merged into
            // it, the same order the cache connection callback uses.
            cacheService.mergeCache("Podcast31108_cache.dat");
        }

        // register audio receiver
        if (audioReceiver == null)
        {
            // Each receiver is created and registered once per start; onStop unregisters it and
            // sets it back to null, so this check passes again on the next start.
            IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Handles player state, position, track change and error broadcasts; the now-playing
            // text broadcast is registered but ignored.
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // register download receiver
        if (downloadReceiver == null)
        {
            // Download progress comes from these downloader broadcasts, while completion and
            // status changes come from the cache broadcasts registered below.
            IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null)
            {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // register cache receiver
        if (cacheReceiver == null)
        {
            // The LOADED action reports when a cache file has been read, so updateMenuItems can
            // run again once saved-file checks can succeed.
            IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // update seekbar/play state from current audio state
        updateSeekBar();
    }

    /**
     * Adds nothing to the parent; every registration and binding happens in onStart and onStop.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * The mirror of onStart: the cache is saved first, while cacheService still holds the
     * reference that the unbinding below clears.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Called even when cacheService is null, for example when the cache connection never
        // delivered a service.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds when only a request is pending too, because bindService was called for that
        // request.
        if (audioServiceConnected || audioBindRequested)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // The cache service keeps running after this unbind, because onStart also started it.
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // The receivers are removed so no broadcast touches views or services while the activity
        // is stopped.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These two fields are cleared so the next lookup finds the views again; the other cached
        // views are kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reached when an existing instance receives a new intent. Replacing the stored intent makes
     * later getIntent calls in onStart see the new TRACK_INDEX extra.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            // The current playlist is replaced only when the manager has one, so a null result
            // keeps the playlist already shown.
            Playlist currentPlaylist = Podcast31108_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            // Without a TRACK_INDEX extra the episode shown now stays on screen.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * finish is called before the parent handler, so the activity closes even if the parent would
     * otherwise navigate elsewhere.
     */
    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    /**
     * trackIndex is written even when it is -1; onCreate reads it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save current track
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds one of two item sets. The first is for a track that is playable right away: no item,
     * a non-remote item, or a file already saved in the cache. The second is for a remote file
     * that has not been saved. Ids 11 to 19 are the ones onContextItemSelected handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the header title is set when the cache service or playlist is missing; no action
        // items are added then.
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
        {
            return;
        }

        // A null item passes the check below and takes the playable branch, where only the seek
        // bar and saved-file checks can add items.
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isRemote() || cacheService.isSaved(getCurrentFileUrl()))
        {
            // With no bound player only play can be offered; isCurrentTrackPlaying is false when
            // audioService is null, so the isPlaying call after the "or" is never reached in this
            // branch.
            if (audioService == null)
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    // play
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Play is offered unless this track is the one the service is playing right now,
                // so a paused current track also shows play.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    // play
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }

                // Pause appears only while this track is actively playing, and stop while it is
                // playing or paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    // pause
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // stop
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only once the seek bar is past position 0.
            if (seekBar != null)
            {
                int position = seekBar.getProgress();

                if (position > 0)
                {
                    // rewind
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered only when the cache reports the file as saved.
            if (cacheService.isSaved(getCurrentFileUrl()))
            {
                // delete
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
        else
        {
            // Both download actions require downloads to be enabled and the file to be outside the
            // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING statuses.
            if (Podcast31108_Episode.downloadsEnabled)
            {
                if (isDownloadable(getCurrentFileUrl()))
                {
                    // download and play
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);

                    // download
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
            }

            // Cancel covers a queued file as well as one that is downloading.
            if (isQueuedOrDownloading(getCurrentFileUrl()))
            {
                // cancel download
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            CacheStatus streamStatus = cacheService.getStatus(getCurrentFileUrl());
            if (streamStatus != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING
                    && streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING
                    && streamStatus != CacheStatus.PAUSED)
            {
                // stream
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }

            // Here too a null audioService makes isCurrentTrackPlaying false, so the isPlaying and
            // isPaused calls after it are skipped.
            if (isCurrentTrackPlaying() && audioService.isPlaying())
            {
                // pause
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                // stop
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }

            if (seekBar != null)
            {
                int position = seekBar.getProgress();

                if (position > 0)
                {
                    // rewind
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            if (cacheService.isSaved(getCurrentFileUrl()))
            {
                // delete
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only when none with that id is in the menu yet, so an id appears at most once
     * however many checks would add it.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Item ids match the numbers added in onCreateContextMenu; any other id goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent cacheIntent;

        switch (item.getItemId())
        {
            // play
            case 15:
                // Uses the preferred play mode, like the play button.
                playCurrentItem(playMode);
                getActivityTitleForAnalytics();
                return true;

            // download and play
            case 11:
                {
                    // Download-and-play needs the item for the title in the PendingIntent, so a
                    // missing playlist or item ends the action quietly.
                    if (playlist == null)
                    {
                        return true;
                    }

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null)
                    {
                        return true;
                    }

                    // create PendingIntent to start downloaded file for a specific track
                    int requestCode = RequestCodes.next();
                    // A fresh request code from RequestCodes.next() is passed, since
                    // PendingIntents that differ only in their extras are otherwise treated as the
                    // same intent.
                    PendingIntent pendingIntent = Podcast31108.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                    // A bound cache service is called directly; otherwise the same request is sent
                    // as a DOWNLOAD action with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
                    if (cacheService != null)
                    {
                        cacheService.downloadWithAutoplay(getCurrentFileUrl(), false, true, pendingIntent);
                    }
                    else
                    {
                        // start download service
                        cacheIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileUrl());
                        cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }

                    getActivityTitleForAnalytics();
                }
                return true;

            // download
            case 12:
                // The same download as download-and-play but with autoplay false and no
                // PendingIntent.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    // start download service directly as AudioCacheService
                    cacheIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }

                return true;

            // cancel download
            case 13:
                // Cancelling needs a bound cache service; without one nothing is sent.
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;

            // stream
            case 14:
                // Streams whatever the play-mode preference says, unless the file is already
                // saved, in which case playCurrentItem plays the cached copy.
                playCurrentItem(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                return true;

            // pause
            case 16:
                // pausePlayback checks the current track as well, so this check only skips the
                // call early.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }

                return true;

            // stop
            case 17:
                // The stop request is sent only when the service is playing this playlist, so it
                // never stops another podcast's playback.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;

            // rewind
            case 18:
                if (isPlaylistActive())
                {
                    // isPlaylistActive ensures audioService is non-null here.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null)
                    {
                        // The saved position of the playlist's current item is reset, which is the
                        // item the service plays because both refer to the same playlist.
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        // The seek bar shows the shown track, so it is reset only when that track
                        // is the one playing.
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }

                return true;

            // delete
            case 19:

                // Same split as the download actions: a direct call when bound, otherwise a DELETE
                // action with FROM_URI.
                if (cacheService != null)
                {
                    cacheService.deleteCache(getCurrentFileUrl());
                }
                else
                {
                    cacheIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }

                return true;

            // Every other item id belongs to the parent's menu handling.
            default:
                // not our context item, pass to parent
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inflated items are kept in fields so onPrepareOptionsMenu and updateMenuItems can
        // toggle them without searching the menu again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // make Share item always visible
        if (showShare)
        {
            // The share item is pinned to the toolbar with a share icon; when showShare is false
            // it is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The parent overload takes the inflater and a flag as well as the menu, and its result is
        // returned as the menu result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track appears only when the bound service plays this playlist and its
        // current index differs from the shown one. For example, showing index 2 while the
        // playlist is at 5 shows it; an index of -1 or 2 hides it.
        if (gotoCurrentItem != null)
        {
            // if there is a playlist
            if (playlist != null && audioService != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    int trackIndex = playlist.getCurrentIndex();
                    gotoCurrentItem.setVisible(trackIndex != -1 && trackIndex != this.trackIndex);
                }
                else
                {
                    gotoCurrentItem.setVisible(false);
                }
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Without downloads enabled, a cache service or a playlist, the download, cancel and
        // delete options are all hidden.
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            String file = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // The download options apply only to remote items not yet saved; with no item at
            // trackIndex this is false.
            boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isSaved(file));

            if (downloadItem != null)
            {
                // Download needs both this condition and isDownloadable, which also excludes
                // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
                downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }

            if (cancelDownloadItem != null)
            {
                // Here cancel also shows for QUEUED files; updateMenuItems shows it only for
                // DOWNLOADING ones.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(cacheService.isSaved(getCurrentFileUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only share and preferences fall through to the startActivity call at the end; every other
     * handled item returns from inside the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;

        switch (item.getItemId())
        {
            // The same stop and rewind rules as the context-menu items 17 and 18.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Loads the track the playlist marks as current. A missing playlist shows
            // error_no_playlist, and a current index of -1 shows no_current_track.
            case R.id.goto_current_track:
                {
                    int messageId = R.string.error_no_playlist;

                    if (playlist != null)
                    {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1)
                        {
                            loadTrack(trackIndex);
                            return true;
                        }

                        messageId = R.string.no_current_track;
                    }

                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                return true;

            // The share intent is built here and started after the switch.
            case R.id.share:
                {
                    // Share text is "title (artist, author, date) url", with missing parts left
                    // out. For example, only an author "Ann" gives "T (Ann) " followed by the url.
                    // Without a playlist the window title is used. The result is wrapped by the
                    // listening_to string.
                    String text = "";

                    // The window title is used only when there is no playlist; with a playlist it
                    // is replaced by the built text.
                    String title = getTitle().toString();

                    // append episode description if available
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            text = audioItem.title;

                            String artist = audioItem.artist;
                            String author = audioItem.author;
                            String dateString = audioItem.date;

                            // Each part counts only when non-null and non-empty, and the first
                            // present part comes without a leading comma.
                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAuthor = (author != null && author.length() > 0);
                            boolean hasDate = (dateString != null && dateString.length() > 0);

                            if (hasArtist || hasAuthor || hasDate)
                            {
                                text += " (";

                                if (hasArtist)
                                {
                                    text += artist;

                                    if (hasAuthor)
                                    {
                                        text += ", " + author;
                                    }

                                    if (hasDate)
                                    {
                                        // A date that DateParser cannot parse is left out instead
                                        // of being shown raw.
                                        Date date = DateParser.parse(dateString);

                                        if (date != null)
                                        {
                                            // Formats an abbreviated date with no time of day.
                                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasAuthor)
                                {
                                    text += author;

                                    if (hasDate)
                                    {
                                        Date date = DateParser.parse(dateString);
                                        if (date != null)
                                        {
                                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null)
                                    {
                                        text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                text += ")";
                            }

                            // The space separates the closing parenthesis, or the title when there
                            // is nothing in parentheses, from the episode uri.
                            text += " ";

                            // append the episode URL
                            text += audioItem.uri;
                        }

                        title = text;
                    }

                    // A plain-text ACTION_SEND intent, so any app that accepts shared text can
                    // receive it.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                }
                break;

            // The same download, cancel and delete handling as the context items 12, 13 and 19.
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    // start download service directly as AudioCacheService
                    Intent cacheIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteCache(getCurrentFileUrl());
                }
                else
                {
                    Intent deleteIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;

            // Opens the podcast preferences screen; a changed play mode is read again in onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // intent stays null in every case that returns early, so only share and preferences start
        // an activity.
        if (intent != null)
        {
            startActivity(intent);
        }

        return true;
    }

    /**
     * Shows the episode at the given index and refreshes everything that depends on it. An index
     * with no item leaves trackIndex and every view unchanged, so callers can pass -1 or an
     * out-of-range value safely.
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist == null)
        {
            return;
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
        {
            return;
        }

        // The field is set before the views are filled, because the helpers called below look up
        // the item again through trackIndex.
        this.trackIndex = trackIndex;

        // title
        String headerText = audioItem.title;

        // description
        String detailsText = audioItem.description;

        // date
        String dateText = "";
        // Parsed dates are shown relative to now, such as a few days ago in abbreviated form; a
        // date string DateParser cannot parse is shown exactly as stored.
        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            Date date = DateParser.parse(audioItem.date);
            Date now = new Date();

            if (date != null)
            {
                // MINUTE_IN_MILLIS is the smallest unit reported, so anything newer than a minute
                // is not shown in seconds.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                dateText = audioItem.date;
            }
        }

        // --- Title ---
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
        {
            titleText.setText(headerText);
        }

        // --- Track X of Y ---
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // trackIndex is never -1 here because the item lookup above succeeded.
        if (this.trackIndex != -1 && playlist != null)
        {
            // Positions are shown from 1: index 0 in a playlist of 12 items gives the arguments 1
            // and 12.
            String trackIndexText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackText != null)
            {
                trackText.setText(trackIndexText);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
            {
                trackText.setVisibility(View.GONE);
            }
        }

        // --- Date ---
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        // The date view is hidden when there is no date text, so the layout does not keep an empty
        // line.
        if (dateText != null && dateText.length() > 0)
        {
            if (dateTextView != null)
            {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateTextView != null)
            {
                dateTextView.setVisibility(View.GONE);
            }
        }

        // --- Description ---
        TextView detailsTextView = (TextView) findViewById(R.id.description_text);
        if (detailsTextView != null)
        {
            // A null description falls back to no_description; an empty one is shown as it is.
            detailsTextView.setText(detailsText == null ? getString(R.string.no_description) : detailsText);
        }

        // --- Artist (hidden) ---
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0)
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null)
            {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.GONE);
            }

            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.GONE);
            }

            if (artistTextView != null)
            {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // cache status
        updateCacheStatus(audioItem.uri);
        // The download bar stays visible only while this file is DOWNLOADING; downloader progress
        // broadcasts make it visible again.
        if (getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        // Despite its name, this puts the saved playback position for the file into the seek bar
        // and time text.
        restoreDownloadProgress(audioItem.uri);

        // Item durations are in seconds and the seek bar works in milliseconds: 1800 s gives a
        // maximum of 1,800,000.
        if (audioItem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Both helpers invalidate the options menu only when a visibility actually changes.
        updateGotoItem();
        updateMenuItems();
        // Shows the player's state for the new track; it does nothing until the audio service is
        // bound.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        String details = "Podcast (" + ActivityUtils.getTitleFor(this, themeId) + ")";
    }

    // shows the "go to current track" item when another track of this playlist is current
    private void updateGotoItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean currentVisible = gotoCurrentItem.isVisible();
            // Shown only while the service plays this playlist, a track is loaded, and the
            // playlist's current index differs from the shown index.
            boolean showItem = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            // The menu is invalidated only when the visibility actually changes.
            if (currentVisible != showItem)
            {
                gotoCurrentItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Starting the service before binding keeps playback running after onStop unbinds this
     * activity.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        // The connection callback will call updateSeekBar once it connects, so the call is made
        // directly only when already connected.
        if (!audioServiceConnected)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Starts the alternating show and hide of the current time that marks a paused track.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Visibility is restored to VISIBLE so stopping never leaves the time hidden on an off tick;
     * nothing happens until currentTimeText has been looked up.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeText != null)
        {
            timeBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These text setters share one pattern: look the view up on first use and skip the update if
     * the layout lacks it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Maps a cache status onto the status line; STOPPED and READY give an empty line.
     */
    private void showCacheStatus(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            switch (status)
            {
                case STOPPED:
                case READY:
                    // clear status text
                    statusText.setText("");
                    break;

                // Other statuses show the label the status resolves through this context.
                default:
                    // translate status using context
                    statusText.setText(status.getLabel(this));
                    break;
            }
        }
    }

    /**
     * Looked up lazily because the downloader receiver may show the bar before this is called.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Positions are milliseconds in the same units as the seek bar; 0 or less leaves the seek bar
     * as it is.
     */
    private void restoreDownloadProgress(String file)
    {
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Does nothing without a bound cache service, which is the case during the loadTrack call made
     * from onStart.
     */
    private void updateCacheStatus(String file)
    {
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(file);
            showCacheStatus(status);
        }
    }

    /**
     * Brings the download, cancel and delete options in line with the cache and invalidates the
     * menu only when one of them changes, unlike onPrepareOptionsMenu, which sets them every time
     * the menu is prepared.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;

        // Without a cache service or playlist, all three options are hidden.
        if (cacheService == null || playlist == null)
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate)
            {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String file = getCurrentFileUrl();
        AudioItem audioItem = playlist.getItem(trackIndex);
        // True only for a remote item that the cache has not saved; with no item at trackIndex it
        // is false.
        boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isSaved(file));

        if (downloadItem != null)
        {
            boolean wasVisible = downloadItem.isVisible();
            boolean isVisible = isDownloadable && isDownloadable(file);
            if (wasVisible != isVisible)
            {
                downloadItem.setVisible(isVisible);
                invalidate = true;
            }
        }

        if (cancelDownloadItem != null)
        {
            boolean wasVisible = cancelDownloadItem.isVisible();
            // Only a DOWNLOADING file shows cancel here; a QUEUED file does not, unlike in
            // onPrepareOptionsMenu.
            boolean isVisible = isDownloadable && isDownloading(file);
            if (wasVisible != isVisible)
            {
                cancelDownloadItem.setVisible(isVisible);
                invalidate = true;
            }
        }

        if (deleteItem != null)
        {
            boolean wasVisible = deleteItem.isVisible();
            // Delete depends on downloads being enabled and the file being saved; it does not
            // depend on isDownloadable.
            boolean isVisible = downloadsEnabled && cacheService.isSaved(getCurrentFileUrl());
            if (wasVisible != isVisible)
            {
                deleteItem.setVisible(isVisible);
                invalidate = true;
            }
        }

        // One invalidation covers any number of changed items.
        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Gives the uri of the shown item, or "" when there is no playlist or item; isCurrentFile and
     * the receivers reject empty names, so "" never matches a broadcast.
     */
    private String getCurrentFileUrl()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // An uri that is null on the item is returned as null.
            return (audioItem != null) ? audioItem.uri : "";
        }

        return "";
    }

    /**
     * Refreshes the seek bar, time texts, seek listener and play and pause buttons from the
     * player, or from the cache's saved position when the player is on another track.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call, so a view recreated after onStop is used.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Returning before the listener is set means the seek bar takes no user input until the
        // audio service is bound; the connection callback calls this again.
        if (seekBar == null || audioService == null)
        {
            return;
        }

        boolean isCurrentPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        boolean isCurrentTrack = (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex);

        // Live values come from the player only when it has prepared this very track.
        if (audioService.isPrepared() && isCurrentTrack)
        {
            // Service duration and position are in milliseconds, matching formatMillis and the
            // saved cache progress.
            int maxPosition = audioService.getDuration();
            seekBar.setMax(maxPosition);

            int position = audioService.getPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0)
            {
                setTotalTimeText(TimeFormatter.formatMillis(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            // Restarts the once-a-second progress updater while playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // For another track the seek bar shows the position saved in the cache, so a paused or
            // earlier listen resumes from there.
            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && audioItem != null)
            {
                int position = cacheService.getProgress(audioItem.uri);
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else
            {
                // Without a cache service or item the bar is reset, but the time text is left
                // unchanged.
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on every call; only moves made by the user are handled.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Dragging seeks the player only when it is on this track, but the position is
                // saved to the cache either way, so the next play starts from it through
                // getSeekPosition.
                if (fromUser && audioService != null)
                {
                    boolean isCurrentPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean isCurrentTrack = (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex);

                    if (isCurrentTrack)
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

                    if (cacheService != null)
                    {
                        cacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // show/hide play/pause buttons
        boolean isCurrentlyPlaying = isCurrentTrackPlaying();

        // Pause is shown only when the service is playing and it is playing this track.
        showPlayPauseButtons(audioService.isPlaying() && isCurrentlyPlaying);
    }

    /**
     * Clears the bar and time text but keeps the maximum, so the duration shown from loadTrack
     * stays.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Uses the same state-to-view mapping as the STATE_CHANGED broadcast, applied to the service's
     * current state after a track load.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }

        // The buttons follow the service's isPlaying without checking that it is playing this
        // track.
        showPlayPauseButtons(audioService.isPlaying());

        // The state is read from the service and not from its playlist, which the connection
        // callback checks instead.
        PlayerState state = audioService.getState();

        if (state == PlayerState.Playing)
        {
            updateSeekBar();
            stopTimeBlink();
            // While playing, a cache status such as DOWNLOADING or DOWNLOADED is shown in place of
            // PLAYING.
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
        }
        else if (state == PlayerState.Paused)
        {
            // Paused blinks the time and always shows PAUSED, whatever the cache status is.
            startTimeBlink();
            showCacheStatus(CacheStatus.PAUSED);
        }
        else if (state == PlayerState.Stopped)
        {
            // Stopped resets the position display but keeps any cache status other than NONE.
            resetSeekBar();
            stopTimeBlink();
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
        }
        else if (state == PlayerState.Preparing)
        {
            // Buffering is shown only for remote items that are not saved, because a saved copy is
            // read from local storage.
            stopTimeBlink();

            // show 'Buffering...' status for streaming items
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                boolean isStreamable = (audioItem != null && audioItem.isRemote());

                if (isStreamable && (cacheService == null || !cacheService.isSaved(audioItem.uri)))
                {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * A true argument means playback is running: it shows pause, hides play and makes a tap on the
     * buttons container pause. False does the opposite.
     */
    private void showPlayPauseButtons(boolean play)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // The listener on the container is switched as well, so a tap on the container always
            // matches the visible button.
            buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts playback of the shown track. Local and asset items play directly; remote non-live
     * items need a bound cache service and then play from the saved copy, stream in STREAM mode,
     * or start a download that plays when done. Each play intent starts at the seek bar's
     * position, which is also saved as the cache progress.
     */
    private void playCurrentItem(PlayMode playerType)
    {
        // An index the playlist does not accept ends the call before the service is touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // The service is given this playlist first, so the TRACK_INDEX extra of the PLAY intent
        // refers to this playlist's items.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        // The index was validated, but a null item still ends the call.
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
        {
            return;
        }

        // Local files and bundled assets need no cache and no network.
        if (audioItem.isLocal() || audioItem.isAsset())
        {
            // play local file
            Intent playIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // Player type 2 goes with the intent, as in the binding made in onStart.
            playIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

            // set seek position
            int seekto = getSeekPosition();
            // The position is the seek bar progress in milliseconds, for example 65000 to resume
            // at 1:05.
            playIntent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekto);

            // Saving the start position lets the saved-progress display match the point playback
            // resumes from.
            if (cacheService != null)
            {
                cacheService.setProgress(audioItem.uri, seekto);
            }

            // immediate feedback
            showCacheStatus(CacheStatus.PLAYING);

            // start audio service
            startAudioService(playIntent);
        }
        else if (!audioItem.isLive() && audioItem.isRemote())
        {
            // check if already cached
            if (cacheService != null)
            {
                // A saved copy is played from the cache whatever the play-mode preference says.
                if (cacheService.isSaved(audioItem.uri))
                {
                    Intent playIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

                    // set seek position
                    int seekto = getSeekPosition();
                    playIntent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekto);

                    cacheService.setProgress(audioItem.uri, seekto);

                    // immediate feedback
                    CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                    // STREAMING is shown only when the service is already streaming this same
                    // file; otherwise PLAYING.
                    showCacheStatus(status);

                    // start audio service
                    startAudioService(playIntent);

                    return;
                }
            }
            else
            {
                // Remote items are not played at all without a bound cache service, since the
                // saved-copy check needs it.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // In STREAM mode an unsaved file is streamed instead of downloaded.
            if (playerType == PlayMode.STREAM)
            {
                Intent playIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);

                // set seek position
                int seekto = getSeekPosition();
                playIntent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekto);

                // cacheService is non-null here because the branch above returned when it was
                // null.
                cacheService.setProgress(audioItem.uri, seekto);

                // immediate feedback
                CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                // PLAYING is shown when the service is already playing this file from the cache,
                // otherwise STREAMING.
                showCacheStatus(status);

                // start audio service
                startAudioService(playIntent);

                return;
            }

            // if not already cached, start background download
            if (isDownloadable(audioItem.uri))
            {
                // check for empty file for download action
                String src = audioItem.uri;
                // An empty or null uri cannot be downloaded, so the call ends quietly.
                if (src == null || src.length() == 0)
                {
                    return;
                }

                // check if external storage is available for download action
                if (!ConnectionPolicy.isAvailable())
                {
                    // Fails with a toast when ConnectionPolicy reports it is unavailable.
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                // The seek position is saved before the download starts, so autoplay can resume
                // from it.
                cacheService.setProgress(audioItem.uri, getSeekPosition());

                // A fresh request code is used for the autoplay intent, as in the
                // download-and-play item; a false result from the cache service shows
                // error_unable_to_start_download.
                if (!cacheService.downloadWithAutoplay(src, false, true, Podcast31108.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next())))
                {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Compares against the playlist's own current index and not the service's state, unlike
     * isCurrentTrackPlaying.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * False without a cache service; otherwise true for any status outside QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, including NONE, STREAMING and PAUSED.
     */
    private boolean isDownloadable(String file)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheStatus status = cacheService.getStatus(file);
        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }

    /**
     * Only the DOWNLOADING status counts; QUEUED does not.
     */
    private boolean isDownloading(String file)
    {
        if (cacheService == null)
        {
            return false;
        }

        return (cacheService.getStatus(file) == CacheStatus.DOWNLOADING);
    }

    /**
     * Used where a pending download should also count, such as the cancel items.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheStatus status = cacheService.getStatus(file);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    /**
     * True only when the bound service holds a playlist equal to this one by isSameAs and its
     * current index equals the shown trackIndex.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Like isCurrentTrackPlaying but without the index check, so any track of this playlist
     * counts.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * NONE is returned without a cache service, so loadTrack hides the download bar in that case.
     */
    private CacheStatus getCacheState(String file)
    {
        return (cacheService != null) ? cacheService.getStatus(file) : CacheStatus.NONE;
    }

    /**
     * Does nothing unless the service is on this exact track, so pausing never affects another
     * episode.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrack)
            {
                // mark paused in cache
                if (cacheService != null)
                {
                    // The cache is marked PAUSED before the PAUSE intent is sent, so the cache
                    // status already reads PAUSED when the player's broadcast arrives.
                    cacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
                }
                // The pause goes through startService with an action rather than a direct call,
                // the same way play and stop are sent.
                Intent pauseIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
                return;
            }
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Requires a non-empty name equal to the shown item's uri.
     */
    private boolean isCurrentFile(String file)
    {
        return (file != null && file.length() > 0 && file.equals(getCurrentFileUrl()));
    }

    /**
     * Holds the audio service for the bound period and reconciles playlists on connect: an empty
     * service playlist takes this one, an equal one replaces this activity's instance, and a
     * different one is replaced only when it is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; its reference can yield null, which
            // leaves the activity unconnected.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            // Set only after a usable service is in hand, so code that checks the flag can rely on
            // audioService being non-null.
            audioServiceConnected = true;

            // seekBar will be instantiated
            updateSeekBar();

            // With a playlist, the service's playlist is brought in line with this one.
            if (playlist != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service playlist is simply replaced, together with player type 2.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // if playlists are the same, use the service's playlist
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        // Adopting the service's own instance shares its current index and state
                        // with this activity.
                        playlist = audioServicePlaylist;
                    }
                    else
                    {
                        PlayerState state = audioServicePlaylist.state;
                        // A different playlist that is preparing, playing or paused is left alone,
                        // so opening this episode never interrupts another podcast.
                        if (state != PlayerState.Preparing && state != PlayerState.Playing && state != PlayerState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The go-to-current option depends on the playlist just reconciled.
                supportInvalidateOptionsMenu();

                // blink time if paused on this track
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused)
                {
                    // The time blinks only when the service is paused on the same item this
                    // activity shows.
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        startTimeBlink();
                    }
                }
            }
            else
            {
                // adopt the service's playlist if it belongs to this activity
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Without a playlist of its own, the activity can take over the service's playlist
                // when that playlist belongs to this activity.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0)
                {
                    // Only playlists played with player type 2 are considered.
                    if (audioService.getPlayerType() == 2)
                    {
                        String name = Podcast31108_Episode.this.getClass().getName();

                        // check that caller class name matches class name or contains package name
                        if (name.equals(audioServicePlaylist.activityClassName) || name.contains(audioServicePlaylist.activityName))
                        {
                            // Matches either the full class name stored in the playlist or a name
                            // contained in this class's name, then loads the playlist's current
                            // track.
                            playlist = audioServicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // audioBindRequested stays set, so onStart does not bind again and onStop still
            // unbinds this connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Holds the cache service, opens the cache files and refreshes the cache-dependent views once
     * connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            // Marked bound even when the reference is null, so onStop still unbinds.
            cacheServiceBound = true;

            if (cacheService != null)
            {
                // The same two-file order as in onStart: the shared cache is opened, then the
                // podcast cache is merged into it.
                cacheService.openCache("audio_cache.dat");
                cacheService.mergeCache("Podcast31108_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The status line is refreshed now that getStatus can answer.
                        updateCacheStatus(audioItem.uri);

                        // check if the player is on the current track
                        boolean isCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        // When the player is on this track, its live position governs the seek
                        // bar, so the saved one is not applied.
                        if (!isCurrentTrack)
                        {
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }

                    // Download and delete options can be decided only now that the cache is
                    // available.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles player broadcasts, applying each one only when it concerns this playlist and
         * track.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A state change is applied only for player type 2, a current item equal to the
            // playlist's current item, and a playlist current index equal to the shown track;
            // anything else resets the controls.
            if ("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name must be a PlayerState constant name, because Enum.valueOf below
                // throws for any other name and for null.
                String stateName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.CURRENT_ITEM");

                // only react to state changes of the current track
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The mapping below matches syncPlaybackState, including the PLAYING fallback
                    // and the buffering text.
                    AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(stateName);

                    // show or hide play/pause buttons
                    showPlayPauseButtons(audioState == PlayerState.Playing);

                    // update seek bar and cache status
                    if (audioState == PlayerState.Playing)
                    {
                        updateSeekBar();
                        stopTimeBlink();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
                    }
                    else if (audioState == PlayerState.Paused)
                    {
                        startTimeBlink();
                        showCacheStatus(CacheStatus.PAUSED);
                    }
                    else if (audioState == PlayerState.Stopped)
                    {
                        resetSeekBar();
                        stopTimeBlink();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
                    }
                    else if (audioState == PlayerState.Preparing)
                    {
                        stopTimeBlink();

                        // show 'Buffering...' status for streaming items
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            boolean isStreamable = (audioItem != null && audioItem.isRemote());

                            if (isStreamable && (cacheService == null || !cacheService.isSaved(audioItem.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // update the "go to current track" item when playing
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing)
                    {
                        // The go-to-current option is updated only when playing starts.
                        updateGotoItem();
                    }
                }
                else
                {
                    // reset seek bar and play/pause buttons for other tracks
                    resetSeekBar();
                    // Any state change for another track or playlist resets this screen to show
                    // play with position 0.
                    showPlayPauseButtons(false);

                    stopTimeBlink();
                }
            }
            else if ("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are matched by file uri rather than by index.
                String file = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");

                // The bar and the saved cache progress both follow the player here, so a later
                // resume starts where the player was.
                if (isCurrentFile(file))
                {
                    int currentPosition = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }

                    if (cacheService != null)
                    {
                        cacheService.setProgress(file, currentPosition);
                    }
                }
            }
            else if ("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action))
            {
                // Moves the screen along with the service to a new track of the same playlist.
                int newTrackIndex = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", -1);

                // Follows the service to a new track of this playlist; loadTrack ignores indexes
                // with no item.
                if (newTrackIndex != trackIndex && audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()))
                {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action))
            {
                // Player errors are shown only while the audio service is bound.
                if (audioService != null)
                {
                    // show cache status 'Error'
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache broadcasts; apart from LOADED, each is applied only when its uri equals
         * the shown file.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A reload of either cache file this activity opened can change saved-file answers, so
            // the menu is recomputed.
            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");

                // update menu for cache file loaded
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31108_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download starting for this file can change which download and cancel options
                // apply.
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                // check if the current file is downloading
                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and an already-cached file are handled the same way: the bar
                // is hidden, the options updated and DOWNLOADED shown.
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                // check if the current file is saved
                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();

                    // show cache status 'Downloaded'
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    if (cacheService != null && playlist != null)
                    {
                        // prefer player position over service saved position
                        int progress = -1;
                        // The player position is taken only when the bound service is on this
                        // track; otherwise progress stays -1.
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex)
                        {
                           progress = audioService.getPosition();
                        }

                        // -1 remains when no bound audio service is on this track. In that case
                        // only the status changes and the saved position stays.
                        if (progress != -1)
                        {
                            cacheService.setProgressWithStatus(src, progress, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setStatus(src, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action))
            {
                // Deletion shows status_deleted at once and the real status 4500 ms later through
                // the handler.
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                // check if the current file is deleted
                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    // show deleted status, then restore the current status later
                    setStatusText(context.getString(R.string.status_deleted));
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // get current cache state and update status
                            if (audioService != null)
                            {
                                // The delayed refresh prefers the player's state, PLAYING or
                                // PAUSED, over the cache status.
                                if (audioService.isPlaying())
                                {
                                    showCacheStatus(CacheStatus.PLAYING);
                                }
                                else if (audioService.isPaused())
                                {
                                    showCacheStatus(CacheStatus.PAUSED);
                                }
                                else if (cacheService != null)
                                {
                                    showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                }
                            }
                            else if (cacheService != null)
                            {
                                showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                            }

                            // Runs after the delay as well, so the delete option disappears once
                            // the file is gone.
                            updateMenuItems();
                        }
                    }, 4500);

                    // show deleted toast
                    Toast.makeText(Podcast31108_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // A cancelled cache download shows CANCELLED and recomputes the options.
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                // check if the current file's download is cancelled
                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    // show cache status 'Cancelled'
                    showCacheStatus(CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            }
            else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action))
            {
                // A non-empty error message is shown through error_message; otherwise the generic
                // ERROR label is shown.
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                // check if the current file's download stopped due to error
                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    // get the error message/status
                    String errorStatus = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");

                    if (errorStatus != null && errorStatus.length() > 0)
                    {
                        // show cache status Error
                        setStatusText(context.getString(R.string.error_message, errorStatus));
                    }
                    else
                    {
                        // show cache status Error
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes carry the uri in FILE rather than FROM_URI.
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");

                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    // get the new status
                    String status = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATUS");

                    if (status != null)
                    {
                        // The status string must be a CacheStatus constant name; Enum.valueOf
                        // throws for any other value.
                        CacheStatus cacheStatus = CacheStatus.valueOf(status);

                        // show cache status
                        showCacheStatus(cacheStatus);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader progress, cancellation and errors for the shown file, and drives the
     * download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Progress with a known total shows bytes of total and the bar; with no known total
            // only the byte count is shown.
            if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    // update status with downloaded and total size
                    long downloaded = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.PROGRESS_BYTES", 0);
                    // A missing or zero total counts as unknown.
                    long total = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.TOTAL_BYTES", 0);

                    if (total > 0)
                    {
                        // downloading_x_of_y_bytesize is the format filled with the two byte
                        // counts.
                        setStatusText(TimeFormatter.formatByteProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // show download progress
                        int progress = TimeFormatter.toProgressUnits(downloaded);
                        // Both counts go through the same conversion, so the bar's progress and
                        // maximum stay in the same units.
                        int max = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the maximum; downloaded
                            // equal to total gives equal units and hides it.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // update status with downloaded size only
                        setStatusText(TimeFormatter.formatByteCount(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // The options are recomputed on every progress broadcast, but updateMenuItems
                    // invalidates the menu only on a change.
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Cancellation and errors also hide the bar, which otherwise would keep showing
                // the last progress.
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    showCacheStatus(CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR".equals(action))
            {
                String src = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");

                // Same error text rule as the cache error broadcast.
                if (src != null && src.length() > 0 && src.equals(getCurrentFileUrl()))
                {
                    // get the error message/status
                    String errorStatus = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");

                    if (errorStatus != null && errorStatus.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorStatus));
                    }
                    else
                    {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    // The bar is hidden after the status text so the error stays visible on its
                    // own.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The parent calls this to set the episode layout, which every view lookup in this class
     * expects.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * False leaves the window color alone; onToolbarSwatchReady colors only the controls and
     * header.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A toolbar is needed for the title set in onCreate and for the pinned share item.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Marks this screen as a detail screen for the parent's navigation handling.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Called after play and download actions, and its returned title is not used by those callers.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31108_activity_title);
    }

    /**
     * Fixed label that the parent receives as the screen type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Holds the last vibrant color that was not -1; it stays 0 until a swatch provides one.
     */
    private int toolbarColor;

    /**
     * A vibrant color of -1 keeps the default backgrounds; the light color goes to
     * applyAccentColor, where -1 again selects the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightColor)
    {
        // Preserve default color if none found
        if (vibrantColor != -1)
        {
            this.toolbarColor = vibrantColor;

            // The controls and the episode header get the vibrant color as their background.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderView != null)
            {
                episodeHeaderView.setBackgroundColor(this.toolbarColor);
            }
        }

        // apply accent color for views
        applyAccentColor(lightColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the "material" name to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads ads into the same container that onCreate used, after the parent's delayed-load
        // handling.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
