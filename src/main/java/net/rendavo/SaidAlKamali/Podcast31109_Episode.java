/*
 * Shows one episode of a podcast playlist and controls its playback and its offline copy. onStart
 * binds to an audio service, which plays the playlist, and to a cache service, which tracks each
 * URI's download status and saved playback position. onStop unbinds both services and removes the
 * three local broadcast receivers. loadTrack fills the views for trackIndex and then syncs the
 * status text, seek bar, menu items and play/pause buttons. Service callbacks and broadcasts
 * re-run parts of that sync as state changes. Playback starts by sending PLAY intents that carry
 * the track index and a seek position. Most download and cache broadcasts are ignored unless they
 * concern the URI of the track on screen.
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

public class Podcast31109_Episode extends AndromoActivity {

	//#region Fields
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate. onStart and onStop register and unregister the receivers through it, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the service from the binder callback until onStop or a disconnect clears it. It stays
     * null between bindService and onServiceConnected, which is why each use is null-checked.
     */
    private AudioService audioService;
    /**
     * Connected becomes true only in onServiceConnected. Requested becomes true as soon as
     * bindService is issued. onStop unbinds when either flag is set, so a bind whose callback has
     * not yet arrived is also released.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceRequested = false;

    /**
     * Same pattern as the audio service. Bound is set in the connection callback, requested when
     * bindService is called, and onStop clears all three.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    private boolean cacheServiceRequested = false;

    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop. onStart
     * checks for null so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Comes from the playlist manager, or is replaced by the audio service's instance when
     * isSameAs matches. Sharing the instance keeps the service's current index visible here.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. loadTrack sets it only after the item lookup succeeds. It is
     * saved under the "Track" key across recreation.
     */
    private int trackIndex = -1;

    int themeIndex = -1;
    
    /**
     * Flipped by the blink runnable so it knows whether to show or hide the current-time label on
     * the next tick.
     */
    private boolean timeLabelHidden;
    
    private int toolbarColor;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareEnabled = true;
    
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until then, so visibility
     * updates skip them before the menu exists.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * The view fields below are looked up lazily on first use. onStop clears statusText and
     * seekBar so the next start looks them up again.
     */
    private ProgressBar downloadProgress;
    
    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private static boolean downloadFeatureEnabled = true;
	
    /**
     * Refreshed from the podcast preferences on every onStart. The play button and the
     * context-menu Play item both follow it.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Created while the activity is constructed, on the main thread. It posts the delayed status
	 * refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The default used until applyAccentColor resolves a color from the toolbar theme or receives
	 * one from the swatch callback.
	 */
	private int accentColor = 0xDFFFFFFF;
	//#endregion Fields
	
	//#region Private Methods
	private SeekBar getSeekBar() {
		// Returns null when the layout has no seek bar. Callers test getSeekBar() and then use the
		// field directly, relying on this assignment.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallback) {
    	// With no bound cache service this yields NONE, so the fallback wins. For example, a
    	// downloaded file still reads DOWNLOADED while playing, but an unknown URI falls back to
    	// PLAYING or STOPPED.
    	CacheItem.CacheStatus state = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
    	return (state != CacheStatus.NONE) ? state : fallback;	
    }

	private void applyAccentColor(int color) {
		// -1 asks for the color to be derived from the toolbar theme's primary text color. If the
		// theme attribute resolves to 0, the previous accentColor is kept unchanged.
		if (color == -1) {
			int accentResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (accentResId != 0) {
				Context dark = ThemeAttributes.createThemedContext(this, accentResId);
				color = ThemeAttributes.getPrimaryTextColor(dark);
				accentColor = color;
			}
		} else {
			accentColor = color;			
		}
		
        // These locals shadow the button fields of the same name. Each view is tinted or recolored
        // only if the current layout contains it.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
    		playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);    		
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
    		pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);    		
        }

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

    private void startAudioService(Intent intent) {
    	// The service is started as well as bound, so playback can outlive this activity's
    	// binding, which onStop releases.
    	startService(intent);
        // Binds only once. When the service is already connected, onServiceConnected will not fire
        // again, so the seek bar and buttons are refreshed here instead.
        if (!audioServiceConnected) {
            audioServiceRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	// update UI
        	updateSeekBarState();
        }
    }

	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
        // Skips an id that is already in the menu, so adding the same id more than once leaves a
        // single entry.
        if (menu.findItem(itemId) == null) {
        	menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
	}

	private void setCacheStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
    	if (statusText != null) {
            // STOPPED and READY clear the label. Every other status shows its own label text.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
            	statusText.setText("");
        	} else {
                statusText.setText(status.getLabel(this));
        	}
    	}
    }
    
    private void playCurrentTrack(PlayMode mode) {
    	// Nothing happens without a playlist or when trackIndex is out of range.
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
        		// Hands this playlist to the service before the PLAY intent, so the track index in
        		// the intent refers to the same list.
        		audioService.setPlaylist(playlist);
    			// Same playlist and player type as onServiceConnected sets, so both paths leave
    			// the service configured alike.
    			audioService.playerType = 2;
    			audioService.setAutoPlay(true);
    		}
    		
    		AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		// Files already on the device play at once. The seek bar position becomes SEEK_TO
        		// and is also stored as cache progress, so the next load restores it.
        		if (item.isLocal() || item.isAsset()) {
        			Intent intent =
						new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        			intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
        			intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
        			// The seek bar may hold a position restored from cache progress by loadTrack,
        			// so playback resumes where the listener left off.
        			int seekTo = getSeekProgress();
        			intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekTo);
        			if (cacheService != null) {
        				cacheService.setProgress(item.uri, seekTo);
        			}
        			setCacheStatusText(CacheStatus.PLAYING);
        			startAudioService(intent);
        			return;
        		} else if (!item.isLive() && item.isRemote()) {
        			if (cacheService != null) {
        				// A remote, non-live item that the cache already holds plays from the
        				// saved copy instead of being fetched again.
        				if (cacheService.isSaved(item.uri)) {
        					Intent intent =
								new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                			intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
                			intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
                			int seekTo = getSeekProgress();
                			intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekTo);
                			cacheService.setProgress(item.uri, seekTo);
                			// Reads STREAMING only when the service is already streaming this same
                			// file, and PLAYING otherwise.
                			setCacheStatusText(audioService != null && 
                					isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                					CacheStatus.STREAMING : CacheStatus.PLAYING);
                			startAudioService(intent);
                			return;
        				}
						// In stream mode an unsaved remote item plays directly from its URI.
						if (mode == PlayMode.STREAM) {
		        			Intent intent =
								new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                			intent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
                			intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
                			int seekTo = getSeekProgress();
                			intent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekTo);
                			cacheService.setProgress(item.uri, seekTo);
                			// Reads PLAYING when the service is already playing this file from the
                			// cache, and STREAMING otherwise.
                			setCacheStatusText(audioService != null && 
                					isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                					CacheStatus.PLAYING : CacheStatus.STREAMING);
                			startAudioService(intent);
                			return;
        				}
        				// Reached only in the remaining mode: download first, then play. A URI
        				// that is queued, downloading, downloaded or playing is left alone.
        				if (!canDownloadFile(item.uri)) {
        					return;
        				}
        				
        				String uri = item.uri;
        				if (uri == null || uri.length() <= 0) {
        					return;
        				}
        				
        				// When ConnectionPolicy reports it unavailable, the user sees the
        				// storage-unavailable message and no download starts.
        				if (!ConnectionPolicy.isAvailable()) {
        					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        					return;
        				}
        				
        				// start downloading
        				cacheService.setProgress(item.uri, getSeekProgress());
        				// The current position is stored first, so the play pending intent that
        				// fires after the download resumes there. A fresh request code from
        				// RequestCodes.next() keeps this PendingIntent distinct from earlier ones
        				// built from similar intents.
        				boolean result = cacheService.downloadWithAutoplay(uri, false, true, Podcast31109.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
        				if (!result) {
        					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
        				}
        				return;
        			}
        			// Reached for a remote, non-live item when the cache service is not bound.
        			// Live items and items that are neither local nor remote do nothing.
        			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        		}
        	}
    	}
    }

    /**
     * Shows exactly one of the play and pause buttons. The container's click listener is set to
     * the opposite action, so tapping it while playing pauses.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	if (this.playButton == null) {
	        this.playButton = findViewById(R.id.play);
    	}
        if (pauseButton == null) {
        	pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	View.OnClickListener listener = playing ? this.pauseClickListener : this.playClickListener;
            buttonsView.setOnClickListener(listener);        	
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when unbound. Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows
     * a download, NONE included.
     */
    private boolean canDownloadFile(String uri) {
   		if (cacheService == null)
   			return false;
   		
    	CacheStatus status = cacheService.getStatus(uri);
    	boolean canDownload = status != CacheStatus.QUEUED &&
    						  status != CacheStatus.DOWNLOADING &&
    						  status != CacheStatus.DOWNLOADED &&
    						  status != CacheStatus.PLAYING;
    	return canDownload;
    }
    
    @SuppressWarnings("ConstantConditions")
    private void loadTrack(int index) {
    	if (playlist == null) {
    		return;
    	}
    	
    	AudioItem item = playlist.getItem(index);
        if (item == null) {
        	return;
        }
        
        this.trackIndex = index;
        
    	String title = item.title;
    	String description = item.description;
    	
        String artist = "";
        String dateText = "";
		String trackLength = "0:00";
        String trackText = "";

        // A parsable date is shown relative to now at minute resolution with abbreviations. An
        // unparsable date is shown as its raw string.
        if (item.date != null && item.date.length() > 0) {
        	Date dt = DateParser.parse(item.date);
			if (dt != null) {
				Date now = new Date();
				dateText = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
                dateText = item.date;
			}
        }

    	if (description == null) {
    		description = getString(R.string.no_description);
		}

        if (trackIndex != -1 && playlist != null) {
            // Passes the 1-based position and the list size to the x_of_y string, so index 0 in a
            // 12-item list gives the arguments 1 and 12.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        }

        TextView nowPlayingView = findViewById(R.id.title_text);
        if (nowPlayingView != null) {
        	nowPlayingView.setText(title);
        }

        nowPlayingView = findViewById(R.id.track_text);
        if (nowPlayingView != null) {
            if (trackText != null && trackText.length() > 0) {
                nowPlayingView.setText(trackText);
                nowPlayingView.setVisibility(View.VISIBLE);
            } else {
                nowPlayingView.setVisibility(View.GONE);
            }
        }

        nowPlayingView = findViewById(R.id.date_text);
        if (nowPlayingView != null) {
            if (dateText != null && dateText.length() > 0) {
                nowPlayingView.setText(dateText);
                nowPlayingView.setVisibility(View.VISIBLE);
            } else {
                nowPlayingView.setVisibility(View.GONE);
            }
        }
        
        nowPlayingView = findViewById(R.id.description_text);
        if (nowPlayingView != null) {
        	nowPlayingView.setText(description);
        }
        
        nowPlayingView = findViewById(R.id.artist_heading);
        View separatorView = findViewById(R.id.artist_line);
        // artist stays empty within this method, so the artist heading, separator and text are
        // hidden.
        boolean show = artist != null && artist.length() > 0;

        TextView artistView = findViewById(R.id.artist_text);

        if (show) {
        	if (nowPlayingView != null) {
        		nowPlayingView.setVisibility(View.VISIBLE);
        	}
        	if (separatorView != null) {
        		separatorView.setVisibility(View.VISIBLE);
        	}
        	if (artistView != null) {
        		artistView.setText(artist);
            	artistView.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (nowPlayingView != null) {
        		nowPlayingView.setVisibility(View.GONE);
        	}
        	if (separatorView != null) {
        		separatorView.setVisibility(View.GONE);
        	}
        	if (artistView != null) {
        		artistView.setVisibility(View.GONE);
        	}
        }
        
        // update cache status
        updateCacheStatus(item.uri);
        // The status label is refreshed first. The download bar is then hidden unless this URI is
        // downloading, so a bar left over from another track does not stay on screen.
        if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
        	hideDownloadProgress();
        }
        // Restores this URI's saved position, if any, onto the seek bar.
        restoreCacheProgress(item.uri);
        
        // Item durations are in seconds, while the seek bar counts milliseconds like the service
        // positions. For example, 90 gives a max of 90000. A duration of 0 or less leaves the
        // previous total label and max untouched.
        if (item.duration > 0) {
        	trackLength = TimeFormatter.formatSeconds(item.duration);
            setTotalTimeText(trackLength);
            if (getSeekBar() != null) {
            	seekBar.setMax(item.duration * 1000);
            }
        }

        // After the fields change, the goto item, the download menu items and the play/pause state
        // are brought in line with the new track.
        updateGotoCurrentTrackItem();
        updateMenuItems();
        syncPlaybackState();
        
    	String activity = getActivityTitleForAnalytics();
		String activityType = "Podcast (" +
				ActivityUtils.getTitleFor(this, themeIndex) + ")";
    }
    
    private boolean isCurrentPlaylistPlaying() {
    	// True when the service holds the same playlist, whatever its player state.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    private boolean isDownloading(String uri) {
   		if (cacheService == null)
   			return false;
   		
    	CacheStatus status = cacheService.getStatus(uri);
    	boolean isDownloading = status == CacheStatus.DOWNLOADING;
    	return isDownloading;
    }
    
    private boolean isCurrentTrack() {
    	// Compares against the playlist's own current index, not the service's index.
    	return playlist != null && this.playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
   		if (cacheService == null)
   			return false;
   		
    	CacheStatus status = cacheService.getStatus(uri);
    	return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }
    
    private boolean isPlayingCurrentTrack() {
    	// Requires the same playlist and the service's track index equal to the shown one. The
    	// player state is not checked.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
    			audioService.currentTrackIndex == trackIndex; 
    }
    
    private boolean isCurrentFile(String fileName) {
    	// Null or empty names never match, so the empty URL returned without a track matches
    	// nothing.
    	return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()); 
    }
    
    private void pausePlayback() {
        // Acts only when the service is on this playlist and track. The cache status is set to
        // PAUSED before the PAUSE intent goes out.
        if (audioService != null && playlist != null) {
        	boolean playing = playlist.isSameAs(audioService.getPlaylist());
        	playing = playing && audioService.currentTrackIndex == trackIndex;
        	if (playing) {
        		if (cacheService != null) {
        			cacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
        		}
    			startService(new Intent("net.rendavo.SaidAlKamali.audio.action.PAUSE", null,
    					getApplicationContext(), AudioService.class));
        	}
        }
    }
    
    private CacheStatus getCacheState(String uri) {
    	return cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
    } 
    
    private int getSeekProgress() {
    	// Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
    	return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
    	if (statusText != null) {
        	statusText.setText(message);
    	}
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs while the service is playing or paused. Each run mirrors the service position
			// onto the seek bar, but only for the shown track.
			if (seekBar != null && audioService != null && 
				(audioService.isPlaying() || audioService.isPaused())) {
	        	boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
	        	playing = playing && audioService.currentTrackIndex == trackIndex;
	        	if (playing) {
        			int position = audioService.getPosition();
        			if (position > 0) {
	        			seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.formatMillis(position));
        			} else {
	        			seekBar.setProgress(0);
	        			setCurrentTimeText("0:00");
        			}
	        	}
	        	if (audioService.isPlaying()) {
					// Reschedules itself every second on the seek bar's UI thread only while
					// playing. Pausing, losing the seek bar or unbinding ends the loop.
					seekBar.postDelayed(progressUpdater, 1000);
	    		}
			}
		}
	};
	
	private String getCurrentFileUrl() {
        if (playlist != null) {
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		return item.uri;
        	}
        }
        // Returns an empty string when there is no playlist or no item at trackIndex. Broadcast
        // handlers reject empty URIs, so those never match it.
        return "";
	}
    
    private void updateCacheStatus(String uri) {
    	// Does nothing when the cache service is unbound, which leaves the previous label.
    	if (cacheService != null) {
        	CacheStatus status = cacheService.getStatus(uri);
        	setCacheStatusText(status);			
    	}
	}

	private void hideDownloadProgress() {
        if (downloadProgress == null) {
        	downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
	        downloadProgress.setVisibility(View.GONE);
        }
	}

	private void restoreCacheProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			// Only positive positions are applied. A stored 0 or no entry leaves the seek bar
			// where it is.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}

	private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
        	boolean condition = this.gotoCurrentTrackItem.isVisible();
    		// Visible when the service holds this playlist but the playlist's current index
    		// differs from the shown track, offering a jump back to it.
    		boolean value = audioService != null && trackIndex != -1 && 
    				isCurrentPlaylistPlaying() && !isCurrentTrack();
    		// Rebuilds the options menu only on a change, which avoids an invalidate on every
    		// call.
    		if (condition != value) {
    			this.gotoCurrentTrackItem.setVisible(value);
    			this.supportInvalidateOptionsMenu();
    		}
        }
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
    	if (totalTimeText != null) {
    		totalTimeText.setText(text);
    	}
	}
	
	private void updateMenuItems() {
		boolean notify;
        if (cacheService != null && playlist != null) {
        	boolean condition;
        	boolean value;
        	String currentFileUrl = getCurrentFileUrl();
        	AudioItem item = playlist.getItem(trackIndex);
        	// An item counts as downloadable when it is remote and not already saved. The download
        	// and cancel entries both depend on this.
        	boolean downloadable = item != null && item.isRemote() && !cacheService.isSaved(currentFileUrl);
        	notify = false;
            if (downloadItem != null) {
	        	condition = downloadItem.isVisible();
	        	value = downloadable && canDownloadFile(currentFileUrl);
	        	if (condition != value) {
	                downloadItem.setVisible(value);
	        		notify = true;
	        	}
            }
            if (cancelDownloadItem != null) {
	        	condition = cancelDownloadItem.isVisible();
	        	value = downloadable && isDownloading(currentFileUrl);
	        	if (condition != value) {
	                cancelDownloadItem.setVisible(value);
	        		notify = true;
	        	}
            }
            if (deleteItem != null) {
	        	condition = deleteItem.isVisible();
	        	// Delete depends only on the feature flag and a saved copy, so it is also offered
	        	// for a saved item that is not remote.
	        	value = downloadFeatureEnabled && cacheService.isSaved(getCurrentFileUrl());
	        	if (condition != value) {
	                deleteItem.setVisible(value);
	        		notify = true;
	        	}
            }
        } else {
    		// Without a cache service or playlist, all three items are hidden, and the menu is
    		// invalidated only if one of them was visible.
    		notify = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
        		notify = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
        		notify = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
        		notify = true;
            }
        }
        if (notify) {
        	this.supportInvalidateOptionsMenu();
        }
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
    	if (currentTimeText != null) {
    		currentTimeText.setText(text);
    	}
	}

	/**
	 * Maps the service state onto the buttons, blink and status text, in the same way the
	 * STATE_CHANGED handler does. Any other state leaves the status text as it is.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
    	boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
        PlayerState state = audioService.getState();
        CacheStatus cacheStatus;
        String currentFile;
    	if (state == PlayerState.Playing) {
            updateSeekBarState();
            stopBlink();
        	currentFile = getCurrentFileUrl();
            // While playing, a cache status such as DOWNLOADED takes precedence over the plain
            // PLAYING label.
            cacheStatus = resolveCacheState(currentFile, CacheStatus.PLAYING);
            setCacheStatusText(cacheStatus);
    	} else if (state == PlayerState.Paused) {
    		startBlink();
    		cacheStatus = CacheStatus.PAUSED;
            setCacheStatusText(cacheStatus);
    	} else if (state == PlayerState.Stopped) {
            resetSeekBar();
            stopBlink();
        	currentFile = getCurrentFileUrl();
            cacheStatus = resolveCacheState(currentFile, CacheStatus.STOPPED);
            setCacheStatusText(cacheStatus);
    	} else if (state == PlayerState.Preparing) {
            stopBlink();
            if (playlist != null) {
            	AudioItem item = playlist.getItem(trackIndex);
            	// Shows the buffering message only for a remote item without a saved copy, or when
            	// the cache cannot be asked.
            	if (item != null && item.isRemote()) {
            		if (cacheService == null || !cacheService.isSaved(item.uri)) {
            			setStatusMessage(this.getString(R.string.buffering));
            		}
            	}
            }
    	}
	}

    private void resetSeekBar() {
        // Unlike getSeekBar, this resets the time label even when no seek bar is found.
        if (seekBar == null) {
        	seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
    		seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
	@SuppressWarnings("ConstantConditions")
    private void updateSeekBarState() {
        // Looked up again on every call, replacing any field value. Returns before touching the
        // listener when the service is not bound yet.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null ) {
        	return;
        }

    	boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
    	playing = playing && audioService.currentTrackIndex == trackIndex;
    	
    	// When the service is prepared on this track, its duration and position are mirrored and
    	// the one-second progress loop starts if it is playing. Otherwise the seek bar shows the
    	// cached position for the item.
    	if (audioService.isPrepared() && playing) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
    			seekBar.setProgress(position);
            	setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
    			seekBar.setProgress(0);
            	setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
        	if (audioService.isPlaying()) {
        		seekBar.postDelayed(progressUpdater, 1000);
    		}
        } else {
        	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        	if (cacheService != null && item != null) {
            	int position = cacheService.getProgress(item.uri);
                if (position > 0) {
        			seekBar.setProgress(position);
                	setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
        			seekBar.setProgress(0);
                	setCurrentTimeText("0:00");
                }        		
        	} else {
    			seekBar.setProgress(0);
        	}
        }
        
        // Replaces any earlier listener on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            	// Ignores programmatic progress changes, such as those from the progress loop, so
            	// they never feed back into a seek.
            	if (!fromUser || audioService == null) {
            		return;
            	}
            	boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            	playing = playing && audioService.currentTrackIndex == trackIndex;
            	// Seeks the service only when it is on this track. The cache progress is stored
            	// either way, so a later play starts from the dragged position.
            	if (playing) {
                    audioService.seekTo(position);
	            }
	            setCurrentTimeText(TimeFormatter.formatMillis(position));
	            if (cacheService != null) {
	            	cacheService.setProgress(getCurrentFileUrl(), position);
	            }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // The pause button shows only when the service is playing this very track.
        playing = audioService.isPlaying() && playing;
        updatePlayPauseButtons(playing);
    }
	//#endregion Private Methods
    
    //#region Overridables
	@Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
    protected boolean isDetailActivity() {
		return true;
	}

	@Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	@Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31109_activity_title);
	}

	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
    	// An opaque white swatch leaves the control and header backgrounds as the layout set them.
    	// The accent color is still applied below.
    	if (color != 0xFFFFFFFF) {
	        this.toolbarColor = color;
	        LinearLayout layout = findViewById(R.id.music_controls);
	        if (layout != null) {
	            layout.setBackgroundColor(toolbarColor);
	        }
	        layout = findViewById(R.id.episode_header);
	        if (layout != null) {
	            layout.setBackgroundColor(toolbarColor);
	        }
	    }
        applyAccentColor(accentColor);
    }

	@Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	// Only the header title is set unless both the cache service and a playlist are present.
    	if (menu == null) {
    		return;
    	}
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
   	    if (this.cacheService != null && playlist != null) {
   		AudioItem item = playlist.getItem(trackIndex);
   		// An item with no remote source, or one already saved, gets the playback entries. An
   		// unsaved remote item gets the download and stream entries.
   		if (item == null || !item.isRemote() || cacheService.isSaved(getCurrentFileUrl())) {
            if (this.audioService == null) {
    	    	// With no audio service, isPlayingCurrentTrack is false, so this condition stops
    	    	// before audioService is touched and Play is offered.
    	    	if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
            		addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
    	    	}
            } else {
	    	    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
            		addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
	    	    }
	    	    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
	        		addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);
	    	    }
	    	    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	        		addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
	    	    }
            }
   		} else {
   			// Download entries appear only while the feature flag is on and the status still
   			// allows a download.
   			if (downloadFeatureEnabled) {
	   			if(canDownloadFile(getCurrentFileUrl())) {
	        		addMenuItemIfAbsent(menu, CM_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
	        		addMenuItemIfAbsent(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
	   			}
	   		}
   		
   			if (isQueuedOrDownloading(getCurrentFileUrl())) {
        		addMenuItemIfAbsent(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
   			}
   	   	
   			String uri = getCurrentFileUrl();
   			CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
   			// Stream is hidden while audio for this URI is already streaming, downloading, saved,
   			// playing or paused.
   			boolean showStream = cacheService != null &&
   								 !(status == CacheStatus.STREAMING ||
   								   status == CacheStatus.DOWNLOADING ||
   								   status == CacheStatus.DOWNLOADED ||
   								   status == CacheStatus.PLAYING ||
   								   status == CacheStatus.PAUSED);

   			if (showStream) {
        		addMenuItemIfAbsent(menu, CM_STREAM, R.string.audio_context_menu_stream);
   			}
   			
   			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
        		addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);
   			}
   			
   			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
        		addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
   	    	}
   		}
   		
		// Rewind is offered once the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
          	addMenuItemIfAbsent(menu, CM_REWIND, R.string.audio_context_menu_rewind);
   		}

   		// Delete is offered whenever a saved copy exists, in either branch.
   		if (cacheService.isSaved(getCurrentFileUrl())) {
        	addMenuItemIfAbsent(menu, CM_DELETE, R.string.audio_context_menu_delete);
   		}
   	}
    }

 	@Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Stream, Play and download-and-play break out of the switch to the trailing call below.
        // The other cases return directly.
        switch (itemId) {
            case CM_STREAM:
                // Forces streaming even when the preferred mode is download-first. Play follows
                // the preference.
                playCurrentTrack(PlayMode.STREAM);
            	break;

            case CM_PLAY:
                playCurrentTrack(this.playbackMode);
            	break;

            case CM_PAUSE:
    			if (isPlayingCurrentTrack()) {
    				pausePlayback();
    			}
    			return true;
    			
        	case CM_STOP:
        		// The STOP intent is sent only when the service holds this playlist.
        		if (isCurrentPlaylistPlaying()) {
        			startService(new Intent("net.rendavo.SaidAlKamali.audio.action.STOP", null,
        					getApplicationContext(), AudioService.class));
        		}
            	return true;

        	case CM_REWIND:
        		// Seeks the service to 0 and clears the cached progress of the playlist's current
        		// item, which may differ from the shown track. The seek bar is reset only when the
        		// service is on the shown track.
        		if (isCurrentPlaylistPlaying()) {
        			audioService.seekTo(0);
        			if (cacheService != null && playlist != null) {
        				AudioItem currentItem = playlist.getCurrentItem();
        				if (currentItem != null) {
        					cacheService.setProgress(currentItem.uri, 0);
        				}
        			}
        			if (getSeekBar() != null && isPlayingCurrentTrack()) {
        				seekBar.setProgress(0);
                		setCurrentTimeText("0:00");
        			}
        		}
        		return true;

        	case CM_DELETE:
        		// Goes through the bound service, or a DELETE intent to the cache service when it
        		// is unbound. Either way the result arrives as a DELETED broadcast.
        		if (cacheService != null) {
        			cacheService.deleteCache(this.getCurrentFileUrl());
        		} else {
        	        Intent intent =
        	        		new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null,
        	        				getApplicationContext(), AudioCacheService.class);
        	        intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", this.getCurrentFileUrl());
        			startService(intent);
        		}
        		return true;
        		
        	case CM_PLAY_AND_DOWNLOAD:
        		if (playlist != null) {
        			AudioItem currentItem = playlist.getItem(trackIndex);
        			if (currentItem != null) {
        				// A new request code per request keeps each autoplay PendingIntent
        				// separate. When the service is unbound, the same request travels as a
        				// DOWNLOAD intent with the AUTOPLAY extras.
        				int requestCode = RequestCodes.next();

            	        PendingIntent autoplayIntent = Podcast31109.createPlayPendingIntent(this, playlist,
                            trackIndex, currentItem.title, requestCode);
            	        
            	        if (cacheService != null) {
        	        		cacheService.downloadWithAutoplay(this.getCurrentFileUrl(), false, true, autoplayIntent);
            	        } else {
	                		Intent intent =
	                			new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null,
	                					getApplicationContext(), AudioCacheService.class);
	                		intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", this.getCurrentFileUrl());
	                		intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
	                		intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
            	        }
            	        break;
        			}
    			}
	        	return true;
	        	
        	case CM_DOWNLOAD:
        		// A plain download without autoplay, through the bound service or a DOWNLOAD
        		// intent.
        		if (cacheService != null) {
        			cacheService.download(this.getCurrentFileUrl(), false);
        		} else {
	                Intent intent =
	                	new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null,
	                			getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", this.getCurrentFileUrl());
	                intent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
					startService(intent);
        		}
            	return true;

            case CM_CANCEL_DOWNLOAD:
        		// Cancelling works only through a bound cache service. Otherwise the choice is
        		// consumed without effect.
        		if (cacheService != null) {
        			cacheService.cancelDownload(this.getCurrentFileUrl());
        		}
                return true;

            default:
                return super.onContextItemSelected(item);
        }

    	getActivityTitleForAnalytics();
        return true;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Keeps references to the goto, download, cancel and delete items so later state changes
    	// can toggle them without searching the menu again.
    	MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item stays on the toolbar and uses the share icon.
        // Otherwise it is removed from the menu.
        if (shareEnabled) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
        // Share and preferences break out of the switch to startActivity below. Every other
        // handled item returns directly.
        switch (item.getItemId()) {
            case R.id.share: {
            	String link = "";
            	String text = this.getTitle().toString();
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
            			String title = audioItem.title;
            			String artist = audioItem.artist;
            			String album = audioItem.album;
            			String date = audioItem.date;
            			boolean succeeded;
            			// Each optional field counts only when it is non-null and non-empty.
            			succeeded = artist != null && artist.length() > 0;
            			boolean show = succeeded;
            			succeeded = album != null && album.length() > 0;
            			boolean showAlbum = succeeded;
            			succeeded = date != null && date .length() > 0;
            			boolean showDate = succeeded;
            			// Builds "title (fields)" from whichever of artist, album and date are
            			// present. For example, title "Ep 5", artist "A" and album "B" give "Ep 5
            			// (A, B", then ", " plus the formatted date when it parses, then ")". An
            			// unparsable date is simply left out.
            			if (show || showAlbum || showDate) { 
            				text = title + " (";
            				if (show) {
            					text += artist;
            					if (showAlbum) {
                					text += ", " + album;
            					}
            					if (showDate) {
            						Date dt = DateParser.parse(date);
            						if (dt != null) {
                						text += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            						}
            					}
            				} else if (showAlbum) {
            					text += album;
            					if (showDate) {
            						Date dt = DateParser.parse(date);
            						if (dt != null) {
                						text += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            						}
            					}
            				} else if (showDate) {
        						Date dt = DateParser.parse(date);
        						if (dt != null) {
            						text += DateUtils.formatDateTime(this, dt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        						}
            				}
            				title = text + ")";
            			}
            			// The share text becomes the built title, a space and the item's URI.
            			link = title + " " + audioItem.uri;
            		}
            		// With a playlist but no item, link is still empty, so an empty string is
            		// shared. Without a playlist, the activity title is used.
            		text = link;
            	}
            	intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                break;
            }
            case R.id.preferences:
            	intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
            	if (playlist != null) {
            		int index = playlist.getCurrentIndex();
            		// Jumps to the playlist's current index, if it has one. Otherwise a toast
            		// reports that there is no current track.
            		if (index != -1) {
                        loadTrack(index);   	
                        return true;
            		}
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
                return true;
            case R.id.download:
        		if (cacheService != null) {
        			cacheService.download(this.getCurrentFileUrl(), false);
        		} else {
	                Intent downloadIntent = new Intent(
					"net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
					AudioCacheService.class);
	                downloadIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", this.getCurrentFileUrl());
	                downloadIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
					startService(downloadIntent);
        		}
                return true;
            case R.id.cancel_download:
        		if (cacheService != null) {
        			cacheService.cancelDownload(this.getCurrentFileUrl());
        		}
                return true;
            case R.id.delete:
	    		if (cacheService != null) {
	    			cacheService.deleteCache(this.getCurrentFileUrl());
	    		} else {
		        	Intent intent1 =
					new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
	                intent1.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", this.getCurrentFileUrl());
					startService(intent1);
	    		}
                return true;
            case R.id.stop:
        		if (isCurrentPlaylistPlaying()) {
                    startService(new Intent("net.rendavo.SaidAlKamali.audio.action.STOP", null,
                    		getApplicationContext(), AudioService.class));
        		}
                return true;
            case R.id.rewind:
    			// Same as the context-menu rewind: the service and the playlist's current item are
    			// reset, and the seek bar only when it is on the shown track.
    			if (isCurrentPlaylistPlaying()) {
	        		audioService.seekTo(0);
	    			if (cacheService != null && playlist != null) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				if (currentItem != null) {
	    					cacheService.setProgress(currentItem.uri, 0);
	    				}
	    			}
	    			if (getSeekBar() != null && isPlayingCurrentTrack()) {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
	    			}
	    	    }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed on every prepare. The item shows when the service holds this playlist and the
        // playlist's current index is set and differs from the shown one.
        if (this.gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
            	boolean value = playlist.isSameAs(audioService.getPlaylist());
            	int index = playlist.getCurrentIndex(); 
            	value = value && index != -1 && index != trackIndex;
                this.gotoCurrentTrackItem.setVisible(value);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Here the download item also depends on the feature flag, and cancel is offered for
        // queued as well as downloading files.
        if (downloadFeatureEnabled && cacheService != null && playlist != null) {
        	String currentFileUrl = getCurrentFileUrl();
    		AudioItem item = playlist.getItem(trackIndex);
        	boolean notify = item != null && item.isRemote() && !cacheService.isSaved(currentFileUrl);
    		if (downloadItem != null) {
	        	downloadItem.setVisible(notify && canDownloadFile(currentFileUrl));
    		}
            if (cancelDownloadItem != null) {
	        	cancelDownloadItem.setVisible(notify && isQueuedOrDownloading(currentFileUrl));
            }
            if (deleteItem != null) {
	        	deleteItem.setVisible(downloadFeatureEnabled && cacheService.isSaved(getCurrentFileUrl()));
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
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		// Makes the new intent the one getIntent returns. The playlist is refreshed from the
    		// manager, and a track is loaded only when TRACK_INDEX is present.
    		setIntent(intent);
    		Playlist currentPlaylist = Podcast31109_PlaylistManager.getCurrentPlaylist();
    		if (currentPlaylist != null) {
				playlist = currentPlaylist;
        	}
    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		if (trackIndex != -1) {
            	loadTrack(trackIndex);
    		}
    	}
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
	    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
    public void onStart() {
        super.onStart();

        // Keeps an existing playlist. A null one is taken from the playlist manager.
        if (playlist == null) {
        	Playlist currentPlaylist = Podcast31109_PlaylistManager.getCurrentPlaylist();
        	if (currentPlaylist != null) {
        		playlist = currentPlaylist;
        	}
        }
        
        if (playlist != null) {
        	// A track index kept from before, or restored from saved state, wins over the intent's
        	// TRACK_INDEX extra.
        	if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
             } else {
            	Intent intent = this.getIntent();
            	if (intent != null) {
            		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            		if (trackIndex != -1) {
                        loadTrack(trackIndex);
           		}
            	}
            }
        }
        
        PlayMode mode = PodcastPreferences.getPlayMode(this);
        this.playbackMode = mode;

        // Only binds here. startService is issued later by startAudioService, when playback is
        // requested.
        if (!audioServiceConnected && !audioServiceRequested) {
            audioServiceRequested = true;
	        Intent intent =
            	new Intent("net.rendavo.SaidAlKamali.audio.action.START", null,
            			getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. When the binding is still held, the cache
        // files are reopened and merged just as onServiceConnected does.
        if (!cacheServiceBound && !cacheServiceRequested) {
    		cacheServiceRequested = true;
            Intent intent =
            	new Intent("net.rendavo.SaidAlKamali.AudioCache.action.START", null,
            			getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
            		Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
        	cacheService.openCache("audio_cache.dat");
        	cacheService.mergeCache("Podcast31109_cache.dat");
        }
        
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app's process
        // reach these receivers.
        if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.SaidAlKamali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(); 
            if (audioReceiver != null) {
            	broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("net.rendavo.SaidAlKamali.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(); 
            if (downloaderReceiver != null) {
            	broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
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
            if (cacheReceiver != null) {
            	broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        // Shows cached or live progress right away, though the audio service is usually still
        // unbound at this point.
        updateSeekBarState();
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
        super.onStop();
        
        // Runs before the unbind below, while cacheService still refers to the bound service.
        AudioCacheService.requestSave(this, cacheService);
        
        // unbindService throws IllegalArgumentException for a connection that is not bound. The
        // flags ensure unbinding happens only after a bindService call, and clearing them lets the
        // next onStart bind again.
        if (audioServiceConnected || audioServiceRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Dropping these views makes the next start look them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

 	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31109_activity_title);

        // The episode controls are inflated into the stub before the play and pause buttons are
        // looked up, because those buttons are found only after inflation. With NO_ID the inflated
        // root keeps its own id.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.episode_controls);
        	viewStub.setInflatedId(View.NO_ID);
        	
        	View inflated = viewStub.inflate();
        	if (inflated == null) {
        		viewStub.setVisibility(View.GONE);
        	}
        }

        if (playButton == null) {
	        playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this.playClickListener);
            // The play button, pause button and their container all open the same context menu on
            // long press.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
        	pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(pauseButton);
        }


        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeIndex == -1) {
            themeIndex = ActivityUtils.getActivityIndex(this, Podcast31109.class.getName());
        }

        // Bundle.getInt returns 0 when the key is absent. loadTrack runs here only if a playlist
        // already exists; otherwise onStart loads the kept index.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(this.trackIndex);              	
            }
        }
        
        if (playlist != null && trackIndex == -1) {
        	Intent intent = this.getIntent();
        	if (intent != null) {
        		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast31109_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        
	    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 derives the accent color from the toolbar theme. onToolbarSwatchReady may override it
		// later.
		applyAccentColor(-1);
    }
    //#endregion Overridables
    
	//#region Event Handlers
	final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// Plays in the preferred mode, the same way the context-menu Play item does.
        	playCurrentTrack(playbackMode);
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
	 * Field initializers run at construction, before onCreate, so these listeners exist when
	 * onCreate attaches them.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();

    /**
     * Context-menu item ids, matched in onContextItemSelected. Each value is distinct.
     */
    private static final int CM_PLAY_AND_DOWNLOAD = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_STREAM = 14;
    private static final int CM_PLAY = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_DELETE = 19;
    //#endregion Event Handlers

    //#region Blink Helper
	// toggles the visibility of the current time label
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
    	public void run() {
    		// INVISIBLE keeps the label's layout space, so the surrounding controls do not shift
    		// while it blinks.
    		if (currentTimeText !=  null) {
	    		if (timeLabelHidden) {
	    			currentTimeText.setVisibility(View.VISIBLE);
	    			timeLabelHidden = false;
	    		} else {
	    			currentTimeText.setVisibility(View.INVISIBLE);
	    			timeLabelHidden = true;
	    		}
    		}
	    }
	});

    private void startBlink() {
    	if (blinkHelper != null) {
    		blinkHelper.start();
    	}
    }

    private void stopBlink() {
    	// Acts only once the label has been looked up. It stops the timer and forces the label
    	// visible, so it is never left hidden mid-blink.
    	if (blinkHelper != null && currentTimeText != null) {
    		blinkHelper.stop();
    	    currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    //#endregion Blink Helper
    
    //#region Service Connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The binder carries a reference to the service. If that reference is empty, the
        	// method returns and the connected flag stays false.
        	ServiceBinder temp = (ServiceBinder) binder;
            audioService = (AudioService) temp.serviceReference.get();
            if (audioService == null) {
            	return;
            }
            audioServiceConnected = true;
        	// The seek bar is synced before the playlists are reconciled below.
        	updateSeekBarState();
        	
        	if (playlist != null) {
        		boolean setNew = true;
        		Playlist currentPlaylist = audioService.getPlaylist();
        		if (currentPlaylist != null) {
        			// A non-empty service playlist that isSameAs this one is adopted, so both
        			// share the service's instance. A different playlist that is preparing,
        			// playing or paused is left running. Only in the remaining cases is this
        			// playlist installed.
        			if (currentPlaylist.size() != 0) {
        				if (playlist.isSameAs(currentPlaylist)) {
        					setNew = false;
            				playlist = currentPlaylist;
        				} else if ((currentPlaylist.state == PlayerState.Preparing) ||
        						   (currentPlaylist.state == PlayerState.Playing) ||
        						   (currentPlaylist.state == PlayerState.Paused)) {
            				setNew = false;
        				}
        			}
        		}
        		if (setNew) {
                	audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
        		}

        		supportInvalidateOptionsMenu();

        		// Starts the blink when the service is paused on the shown track and the
        		// playlist's current item matches the service's current item.
        		boolean shouldStartBlink =
             	(audioService != null &&
                 playlist.getCurrentIndex() == trackIndex &&
                 audioService.state == PlayerState.Paused);
        		if (shouldStartBlink) {
        			AudioItem currentItem = playlist.getCurrentItem();
        			if (currentItem != null) {
	             	   if (currentItem.isSameAs(audioService.getCurrentItem())) {
	             		   startBlink();
	             	   }
        			}
        		}
        	} else {
        		// adopt the service's playlist when it belongs to this activity
        		Playlist currentPlaylist = audioService.getPlaylist();
        		if (currentPlaylist != null && currentPlaylist.size() > 0) {
            		// Adopts the service's playlist only when the player type matches and the
            		// playlist's class name equals, or contains, the one recorded on the playlist.
            		// The current track is then loaded.
            		if (audioService.getPlayerType() == 2) {
            			String activityClass = Podcast31109_Episode.this.getClass().getName();
            			if (activityClass.equals(currentPlaylist.activityClassName) ||
            				activityClass.contains(currentPlaylist.activityName)) {
	            			playlist = currentPlaylist;
	                    	loadTrack(playlist.getCurrentIndex());
	            		}
            		}
        		}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Fires when the service process dies. onStop does the full cleanup of the flags.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
            	// The shared cache is opened and this podcast's cache is merged into it, both
            	// before any status is read.
            	cacheService.openCache("audio_cache.dat");
            	cacheService.mergeCache("Podcast31109_cache.dat");
            	if (playlist != null) {
	            	AudioItem currentItem = playlist.getItem(trackIndex);
	            	if (currentItem != null) {
		            	updateCacheStatus(currentItem.uri);
		            	boolean success = audioService != null &&
		            			(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
		            	// The saved position is restored only when the service is not playing this
		            	// track, because its live position is more current.
		            	if (!success) {
		            		restoreCacheProgress(currentItem.uri);
		            	}
	            	}
            		updateMenuItems();
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	cacheService = null;
        }
    };
	//#endregion Service Connections

	//#region Receiver Classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The state is applied only when the player type matches, the shown index is the
            // playlist's current one and the broadcast item equals that current item. Otherwise
            // the controls reset to not playing.
            if ("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
        		int playerType = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 0);
        		AudioItem currItem = (AudioItem)intent.getParcelableExtra("net.rendavo.SaidAlKamali.extra.CURRENT_ITEM");
        		CacheStatus cacheStatus;
        		String currentFile;
            	if (playerType == 2 &&
	        			playlist != null && currItem != null &&
	        			playlist.getCurrentIndex() == trackIndex && currItem.isSameAs(playlist.getCurrentItem())) {
                	
                    // The STATE extra must be an exact PlayerState name. valueOf throws for null
                    // or unknown strings.
                    PlayerState newState = PlayerState.valueOf(state);
                	updatePlayPauseButtons(newState == PlayerState.Playing);
            		
                	if (newState == PlayerState.Playing) {
                        updateSeekBarState();
                        stopBlink();
	               		currentFile = getCurrentFileUrl();
	                    cacheStatus = resolveCacheState(currentFile, CacheStatus.PLAYING);
                        setCacheStatusText(cacheStatus);
                	} else if (newState == PlayerState.Paused) {
                		startBlink();
	               		cacheStatus = CacheStatus.PAUSED;
                        setCacheStatusText(cacheStatus);
                	} else if (newState == PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlink();
	               		currentFile = getCurrentFileUrl();
	                    cacheStatus = resolveCacheState(currentFile, CacheStatus.STOPPED);
                        setCacheStatusText(cacheStatus);
                	} else if (newState == PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                        	AudioItem item = playlist.getItem(trackIndex);
                        	if (item != null && item.isRemote()) {
                        		if (cacheService == null || !cacheService.isSaved(item.uri)) {
                        			setStatusMessage(getString(R.string.buffering));
                        		}
                        	}
                        }
                	}

                    newState = PlayerState.valueOf(state);
                    // Refreshes the goto item once playback starts, since the playlist's current
                    // index may now differ from the shown one.
                    if (newState == PlayerState.Playing) {
                    	updateGotoCurrentTrackItem();
                    }

                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action)) {
            	String fileName = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
            	// Applied only when the position belongs to the shown file. It moves the seek bar
            	// and is also stored as cache progress.
            	if (isCurrentFile(fileName)) {
	            	int position = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);
	            	if (getSeekBar() != null) {
	            		seekBar.setProgress(position);
	            		setCurrentTimeText(TimeFormatter.formatMillis(position));
	            	}
	            	if (cacheService != null) {
	            		cacheService.setProgress(fileName, position);
	            	}
            	}
            } else if ("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// do nothing
            } else if ("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action)) {
            	int index = intent.getIntExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", -1);
            	// Reloads only when the service moved to a different index of this playlist than the
            	// one shown.
            	if (index != Podcast31109_Episode.this.trackIndex && audioService != null && playlist != null
            			&& playlist.isSameAs(audioService.getPlaylist())) {
            		Podcast31109_Episode.this.loadTrack(index);
            	}
            } else if ("net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action)) {
            	// Ignored when the audio service is not bound. Otherwise the generic ERROR label
            	// replaces the status text.
            	if (audioService == null) {
            		return;
            	}
            	CacheStatus cacheStatus = CacheStatus.ERROR;
            	setCacheStatusText(cacheStatus);
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}
            	
            	long progress = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.PROGRESS_BYTES", 0);
            	long total = intent.getLongExtra("net.rendavo.SaidAlKamali.extra.TOTAL_BYTES", 0);
            	// With a known total, the label shows "x of y" and the bar advances. Otherwise
            	// only the downloaded byte count is shown.
            	if (total > 0) {
            		setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total,
							context.getString(R.string.downloading_x_of_y_bytesize)));
            		// ProgressBar takes int values, so the long byte counts go through
            		// toProgressUnits before use.
            		int prgrs = TimeFormatter.toProgressUnits(progress);
            		int tot = TimeFormatter.toProgressUnits(total);
            		if (downloadProgress == null) {
            			downloadProgress = findViewById(R.id.download_progress);
            		}
            		if (downloadProgress != null) {
            			downloadProgress.setMax(tot);
            			downloadProgress.setProgress(prgrs);
                        // The bar hides once progress reaches the total.
                        downloadProgress.setVisibility(prgrs < tot ? View.VISIBLE : View.GONE);
            		}
            	} else {
            		setStatusMessage(TimeFormatter.formatByteCount(context, progress,
							context.getString(R.string.downloading_x_bytesize)));
            	}
            	updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}

            	setCacheStatusText(CacheStatus.CANCELLED);
            	hideDownloadProgress();
        		updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}

            	String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
            	// A supplied error message is shown inside the error_message string. Without one,
            	// the generic ERROR label is used.
            	if (errorMessage != null && errorMessage.length() > 0) {
            		setStatusMessage(context.getString(R.string.error_message, errorMessage));
            	} else {
            		CacheStatus cacheStatus = CacheStatus.ERROR;
            		setCacheStatusText(cacheStatus);
            	}
            	hideDownloadProgress();
        		updateMenuItems();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
            	// Only loads of the two cache files opened by this activity trigger a menu
            	// refresh.
            	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31109_cache.dat"))) {
            		updateMenuItems();
            	}
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	// Only the menu is updated here. The status text comes from STATUS_CHANGE
            	// broadcasts.
            	if (fromUri.equals(getCurrentFileUrl())) {
            		updateMenuItems();
            	}
            	return;
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		   "net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}

            	hideDownloadProgress();
        		updateMenuItems();
            	setCacheStatusText(CacheStatus.DOWNLOADED);
            	
            	// Stores the service's current position with the DOWNLOADED status so playback can
            	// resume there. With no bound audio service on this track, only the status is set.
            	if (cacheService != null && playlist != null) {
            		// -1 marks that no live position applies. For example, a service on this track
            		// at 42000 ms stores 42000 with DOWNLOADED, while any other case sets only the
            		// status.
            		int position = -1;
            		if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
            				&& audioService.currentTrackIndex == trackIndex) {
            			position = audioService.getPosition();
            		}
            		if (position != -1) {
                        cacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
            		} else {
                        cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
            		}
        		}
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}
            	// The deleted message shows briefly. After 4.5 seconds the status is recomputed
            	// and the menu items are refreshed.
            	setStatusMessage(context.getString(R.string.status_deleted));
            	if (handler != null) {
            		handler.postDelayed(new Runnable() {
            			@Override
            			public void run() {
            				CacheStatus cacheStatus;
                    		// A playing or paused service decides the label. Otherwise the cache's
                    		// own status for the shown file is shown, if the cache service is
                    		// bound.
                    		if (audioService != null) {
                    			boolean playing = audioService.isPlaying();
                    			if (playing) {
                    				cacheStatus = CacheStatus.PLAYING;
		                            setCacheStatusText(cacheStatus);
                    			} else {
                    				playing = audioService.isPaused();
                    				if (playing) {
                    					cacheStatus = CacheStatus.PAUSED;
			                            setCacheStatusText(cacheStatus);
                    				} else {
		                               	if (cacheService != null) {	                               		
			               	           	   	cacheStatus = cacheService.getStatus(getCurrentFileUrl());
				                           	setCacheStatusText(cacheStatus);
		                               	}
               						}
                    			}
                        	} else {
                        		if (cacheService != null) {
                        			cacheStatus = cacheService.getStatus(Podcast31109_Episode.this.getCurrentFileUrl());
                                   	setCacheStatusText(cacheStatus);
                        		}
                        	}
                	    	updateMenuItems();
            			}
            		}, 4500);
            	}
            	Toast.makeText(Podcast31109_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();            	
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}
            	setCacheStatusText(CacheStatus.CANCELLED);
        		updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}
            	
            	String errorMessage = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
            	if (errorMessage != null && errorMessage.length() > 0) {
            		setStatusMessage(context.getString(R.string.error_message, errorMessage));
            	} else {
            		CacheStatus cacheStatus = CacheStatus.ERROR;
            		setCacheStatusText(cacheStatus);
            	}
        		updateMenuItems();
            } else if ("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// This broadcast names its file in the FILE extra rather than FROM_URI.
            	String fromUri = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILE");
            	if (fromUri == null || fromUri.length() <= 0) {
            		return;
            	}
            	if (!fromUri.equals(getCurrentFileUrl())) {
            		return;
            	}
            	
            	String status = intent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATUS");
            	if (status != null) {
            		// STATUS must be an exact CacheStatus name. valueOf throws for an unknown
            		// string.
            		CacheStatus cacheStatus = CacheStatus.valueOf(status);
            		setCacheStatusText(cacheStatus);
	        		updateMenuItems();
            	}
            }
        }
    }
    //#endregion Receiver Classes
}
