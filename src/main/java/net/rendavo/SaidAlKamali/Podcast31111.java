/*
 * Runs a podcast episode list. It gets a Playlist, either built at once from resource arrays or
 * loaded and expanded by Podcast31111_PlaylistManager, shows it through a PodcastListAdapter, and
 * drives playback and downloads through a bound AudioService and AudioCacheService. onStart binds
 * both services and registers local broadcast receivers; onStop saves state, unbinds and
 * unregisters them, so service fields are null-checked before use. Manager results arrive in
 * PlaylistManagerReceiver, which swaps the playlist in, reconciles it with the service and
 * rebuilds the list. Row context menus carry the action as group id and the track index as item
 * id, and onContextItemSelected dispatches on both.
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
import java.util.Date;

public class Podcast31111
  extends AndromoActivity
  implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ListActionListener
{
  //REGION PLAY_TRACK_INTENT_ACTION
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    // requestCode is the PendingIntent request code. Intent extras do not count when PendingIntents
    // are matched, so callers pass a fresh RequestCodes.next() value to keep one track's play
    // intent from being returned for another.
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
  }
  
  /**
   * Builds the AudioService PLAY intent that createPlayPendingIntent wraps. It carries the track
   * index, player type 2, the playlist id when a playlist is given, the manager's action prefix,
   * an optional title, and a PendingIntent for the manager's load intent of
   * Podcast31111_playlist.json. The download-and-play menu action hands the wrapped result to the
   * cache service as its autoplay intent.
   */
  private static Intent createPlayIntent(Context paramContext, Playlist paramPlaylist, int paramInt, String paramString)
  {
    Intent localIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.PLAY", null, paramContext, AudioService.class);
    localIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", paramInt);
    localIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
    if (paramPlaylist != null) {
      localIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_ID", paramPlaylist.id);
    }
    localIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_MANAGER_PREFIX", Podcast31111_PlaylistManager.getActionPrefix());
    // The title extra is only added when it is non-empty, so a null or "" title leaves the extra
    // absent rather than set to an empty value.
    if ((paramString != null) && (!paramString.isEmpty())) {
      localIntent.putExtra("net.rendavo.SaidAlKamali.extra.TITLE", paramString);
    }
    Intent loadIntent = Podcast31111_PlaylistManager.createLoadIntent(paramContext, "Podcast31111_playlist.json");
    // The load PendingIntent takes its own RequestCodes.next() code, separate from the request
    // code the caller chose for the outer play PendingIntent.
    localIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(paramContext, RequestCodes.next(), loadIntent, 0));
    return localIntent;
  }
  
  //REGION NOW_LISTENING_TEXT
  // Builds "title (artist, album, date) uri" for sharing.
  private String getListeningText(AudioItem audioItem)
  {
    // txt stays "" when the item is null or has neither a title nor a uri, and that empty value is
    // still passed through the listening_to format at the end.
    String txt = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String date = audioItem.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);
        // Traced cases, with T for title: artist, album and date give "T (A, B, d)"; artist and
        // date give "T (A, d)"; album and date give "T (B, d)"; album only gives "T (B)"; date
        // only gives "T (d)". With no details at all the title is used bare.
        if (hasArtist || hasAlbum || hasDate)
        {
          String titleWithDetails = title + " (";
          if (hasArtist)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasDate)
            {
              // The raw date string is parsed by DateParser and re-rendered with FORMAT_SHOW_DATE
              // and FORMAT_ABBREV_ALL, so the shared text shows an abbreviated date in the device
              // locale rather than the feed's format.
              Date parsedDate = DateParser.parse(date);
              titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (!hasAlbum)
          {
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              titleWithDetails = titleWithDetails + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else
          {
            titleWithDetails = titleWithDetails + album;
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title = titleWithDetails + ")";
        }
        // title was checked non-empty above, so the uri is appended after a single space, for
        // example "Ep 1 (Host) " followed by the uri.
        txt = (title.length() > 0 ? title + " " : title) + audioItem.uri;
      }
      else
      {
        // With no title, the text is the uri alone, or stays "" when the uri is also missing or
        // empty.
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          txt = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, txt);
  }
  
  //REGION LOAD_PLAYLIST_ASYNC
  private void loadPlaylist(long maxAge)
  {
    // Asks the playlist manager to load Podcast31111_playlist.json. The answer arrives as
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAge is the max age
    // in milliseconds.
    Intent localIntent = new Intent("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.action.LOAD", null, this, Podcast31111_PlaylistManager.class);
    // The same file name is used by createPlayIntent, startPlaylistExpansion and
    // savePlaylistState, so load, expand and save all work on one playlist file.
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31111_playlist.json");
    // onCreate passes 0 when it restores the info dialog or a lookup and one day otherwise;
    // onRestart passes one day after the manager reports SAVED.
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(localIntent);
  }
  //REGION INITIALIZERS

  private static boolean downloadOptionsEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it about the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * The last text pushed to the track_title view by setStatusText. It is kept even when the view
   * is absent, saved as "StatusText" and re-applied in onCreate.
   */
  private String statusText = null;
  private AudioService audioService = null;
  /**
   * Each receiver field is null while unregistered. onStart only creates and registers a receiver
   * when its field is null, and onStop unregisters and nulls it, so a receiver is never registered
   * twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheServiceBound becomes true in onServiceConnected; cacheBindRequested becomes true when
   * bindService is called. onStop unbinds when either is set and then clears both, which covers a
   * bind that has not connected yet.
   */
  private boolean cacheServiceBound = false;
  private boolean cacheBindRequested = false;
  private AudioCacheService audioCacheService = null;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync is kept here: startCacheSync cancels the previous task before replacing it,
   * and onStop cancels and drops the current one.
   */
  private CacheSyncTask cacheSyncTask;
  int themeId = -1;
  /**
   * A pending sound request: type 1 ringtone, 2 notification, 3 alarm, with the track index, or -1
   * for none. They survive the write-settings screen and the storage permission prompt, and the
   * type doubles as the permission request code.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private Playlist playlist;
  private AudioCache audioCache;
  /**
   * Re-read from PodcastPreferences at every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * One Toast is created lazily and reused by setRepeatMode, which only swaps its text on later
   * calls.
   */
  private Toast toast = null;
  private int pendingSeekPosition = 0xDFFFFFFF;
  private int resumePosition = 0xDFFFFFFF;
  private boolean audioServiceBound = false;
  private boolean audioBindRequested = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareContextEnabled = true;
  private boolean shareOptionEnabled = true;
  private boolean timeTextVisible = false;
  /**
   * Created when the activity is constructed, so its posts run on the main thread; the dialog
   * removal and showTrackInfo use it to leave the current callback before changing dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * A track index from the launching intent's "AutoPlayTrack" extra, or -1. Either setupList or
   * the audio service connection consumes it once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * True when the resource arrays describe a playlist that needs the manager to load or expand it.
   * It is saved across recreation and decides whether onRestart and onStop talk to the manager.
   */
  private boolean playlistIsExpandable;
  private boolean autoPlayFirstTrack;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshAnimation and
   * stopRefreshAnimation swap its action view.
   */
  private MenuItem refreshMenuItem = null;
  /**
   * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts it
   * once the item is found, and it is saved as "StartProgressWhenActionReady".
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; true only for expandable playlists.
   */
  private boolean needRefreshAction = false;
  /**
   * True while the track info dialog (id 2) is meant to be visible. showTrackInfo sets it, the
   * dialog's OK button and cancel clear it, and onPrepareDialog fills the dialog only while it is
   * set.
   */
  boolean showingTrackInfo = false;
  private TextView trackTitleText;
  private TextView timeCurrentText;
  private SeekBar seekBar;
  private int toolbarColor;

  /**
   * The item whose info the progress dialog (id 3) is loading, or null when no lookup runs. It is
   * saved as a Parcelable, so a recreated activity knows a lookup was under way.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running info lookup task. The progress dialog's cancel and onDestroy cancel it, and
   * showTrackInfo clears it when results arrive.
   */
  LoaderTask loaderTask;
  /**
   * The trackInfo strings hold what the info dialog shows. showTrackInfo fills them,
   * onSaveInstanceState saves each one, and onCreate restores them.
   */
  String trackInfoDescription;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  /**
   * A uri that isDifferentFromLastHtml compares against; saved under "LastBad7Html". Being
   * volatile, a write from another thread is seen by main-thread reads.
   */
  volatile String lastBadHtml;
  /**
   * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied after
   * layout in onPrepareDialog; showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;

  /**
   * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState; it
   * stays null until the info dialog is first created.
   */
  private View infoDialogView;

  //END REGION INITIALIZERS

  //region OVERRIDES

  @Override
  public final void onEpisodeClick(int trackIndex)
  {
    // A negative index, such as a row no longer bound to a position, opens nothing.
    if (trackIndex < 0) {
      return;
    }
    // CLEAR_TOP makes an episode screen already in the task come to the front, dropping the
    // activities above it, instead of a second copy being stacked.
    Intent intent = new Intent(this, Podcast31111_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    // The playlist is published as the manager's current playlist before the episode screen
    // starts, so the TRACK_INDEX extra refers to this same list.
    Podcast31111_PlaylistManager.setCurrentPlaylist(playlist);
    // The launch is wrapped in an IntentLauncher and handed to AdLoader.showInterstitial rather
    // than started directly.
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * Builds a row's context menu. Each item uses a group id as its action code and the track index
   * as its item id: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and play, 12
   * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
   * onContextItemSelected reads both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    // Without a playlist, or for an index outside it, the menu is left empty with no header.
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(paramInt)) {
      return;
    }
    AudioItem activeAudioItem = playlist.getItem(paramInt);
    if (activeAudioItem != null) {
      paramContextMenu.setHeaderTitle(activeAudioItem.title);
    } else {
      paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // While the cache service is unbound, only info and the sound and share items are offered.
    if (audioCacheService != null)
    {
      // First branch: a remote item that is neither local nor saved in the cache, offering
      // download and stream choices. The else branch covers local or saved items, which get play
      // and delete instead.
      if ((activeAudioItem != null) && activeAudioItem.isRemote() && !activeAudioItem.isLocal()
          && !audioCacheService.isSaved(activeAudioItem.uri)) {
        if (downloadOptionsEnabled)
        {
          String trackUri = activeAudioItem.uri;
          CacheItem.CacheStatus downloadStatus;
          // Download items appear only when the cache status is not QUEUED, DOWNLOADING,
          // DOWNLOADED or PLAYING; "download and play" is also hidden while STREAMING. For
          // example, a STOPPED item gets both items, and a STREAMING item gets only plain
          // download.
          if ((audioCacheService != null)
              && (downloadStatus = audioCacheService.getStatus(trackUri)) != CacheItem.CacheStatus.QUEUED
              && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
              && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
              && downloadStatus != CacheItem.CacheStatus.PLAYING) {
            if (audioCacheService.getStatus(activeAudioItem.uri) != CacheItem.CacheStatus.STREAMING) {
              paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_and_play);
            }
            paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
          }
        }
        String trackUri = activeAudioItem.uri;
        // Cancel appears only while the status is DOWNLOADING.
        if ((audioCacheService != null) && (audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING))
          paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
        String trackUriForStream = activeAudioItem.uri;
        CacheItem.CacheStatus status;
        // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING, so
        // NONE, QUEUED, PAUSED and STOPPED items show it.
        if ((audioCacheService != null)
            && (status = audioCacheService.getStatus(trackUriForStream)) != CacheItem.CacheStatus.STREAMING
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING)
          paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_stream);
        // Transport items apply only when the service holds this same playlist and the row is its
        // current index; other rows get rewind based on stored cache progress instead.
        boolean allowControl = false;
        if ((audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
            (playlist.isCurrentIndex(paramInt))) {
          allowControl = true;
        }
        if ((allowControl) && (audioService.isPlaying()))
          paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
        // Stop needs the service playing or paused, and rewind then needs a service position above
        // 0. Otherwise rewind appears when the cache holds progress above 0 for the uri.
        if ((allowControl) && (audioService.isPlaying() || audioService.isPaused())) {
          paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
          if ((audioService != null) && (audioService.getPosition() > 0)) {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          int progress = audioCacheService.getProgress(activeAudioItem.uri);
          if (progress > 0) {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
        }
      } else {
        // For local or saved items, the player state is read from playlist.state rather than from
        // the service.
        boolean allowControlRegardlessOfPlaylist = false;
        if ((audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
            (playlist.isCurrentIndex(paramInt))) {
          allowControlRegardlessOfPlaylist = true;
        }
        AudioService.PlayerState currentPlayerState = playlist.state;
        // Play is hidden only when this row is the service's current track and the state is
        // Playing; a paused or stopped current row can still be played.
        if ((!allowControlRegardlessOfPlaylist) || (currentPlayerState != AudioService.PlayerState.Playing)) {
          paramContextMenu.add(15, paramInt, 0, R.string.audio_context_menu_play);
        }
        if (allowControlRegardlessOfPlaylist)
        {
          // Pause appears for Playing or Preparing, and stop for any state but Stopped.
          if ((currentPlayerState == AudioService.PlayerState.Playing) || (currentPlayerState == AudioService.PlayerState.Preparing)) {
            paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
          }
          if (currentPlayerState != AudioService.PlayerState.Stopped) {
            paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
          }
          if ((audioService != null) && (audioService.getPosition() > 0)) {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // Rows that are not the service's current track get rewind from stored cache progress,
          // as in the remote branch.
          int progress = audioCacheService.getProgress(activeAudioItem.uri);
          if (progress > 0) {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
        }
        if (activeAudioItem != null)
        {
          // Delete is offered only for items the cache reports as saved.
          if (audioCacheService.isSaved(activeAudioItem.uri)) {
            paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete);
          }
        }
      }
    }
    // Track info and the enabled sound and share items are added for any valid row, with or
    // without a cache service.
    paramContextMenu.add(6, paramInt, 0, R.string.track_info_dialog_title);
    if (ringtoneEnabled) {
      paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareContextEnabled) {
      paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast31111_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If the
   * permission is now granted and a request is still pending, the flow moves on to the storage
   * permission step; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      default:
        break;
      case 50:
        if (canWriteSettings()) 
        {
          if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
          {
            setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
          }
        }
        else
        {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      break;
    }
    // super runs for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the transport and indicator buttons by view id. Play, pause and stop do nothing while
   * the audio service is unbound.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id= v.getId();
      if (id == R.id.play){
        if (audioService != null)
        {
          // The service receives this playlist and its current index, or 0 without a playlist, so
          // play resumes where the list cursor stands.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          localIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
          localIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
          startService(localIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop )
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev){
        // When the service plays this playlist, previous and next go through the service.
        // Otherwise only the local cursor moves and the rows are redrawn, without starting
        // playback.
        if (isCurrentPlaylistActive())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next){
        if (isCurrentPlaylistActive())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle){
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat){
        // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
        // with a toast naming the new mode.
        switch (getRepeatMode())
        {
          default:
            break;
        case OFF:
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }break;
          case ONE_TRACK:
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        }
          case ALL_TRACKS:
        {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }break;
        }
      }
    }
  }

  /**
   * Dispatches on the group id set in onCreateItemContextMenu; the item id carries the track
   * index. Handled groups return true, and unknown groups fall through to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem){
    int itemId = paramMenuItem.getItemId();
    // An item id of -1 carries no track index, so super handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    switch (paramMenuItem.getGroupId())
    {
      case 6:
      {
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(itemId);
          if (localAudioItem != null)
          {
            // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the lookup for
            // gettingTrackInfo, and showTrackInfo later replaces it with dialog 2.
            gettingTrackInfo = localAudioItem;
            showDialog(3);
          }
        }
      }break;
      // Stream and play share playTrack, which resumes from any progress the cache stored for the
      // uri.
      case 14:
      case 15:
      {
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
      }break;
      // Setting a sound is two-staged. On Android M and later, write-settings permission must be
      // granted first; if it is missing, a rationale leads to the system settings screen and
      // onActivityResult(50) continues. Then setRingtoneWithPermission checks storage permission.
      case 1:
      {
        if (ringtoneEnabled)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else {
            requestWriteSettingsThenSet(1, itemId);
          }
        }
      }break;
      case 2:
      {
        if (notificationSoundEnabled)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettingsThenSet(2, itemId);
          }
        }
      }break;
      case 3:
      {
        if (alarmSoundEnabled)
        {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettingsThenSet(3, itemId);
          }
        }
      }break;
      case 4:
      {
        if (shareContextEnabled)
        {
          if (playlist != null)
          {
            AudioItem localAudioItem = playlist.getItem(itemId);
            if (localAudioItem != null)
            {
              // getListeningText always formats through listening_to, and the fallback uses the
              // screen's title from ActivityUtils when that comes out empty.
              String listeningText = getListeningText(localAudioItem);
              if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, ActivityUtils.getTitleFor(this, themeId));
              }
              Intent localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", listeningText);
              startActivity(localIntent);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }break;
      case 16:
      {
        if (audioService != null)
        {
          // The item id is re-checked against the service's current index when the item is
          // selected, so a pause chosen for a row that is no longer current does nothing.
          int trackIndex = paramMenuItem.getItemId();
          if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))))
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(localIntent);
          }
        }
      }break;
      case 17:
      {
        if (audioService != null)
        {
          int trackIndex = paramMenuItem.getItemId();
          if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))))
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(localIntent);
          }
        }
      }break;
      case 18:
      {
        if ((audioService != null) && (playlist != null))
        {
          int trackIndex = paramMenuItem.getItemId();
          boolean shouldRefresh = false;
          // For the service's current track, rewind seeks the service to 0 and clears stored
          // progress. For other rows it only clears stored progress. With no cache service and a
          // non-current row, nothing changes and the list is not redrawn.
          if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex)))
          {
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            }
            shouldRefresh = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            shouldRefresh = true;
          }
          if (shouldRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }break;
      case 19:
      {
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(itemId);
          if (localAudioItem != null) {
            // With a bound cache service the delete is direct; otherwise a DELETE intent starts
            // the service with the uri.
            if (audioCacheService != null) {
              audioCacheService.deleteCache(localAudioItem.uri);
            }
            else {
              Intent localIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", localAudioItem.uri);
              startService(localIntent);
            }
          }
        }
      }break;
    case 13:
    {
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        if (localAudioItem != null){
          audioCacheService.cancelDownload(localAudioItem.uri);
        }
      }
    }break;
    case 12:
    {
      if ((playlist != null))
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        // Only remote, non-live items download. An unbound cache service gets a DOWNLOAD intent
        // with AUTOPLAY false; a bound one is called directly.
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.trackType.isLive()))
        {
          if (audioCacheService == null)
          {
            Intent localIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", localAudioItem.uri);
            localIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", false);
            startService(localIntent);
          }
          else
          {
            audioCacheService.download(localAudioItem.uri, false);
          }
        }
      }
    }break;
    case 11:
    {
      if ((playlist != null))
      {
        AudioItem localAudioItem = playlist.getItem(itemId);
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.trackType.isLive())) {
          // A fresh request code keeps this track's play PendingIntent from matching one made for
          // another track. The PendingIntent goes to the cache service as the autoplay intent,
          // directly or through the DOWNLOAD intent extras.
          int requestCode = RequestCodes.next();
          PendingIntent localPendingIntent = createPlayPendingIntent(this,playlist, itemId,localAudioItem.title,requestCode);
          if (localPendingIntent != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadWithAutoplay(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("net.rendavo.SaidAlKamali.extra.FROM_URI", localAudioItem.uri);
              localIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY", true);
              localIntent.putExtra("net.rendavo.SaidAlKamali.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
    }break;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Sets up the list view, restores saved dialog and refresh state, reads the autoplay extra, then
   * obtains the playlist by one of three paths depending on whether the manager is busy and
   * whether the playlist is expandable.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The broadcast manager is fetched here because onStart registers every receiver through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast31111_activity_title);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // themeId is only looked up while still -1, its initial value.
    if (themeId == -1)
      themeId = ActivityUtils.getActivityIndex(this);
    // restoringLookup records that a track-info lookup was in progress when the activity was
    // destroyed.
    boolean restoringLookup = false;
    if (paramBundle != null)
    {
      showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      // Each key read here must match the key written in onSaveInstanceState, including
      // "LastBad7Html" and "StartProgressWhenActionReady".
      lastBadHtml = paramBundle.getString("LastBad7Html");
      this.gettingTrackInfo = (AudioItem) paramBundle.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfo != null) {
        restoringLookup = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistIsExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // The autoplay index is kept until the playlist and the service are both ready.
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirstTrack = false;
    // With the manager idle, an expandable playlist is requested asynchronously and arrives
    // through PlaylistManagerReceiver; a fixed playlist is built here from the resource arrays and
    // shown at once. With the manager busy, the activity waits for its broadcast.
    if (!Podcast31111_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast31111_track_types, R.array.Podcast31111_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        // maxAge is 0 when the info dialog or a lookup is being restored, and a day otherwise.
        long maxAge = 0L;
        if ((!showingTrackInfo) && (!restoringLookup)) {
          maxAge = DateUtils.DAY_IN_MILLIS;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        // The expander's folder, kind, modes and episode class are set before build, and the built
        // playlist is shown straight away by setupList.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.folder = "Podcast31111/podcast_playlist_4";
        localPlaylistExpander = localPlaylistExpander.fromResources(this, R.array.Podcast31111_track_files, R.array.Podcast31111_track_titles, R.array.Podcast31111_track_descriptions, R.array.Podcast31111_track_types);
        localPlaylistExpander.kind = Playlist.PlaylistKind.MANUAL;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistExpander.activityClassName = "net.rendavo.SaidAlKamali.Podcast31111_Episode";
        playlist = localPlaylistExpander.build();
        setupList();
      }
    }
    else
    {
      // Flags are only recomputed on a fresh launch; after recreation they come from the bundle.
      // The refresh spinner starts if the manager is currently expanding.
      if (paramBundle == null)
      {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast31111_track_types, R.array.Podcast31111_track_files);
        this.needRefreshAction = playlistIsExpandable;
      }
      if (Podcast31111_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys control media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The rotation is captured once, at creation.
    Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the lookup progress. Both are managed dialogs:
   * created once here, then refreshed by onPrepareDialog at each showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Dialog active=null;
    switch (dialogId)
    {
    default:
      active= super.onCreateDialog(dialogId);
      break;
    case 2:
      infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // OK and cancel both clear showingTrackInfo, so the saved state and onPrepareDialog treat
      // the dialog as gone.
      active= new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the lookup, forgets the item, and removes the
          // dialog so the next showDialog(3) builds it again. All of this happens only while a
          // task exists.
          if (loaderTask != null)
          {
            loaderTask.cancel(true);
            loaderTask = null;
            gettingTrackInfo = null;
            removeDialog(3);
          }
        }
      });
      active=localProgressDialog;
      break;
    }
    return active;
  }

  /**
   * Inflates the list menu, pins share as an always-visible action or removes it, and keeps
   * refresh only for expandable playlists before handing off to the three-argument super overload.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.podcast_list_options_menu, paramMenu);
    if (shareOptionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // refreshMenuItem is captured so startRefreshAnimation can show its spinner; a spinner
    // requested before the menu existed is started now.
    if (needRefreshAction)
    {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any info lookup and drops the service reference; unbinding itself happens in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (loaderTask != null)
    {
      loaderTask.cancel(true);
      loaderTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * activated tells whether this screen handled the item. When false, super gets the item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean activated = true;
    Intent localIntent = null;
    int i = paramMenuItem.getItemId();
    switch (i)
    {
    default:
      activated = false;
      break;
    // The shuffle items report themselves unhandled, so super receives them.
    case R.id.shuffle_mode_off:
      activated = false;
      break;
    case R.id.shuffle_mode_on:
      activated = false;
      break;
    // Menu changes to repeat mode pass no message, so unlike the indicator button no toast
    // appears; with no playlist the item counts as unhandled.
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      else
      {
        activated = false;
      }
    break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      else
      {
        activated = false;
      }
    break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      else
      {
        activated = false;
      }
    break;
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    break;
    // The scroll position is saved before a forced expansion, which replaces the playlist and
    // rebuilds the list.
    case R.id.refresh:
      saveListState();
      startPlaylistExpansion();
      getEventName();
      getActivityTitleForAnalytics();
    break;
    // Opens the episode screen only when the service plays this playlist and it has a current
    // index; otherwise no_current_track is shown.
    case R.id.goto_current_track:
      if ((playlist != null) && (audioService != null))
      {
        i = playlist.isSameAs(audioService.getPlaylist()) ? 1 : 0;
        int trackIndex = playlist.getCurrentIndex();
        if ((i != 0) && (trackIndex != -1))
        {
          localIntent = new Intent(this, Podcast31111_Episode.class);
          localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          localIntent.putExtra("TRACK_INDEX", trackIndex);
          Podcast31111_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(localIntent);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
    break;
    case R.id.preferences:
      localIntent = new Intent(this, PodcastPreferences.class);
      startActivity(localIntent);
      break;

    // The shared text prefers the service's track title, unless it is empty or equals the no_track
    // string, followed by the current item's uri. Without a track, it uses the playlist's current
    // item, falling back to the screen's title.
    case R.id.share:
      String statusText = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String localAnnounce = audioService.getTrackTitle();
        if (localAnnounce != null) {
          if ((localAnnounce.length() > 0) &&
              (!localAnnounce.equals(getString(R.string.no_track)))) {
            statusText = getString(R.string.listening_to, localAnnounce);
          }
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (statusText.length() > 0) {
            statusText = statusText + " ";
          }
          statusText = statusText + currentItem.uri;
        }
      }
      else
      {
        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          statusText = getListeningText(playlist.getCurrentItem());
        }
      }
      if (statusText.length() == 0) {
        statusText = getString(R.string.listening_to, ActivityUtils.getTitleFor(this, themeId));
      }
      localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", statusText);
      startActivity(localIntent);
    break;
    }
    return activated || super.onOptionsItemSelected(paramMenuItem);
  }

  /**
   * The list position is saved at every pause, so restoreListPosition finds it after any return to
   * the screen.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    configChanging = false;
  }

  /**
   * Refreshes a managed dialog before it is shown. Dialog 2 gets its fields from the trackInfo
   * strings; dialog 3 starts the info lookup that fits the item's kind.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog paramDialog)
  {
    super.onPrepareDialog(dialogId, paramDialog);
    if (dialogId == 2)
    {
      // The title falls back to track_has_no_title. Each optional section (artist, album, year,
      // status, description) shows its heading, rule and text only when the value is non-empty and
      // hides all three otherwise.
      String title = "";
      if (showingTrackInfo)
      {
        if (infoDialogView == null) {
          return;
        }
        TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
        if (textView != null)
        {
          title = "";
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }
        View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
        View artistLine = infoDialogView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = infoDialogView.findViewById(R.id.album_heading);
        View albumLine = infoDialogView.findViewById(R.id.album_line);
        TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = infoDialogView.findViewById(R.id.year_heading);
        View yearLine = infoDialogView.findViewById(R.id.year_line);
        TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
        View descriptionLine = infoDialogView.findViewById(R.id.description_line);
        textView = (TextView)infoDialogView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog lays out, when the description
            // height is known.
            final ScrollView localScrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              localScrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  localScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (dialogId == 3)
    {
      final AudioItem audioItem = gettingTrackInfo;
      // With no item, the dialog is removed through a handler post rather than inside this
      // callback.
      if (audioItem == null)
      {
        if (handler != null) {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
            }
          });
        }
      }
      else if (audioItem.trackType.isLive())
      {
        // When the URI equals lastBadHtml the lookup is skipped and the info dialog shows the
        // item with empty metadata.
        if (!isDifferentFromLastHtml(audioItem.uri)) {
          showTrackInfo(audioItem, StreamMetadata.empty());
          return;
        }
        // Live items are resolved by a UrlResolveTask reporting through a stream status callback.
        gettingTrackInfo = audioItem;
        loaderTask = new UrlResolveTask(new Podcast31111_StreamStatusCallback(this, audioItem));
        ((UrlResolveTask)loaderTask).execute(audioItem.uri);
      }
      else
      {
        gettingTrackInfo = audioItem;
        // Asset paths are prefixed with the playlist folder. For example, folder
        // "Podcast31111/podcast_playlist_4" and uri "ep1.mp3" open
        // "Podcast31111/podcast_playlist_4/ep1.mp3".
        if (audioItem.isAsset())
        {
          loaderTask = new AssetInfoTask(new Podcast31111_TrackInfoCallback(this, audioItem), new Podcast31111_ShowTrackInfoError(this));
          try
          {
            String trackUri =audioItem.uri;
            String playlistPath =playlist.folder;
            if ((playlistPath != null) && (!"".equals(playlistPath))) {
              trackUri = playlistPath + "/" + trackUri;
            }
            ((AssetInfoTask)loaderTask).execute(getAssets().openFd(trackUri));
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, lookup state is cleared and Podcast31111_ShowItemInfo
            // is posted with the item.
            localIOException.printStackTrace();
            this.loaderTask = null;
            gettingTrackInfo = null;
            if (handler != null) {
              handler.post(new Podcast31111_ShowItemInfo(this, audioItem));
            }
          }
        }
        else
        {
          // Any other item is read by a StreamInfoTask on its uri, with the same callback and
          // error classes as assets.
          loaderTask = new StreamInfoTask(new Podcast31111_TrackInfoCallback(this, audioItem), new Podcast31111_ShowTrackInfoError(this));
          ((StreamInfoTask)loaderTask).execute(audioItem.uri);
        }
      }
    }
  }

  /**
   * The go-to-current item is visible only when the service plays this playlist and a current
   * index exists. Service connection and playlist updates call supportInvalidateOptionsMenu to
   * rerun this.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem goto_current_track_menu_item = menu.findItem(R.id.goto_current_track);
    if (goto_current_track_menu_item != null)
    {
      boolean isCurrent = false;
      if ((playlist != null) && (audioService != null))
      {
        isCurrent = playlist.isSameAs(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        if ((isCurrent) && (trackIndex != -1)) {
          isCurrent = true;
        } else {
          isCurrent = false;
        }
      }
      goto_current_track_menu_item.setVisible(isCurrent);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the pending sound type used by setRingtoneWithPermission: 1 ringtone, 2
   * notification, 3 alarm. A grant applies that sound to pendingTrackIndex; a denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    }
    // The pending request is cleared after any result, granted or not.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * After a restart, an expandable playlist is expanded again if the manager last reported
   * EXPANDED, or reloaded with a one-day age if it reported SAVED; other statuses change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistIsExpandable)
    {
      AdLoader.resume();
      PlaylistStatus localPlaylistStatus = Podcast31111_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpansion();
      }
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Mirrors the keys read in onCreate. The lookup item is only written while set, so a restore
   * without it reads null.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle){
    super.onSaveInstanceState(paramBundle);
    if (gettingTrackInfo != null) {
      paramBundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is showing; otherwise the key is
    // absent and onCreate restores 0.
    if ((showingTrackInfo) && (infoDialogView != null))
    {
      View scrollView = infoDialogView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the audio service once per start, starts and binds the cache service, and registers the
   * four local receivers.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    playMode = PodcastPreferences.getPlayMode(this);
    // The bind requested flag stops a second bindService before the first connects; onStop resets
    // both flags.
    if (!audioServiceBound)
      if (!audioBindRequested)
      {
        audioBindRequested = true;
        Intent localIntent = new Intent("net.rendavo.SaidAlKamali.audio.action.START", null, this, AudioService.class);
        localIntent.putExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE", 2);
        bindService(localIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    if (!cacheServiceBound)
    {
      if (!cacheBindRequested)
      {
        // The cache service is started as well as bound, so unbinding in onStop does not by itself
        // stop it.
        cacheBindRequested = true;
        Intent localIntent = new Intent("net.rendavo.SaidAlKamali.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(localIntent);
        bindService(localIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
    }
    else if (audioCacheService != null)
    {
      // When already bound, the shared cache file is opened and the podcast's own cache merged, in
      // the same order as onServiceConnected.
      audioCacheService.openCache("audio_cache.dat");
      audioCacheService.mergeCache("Podcast31111_cache.dat");
    }
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver !=  null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, localIntentFilter);
      }
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
      }
    }
  }

  /**
   * Saves the playlist unless the manager is busy saving or expanding, cancels the sync, unbinds
   * both services, unregisters every receiver and drops cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistIsExpandable)
      if (Podcast31111_PlaylistManager.isSavingOrExpanding(this) != true)
        savePlaylistState();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound || audioBindRequested)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioBindRequested = false;
    }
    // The adapter lets go of the cache service and a save is requested before the reference is
    // nulled below.
    PodcastListAdapter adapter= (PodcastListAdapter)recyclerView.getAdapter();
    if (adapter != null)
    {
      adapter.setCache(null);
    }
    AudioCacheService.requestSave(this, audioCacheService);
    if (cacheServiceBound || cacheBindRequested)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioCacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped, so setStatusText looks the track_title view up again after the
    // next start.
    trackTitleText = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * A color of -1 leaves the previous toolbar color in place.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int activated)
  {
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint(){}

  //endregion

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Returns "podcast_event".
   */
  private static String getEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  //region Private methods
  private void startPlaylistExpansion()
  {
    // An EXPAND request for the playlist manager. A template playlist with folder, kind, modes and
    // episode class is published as the current playlist first; the extras give the resource
    // arrays and the file name, and the manager answers with PLAYLIST_EXPANDED.
    Intent localIntent = new Intent("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31111_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.folder = "Podcast31111/podcast_playlist_4";
    localPlaylistExpander.kind = Playlist.PlaylistKind.MANUAL;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.activityClassName = "net.rendavo.SaidAlKamali.Podcast31111_Episode";
    Podcast31111_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31111_track_files);
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31111_track_titles);
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31111_track_descriptions);
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31111_track_types);
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31111_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same file that
    // loadPlaylist reads.
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    // The spinner runs until PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, stops it.
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on first use, otherwise swaps in the current playlist and cache service.
   * It then restores the scroll position and handles any pending autoplay.
   */
  private void setupList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      PodcastListAdapter localPodcastListAdapter = new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31111);
      recyclerView.setAdapter(localPodcastListAdapter);
    }
    else
    {
      PodcastListAdapter localPodcastListAdapter = (PodcastListAdapter)recyclerView.getAdapter();
      if (localPodcastListAdapter != null)
      {
        localPodcastListAdapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          localPodcastListAdapter.setCache(audioCacheService);
        }
      }
    }
    restoreListPosition();
    if (playlist != null)
      if (audioService != null)
      {
        boolean isCurrentPlaylist;
        // Autoplay starts only when the service is stopped, or paused on another playlist, so
        // playback of this playlist is not restarted. The request is consumed either way.
        if (autoPlayTrack >= 0)
        {
          isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } 
        else 
        {
          if (autoPlayFirstTrack) {
            isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
              playTrack(0);
            }
          }
        }
        // The first-track flag is cleared after one attempt. The service connection clears it as
        // well, whichever of the two runs first with both playlist and service ready.
        autoPlayFirstTrack = false;
      }
  }

  /**
   * Moves the cursor, reads the item through the adapter, and asks the service to play it. Nothing
   * is sent when the adapter or the service is missing.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null) {
      audioItem = (AudioItem)adapter.getItem(trackIndex);
    } else {
      audioItem = null;
    }
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("net.rendavo.SaidAlKamali.extra.TRACK_INDEX", trackIndex);
      // A stored progress of 0 or more is sent as SEEK_TO, so a partly played episode resumes
      // where it stopped.
      if (audioCacheService != null)
      {
        int seekPosition = audioCacheService.getProgress(audioItem.uri);
        if (seekPosition >= 0) {
          localIntent.putExtra("net.rendavo.SaidAlKamali.extra.SEEK_TO", seekPosition);
        }
      }
      startService(localIntent);
      trackTitleText = null;
      // If the service is not yet bound, it is bound with the same play intent.
      if (!audioServiceBound)
      {
        audioBindRequested = true;
        bindService(localIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * telephony present for ringtones. It then asks SetRingtoneService to set the item. Each failed
   * check shows its own toast instead.
   */
  private void setTrackAsSound(int trackIndex, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.trackType.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_ITEM", audioItem);
          localIntent.putExtra("net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
    }
    return getString(resId);
  }

  /**
   * Applies the mode to the service and the playlist, persists it as REPEAT_MODE, and shows the
   * message only when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // commit writes synchronously, so the stored mode is updated before this method returns.
    SharedPreferences sharedPreferences = getSharedPreferences("net.rendavo.SaidAlKamali.SoundBoardActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Falls back to OFF while no playlist exists.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  /**
   * Returns SEQUENTIAL, the value set on its first line; onCreate, startPlaylistExpansion and
   * PlaylistManagerReceiver copy the result onto their playlists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffleMode == null)
      {
        if (playlist != null)
        {
          shuffleMode = playlist.shuffleMode;
        }
        else
        {
          if (audioService != null)
          {
            shuffleMode = audioService.getShuffleMode();
          }
          else
          {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          }
        }
      }
      return shuffleMode;
  }

  /**
   * Uses the activity's own preferences, with a default of row 0 when nothing was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      int listIndex= sharedPreferences.getInt("listIndex", 0);
      if(layoutManager != null){
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  private void saveListState()
  {
    if ((layoutManager != null))
    {
      // -1 means no row is fully visible, as with an empty list, and is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            // The player state and current index are written next to the scroll position in the
            // same commit.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Write-settings permission only exists from Android M; earlier versions report true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks setting a
   * ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * The playlist is published as the manager's current playlist before the SAVE intent, so the
   * manager saves this instance.
   */
  private void savePlaylistState()
  {
    Intent localIntent = new Intent("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.action.SAVE", null, this, Podcast31111_PlaylistManager.class);
    localIntent.putExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.FILENAME", "Podcast31111_playlist.json");
    Podcast31111_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  /**
   * False when either the service or the playlist is missing.
   */
  private boolean isCurrentPlaylistActive()
  {
    boolean result = false;
    if ((audioService != null) && (playlist != null)) {
      if (playlist.isSameAs(audioService.getPlaylist())) {
        result = true;
      } else {
        result = false;
      }
    }
    return result;
  }

  // Hands the loaded playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Both callers assign newPlaylist to the playlist field first, so the match test compares the
    // service's playlist with the new one.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist))
        {
          // If isSameAs rejects the new playlist, the method returns before setPlaylist and
          // the service keeps its own playlist unchanged.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is kept when it still points at the service's current item.
          // Otherwise the item is searched in the new playlist by item, then by uri. For example,
          // if the current item X sits at 5 in the new list, the index becomes 5.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if ((trackIndex == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's cursor unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Whenever the service has a playlist, the new playlist takes the service's player state,
        // which the context menu later reads from playlist.state.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  private void startCacheSync()
  {
    // Each call cancels the task it replaces, so onStop's cancel reaches every sync still running.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  /**
   * False while the cache service is unbound or the name is null or empty; otherwise the service
   * resolves the path, which is checked on disk.
   */
  private boolean cacheFileExists(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }
  //endregion 
  
  public class SetRingtoneReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context paramContext, Intent paramIntent){
      String action = paramIntent.getAction();
      if(!"net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_SET".equals(action)){
        "net.rendavo.SaidAlKamali.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver extends BroadcastReceiver{
    /**
     * LOADED and EXPANDED swap in the manager's playlist, keeping the old repeat and shuffle
     * modes, sync it with the service, rebuild the list and refresh the menu. NOT_LOADED triggers
     * an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    @Override
    public void onReceive(Context paramContext, Intent paramIntent){
      String action = paramIntent.getAction();
      int i = 1;
      if("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
        // i becomes 0 when no service is bound or it holds a different playlist. It is computed
        // against the old playlist, before the swap below.
        if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))){
          i = 0;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast31111_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null){
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          // Only a loaded playlist is saved again here; an expansion asked the manager to save
          // after expanding.
          savePlaylistState();
          if(i!=0){
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
        startPlaylistExpansion();
        return;
      }
      if("net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
        if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))){
          i = 0;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Podcast31111_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null){
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          if(i!= 0){
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
        return;
      }
      if(!"net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.rendavo.SaidAlKamali.Podcast31111.PlaylistManager.broadcast.ERROR".equals(action)){
        String status = paramIntent.getStringExtra("net.rendavo.SaidAlKamali.PlaylistManager.extra.STATUS");
        if(status != null){
          // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not an enum
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus){
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Looks the view up lazily and keeps the text even when the view is absent.
   */
  private void setStatusText(String text){
    statusText = text;
    if(trackTitleText == null){
        trackTitleText = (TextView)findViewById(R.id.track_title);
    }
    
    if(trackTitleText != null){
      trackTitleText.setText(text);
    }
  }

  private void setTimeCurrentText(String text){
    if(timeCurrentText == null){
      timeCurrentText = (TextView)findViewById(R.id.time_current);
    }
    if(timeCurrentText != null){
      timeCurrentText.setText(text);
    }
  }
  
  /**
   * With a refresh item, the spinner view is swapped in now; otherwise startProgressWhenReady is
   * set so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation(){
    boolean waitForMenu = true;
    if(refreshMenuItem != null){
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
      waitForMenu = false;
    }
    startProgressWhenReady = waitForMenu;
  }
  
  /**
   * Clears the spinner and any deferred start.
   */
  private void stopRefreshAnimation(){
    if(refreshMenuItem != null){
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * The second stage of setting a sound. It stores the pending request, then checks storage
   * permission. If that is missing, a rationale dialog appears when the platform asks for one, or
   * the permission is requested directly; onRequestPermissionsResult finishes the request. If
   * granted, the sound is set now and the pending request cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
  {
    pendingRequestType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            default: 
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              // The request code is pendingRequestType, the sound type 1 to 3, which
              // onRequestPermissionsResult maps back to a RingtoneManager type.
              ActivityCompat.requestPermissions(Podcast31111.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
              break;
  
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingRequestType = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      }
    }
    else
    {
      switch (ringtoneType)
      {
        case 1:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back and outside touches.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Clears lookup state at once, then on the handler removes the progress dialog, fills the
   * trackInfo fields and shows the info dialog. Artist, album and year are set to "" so their
   * sections are hidden.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
  {
    gettingTrackInfo = null;
    loaderTask = null;
    if (handler ==  null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        String statusText = "";
        // The empty metadata is compared by reference with StreamMetadata.empty(). In that case,
        // and for null, the title is the item's alone and the status section stays empty.
        if ((metadata == null) || (metadata == StreamMetadata.empty()))
        {
          trackInfoTitle = audioItem.title;
        }
        else
        {
          // With now-playing text, the title becomes the item title, a blank line, then the
          // now-playing text. The status text lists online or offline, current and unique
          // listeners, peak, maximum and bitrate, one per line.
          String lineSeparator = System.getProperty("line.separator");
          if (metadata.getNowPlaying().length() > 0) {
            trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + metadata.getNowPlaying());
          } else {
            trackInfoTitle = audioItem.title;
          }
          String status = "";
          if (metadata.online != 0) {
            status = status + getString(R.string.metadata_status_online);
          } else {
            status = status + getString(R.string.metadata_status_offline);
          }
          status = status + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
          status = status + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
          status = status + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
          status = status + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
          statusText = status;
        }
        trackInfoShoutcast = statusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isDifferentFromLastHtml(audioItem.uri);
      }
    });
  }
  
  private boolean isDifferentFromLastHtml(String html)
  {
    // Returns false both for a null URI and for one equal to lastBadHtml.
    boolean different = false;
    if ((html != null) && (!html.equals(lastBadHtml))) {
      different = true;
    }
    return different;
  }
  
  /**
   * The first stage of setting a sound. It stores the pending request and explains the need. The
   * positive button opens the system write-settings screen for this package with request 50; any
   * other outcome clears the pending request.
   */
  private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex)
  {
    pendingRequestType = ringtoneType;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:net.rendavo.SaidAlKamali"));
          startActivityForResult(localIntent, 50);
          break;
        default: 
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionRationale(message, clicked, cancelled);
  }
  
  // Reconciles cache entries with files on disk and with the service's playback state.
  final class CacheSyncTask extends AsyncTask
  {
    public CacheSyncTask() {}
    
    /**
     * Runs on a background thread. It walks the playlist, stopping early when cancelled, and
     * returns whether any cache entry changed, so onPostExecute knows whether to redraw.
     */
    @Override
    protected final Object doInBackground(Object[] params){
      boolean changed = false;
      
      if((playlist != null) && (audioCacheService != null)){
        boolean storageAvailable = ConnectionPolicy.isAvailable();
        boolean networkAvailable = ConnectionPolicy.allowAutoDownload();
        if(audioService != null){
          boolean currentTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() stands in for the service's
          // item.
          AudioItem currentPlayingTrackItem = currentTrackPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          for(int i = 0; i < trackCount && !isCancelled(); i++){
            AudioItem audioItem = playlist.getItem(i);
            if(audioItem == null){
              continue;
            }
            String uri = audioItem.uri;
            boolean isCurrentTrack = audioItem.isSameAs(currentPlayingTrackItem);
            if(audioCacheService.isTracked(uri)){
              CacheItem cacheItem = audioCacheService.getCacheItem(uri);
              // An entry marked available whose file is gone, or with storage unavailable, becomes
              // unavailable. An unavailable DOWNLOADED entry becomes available again if its file
              // exists, or drops to NONE.
              if(cacheItem.available){
                if (!(storageAvailable && cacheFileExists(cacheItem.path)))
                {
                  audioCacheService.setAvailable(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
              {
                if (storageAvailable && cacheFileExists(cacheItem.path))
                  audioCacheService.setAvailable(uri, true);
                else
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                changed = true;
              }
              CacheItem.CacheStatus status = cacheItem.status;
              // QUEUED remote, non-live items start downloading when auto-download is allowed. A
              // PLAYING or STREAMING entry that is not the service's current track becomes
              // STOPPED.
              if (networkAvailable && (status == CacheItem.CacheStatus.QUEUED))
              {
                if ((audioItem.isRemote()) && (!audioItem.trackType.isLive())) {
                  audioCacheService.download(audioItem.uri, false);
                }
              }
              else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) &&
                  ((!currentTrackPlaying) || (!isCurrentTrack)))
              {
                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }
            // The service's current track gets STREAMING, PLAYING or PAUSED to match the service.
            // When it is neither playing nor paused, its status is left alone.
            if(currentTrackPlaying && isCurrentTrack){
              AudioCacheService service;
              CacheItem.CacheStatus newStatus;
              if(audioService.isPlaying()){
                if(audioService.isStreaming()){
                  service = audioCacheService;
                  newStatus = CacheItem.CacheStatus.STREAMING;
                }else{
                  service = audioCacheService;
                  newStatus = CacheItem.CacheStatus.PLAYING;
                }
              }else{
                if(!audioService.isPaused()){
                  continue;
                }
                service = audioCacheService;
                newStatus = CacheItem.CacheStatus.PAUSED;
              }
              service.setStatus(uri, newStatus);
              changed = true;
            }
          }
        }else{
          // Without an audio service, only file availability is reconciled; playback statuses are
          // left as they are.
          int trackCount = playlist.size();
          for(int i = 0; i < trackCount && !isCancelled(); i++){
            AudioItem audioItem = playlist.getItem(i);
            if(audioItem != null){
              String uri = audioItem.uri;
              if(audioCacheService.isTracked(uri)){
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                if(cacheItem.available){
                  if (storageAvailable && cacheFileExists(cacheItem.path)) {
                    continue;
                  }
                  audioCacheService.setAvailable(uri, false);
                }
                else
                {
                  if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED){
                    continue;
                  }
                  if(storageAvailable && cacheFileExists(cacheItem.path)){
                    audioCacheService.setAvailable(uri, true);
                  }else{
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      
      return changed;
    }
    
    @Override
    protected final void onCancelled(){}
    
    @Override
    protected final void onPostExecute(Object result){
      Boolean changed = (Boolean)result;
      // Redraws only when the task was not cancelled and something changed.
      if((isCancelled() != true) && changed && (recyclerView != null)){
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null){
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver{
    /**
     * Redraws on STATUS_CHANGE. It toasts when a deleted uri belongs to this playlist, starts a
     * sync when either cache file finishes loading, and toasts non-empty error messages.
     */
    @Override
    public void onReceive(Context paramContext, Intent paramIntent){
      String action = paramIntent.getAction();
      RecyclerView.Adapter adapter;
      if("net.rendavo.SaidAlKamali.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
        adapter = recyclerView.getAdapter();
        if(adapter != null){
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if(!"net.rendavo.SaidAlKamali.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"net.rendavo.SaidAlKamali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
        if("net.rendavo.SaidAlKamali.AudioCache.broadcast.DELETED".equals(action)){
          String uri = paramIntent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
          if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1){
            Toast.makeText(Podcast31111.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        // Only the shared cache file and this podcast's cache file trigger a sync; other loaded
        // files are ignored.
        if("net.rendavo.SaidAlKamali.AudioCache.broadcast.LOADED".equals(action)){
          String fileName = paramIntent.getStringExtra("net.rendavo.SaidAlKamali.extra.FILENAME");
          if(fileName != null
              && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31111_cache.dat"))){
            startCacheSync();
            adapter = recyclerView.getAdapter();
            if(adapter != null){
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if(!"net.rendavo.SaidAlKamali.AudioCache.broadcast.CANCELLED".equals(action)
            && "net.rendavo.SaidAlKamali.AudioCache.broadcast.ERROR".equals(action)){
          String error = paramIntent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
          if((error != null) && (error.length() > 0)){
            Toast.makeText(Podcast31111.this, error, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String uri = paramIntent.getStringExtra("net.rendavo.SaidAlKamali.extra.FROM_URI");
      if(uri != null && uri.length() > 0 && playlist != null){
        playlist.indexOf(uri);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver{
    /**
     * Every broadcast is ignored unless the service plays this playlist. State changes redraw the
     * rows, position changes update the seek bar and time text, and errors become the status text.
     */
    @Override
    public void onReceive(Context paramContext, Intent paramIntent){
      String action = paramIntent.getAction();
      if(!Podcast31111.this.isCurrentPlaylistActive()){
        return;
      }
      if("net.rendavo.SaidAlKamali.broadcast.STATE_CHANGED".equals(action)){
        paramIntent.getStringExtra("net.rendavo.SaidAlKamali.extra.STATE");
        paramIntent.getIntExtra("net.rendavo.SaidAlKamali.extra.PLAYER_TYPE",0);
        RecyclerView.Adapter adapter=recyclerView.getAdapter();
        if(adapter != null){
          adapter.notifyDataSetChanged();
        }
      }else if("net.rendavo.SaidAlKamali.broadcast.POSITION_CHANGED".equals(action)){
        if(seekBar != null){
          int position = paramIntent.getIntExtra("net.rendavo.SaidAlKamali.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrentText(TimeFormatter.formatMillis(position));
        }
      }else if("net.rendavo.SaidAlKamali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
        return;
      }else if(!"net.rendavo.SaidAlKamali.broadcast.TRACK_CHANGED".equals(action)
          && "net.rendavo.SaidAlKamali.broadcast.ERROR".equals(action)){
        String error = paramIntent.getStringExtra("net.rendavo.SaidAlKamali.extra.ERROR_MESSAGE");
        if(error !=null){
          setStatusText(error);
        }
      }
    }
  }
  //Region Service Connection
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
      // Takes the service from the binder. It opens the shared cache and merges this podcast's
      // cache, attaches the service to the adapter and starts a sync to reconcile entries with
      // disk and playback.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder localService)
      {
          audioCacheService = (AudioCacheService)((ServiceBinder)localService).serviceReference.get();
          cacheServiceBound = true;
          audioCacheService.openCache("audio_cache.dat");
          audioCacheService.mergeCache("Podcast31111_cache.dat");
          if (audioService != null)
          {
              if(playlist != null && playlist.isSameAs(audioService.getPlaylist()))
              {
                  audioService.setAutoPlay(true);
              }
          } 
          PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setCache(audioCacheService);
          }
          startCacheSync();
      }

      // Clears the bound flag and detaches the cache from the adapter.
      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
          cacheServiceBound = false;
          audioCache = null;
          PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setCache(null);
          }
      }
  };
  

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    // If the service already holds a non-empty playlist equal to this one, the activity adopts the
    // service's instance so both share the cursor and state. A null or empty service playlist is
    // replaced with this one; a different non-empty one is left alone.
    @Override
    public final void onServiceConnected(ComponentName compName, IBinder localService)
    {
      audioService = (AudioService)((ServiceBinder)localService).serviceReference.get();
      audioServiceBound = true;
      
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSameAs(localPlaylist))
          {
            playlist = localPlaylist;
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            PodcastListAdapter localPodcastListAdapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (localPodcastListAdapter != null) {
              localPodcastListAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
        }
        startCacheSync();
        
        // Autoplay here plays unconditionally, unlike setupList, which checks whether the service
        // is stopped or paused. Both pending flags are cleared after one attempt.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
        }
        else if (autoPlayFirstTrack)
        {
          playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
      supportInvalidateOptionsMenu();
    }
    
    // Only the bound flag is cleared.
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      audioServiceBound = false;
    }
  };
  //Region Runnables
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
    @Override
    public void run(){
      if(timeCurrentText != null){
        if(timeTextVisible){
          timeCurrentText.setVisibility(View.VISIBLE);
        }else{
          timeCurrentText.setVisibility(View.INVISIBLE);
        }
        timeTextVisible = !timeTextVisible;
      }
    }
  });
  /**
   * Copies the service position into the seek bar and time text, showing "0:00" when the position
   * is -1. It reschedules itself every second through the seek bar while the service plays, and
   * stops once playback stops.
   */
  private Runnable progressUpdater = new Runnable(){
    @Override
    public void run(){
      if(audioService != null){
        if(seekBar != null){
          int position = audioService.getPosition();
          if(position != -1){
            seekBar.setProgress(position);
            setTimeCurrentText(TimeFormatter.formatMillis(position));
          }else{
            seekBar.setProgress(position);
            setTimeCurrentText("0:00");
          }
          if(audioService.isPlaying()){
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
}
