package com.dev.app.amal.mahire;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the row click and context menu
 * listener passed to each PlaylistAdapter it creates.
 */
public class Audio472230 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * The SAVED_* keys name entries in the instance-state Bundle written by onSaveInstanceState and
   * read back in onCreate; SAVED_GETTING_TRACK_INFO holds the Parcelable pending item, not a flag.
   */
  private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SAVED_LAST_HTML = "LastBad7Html";
  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

  /**
   * Managed dialog ids: onCreateDialog builds each dialog, and onPrepareDialog fills the track
   * info dialog or, for the progress dialog, starts the metadata fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_METADATA = 3;

  /**
   * -1 means not yet resolved; onCreate fills it from PlayerTheme.resolveAccentColor, and it is
   * later passed to PlayerTheme.getDisplayName to name the app in share text.
   */
  int defaultIconId = -1;

  /**
   * Builds share or now-playing text as "title (artist, album, year)", listing only the parts that
   * are present and adding the uri when the item is shareable. For example, title "Song", no
   * artist, album "A" and year "1999" give "Song (A, 1999)". The result is wrapped in the
   * listening_to resource string.
   */
  private String formatNowPlaying(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String title = item.title;
      boolean hasTitle = title != null && title.length() > 0;
      if (hasTitle) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        trackName = title;
        // Parentheses are added only when at least one of artist, album or year is non-empty, so a
        // bare title yields just the title.
        if (hasArtist || hasAlbum || hasYear) {
          trackName += " (";
          if (hasArtist) {
            trackName += artist;
            if (hasAlbum) {
              trackName += ", " + album;
            }
            if (hasYear) {
              trackName += ", " + year;
            }
          }
          else if (hasAlbum) {
            trackName += album;
            if (hasYear) {
              trackName += ", " + year;
            }
          }
          else if (hasYear) {
            trackName += year;
          }
          trackName += ")";
        }
        // A shareable item gets its uri after a space, so the shared text carries a usable link.
        if (item.isShareable()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += item.uri;
        }
      }
      else {
        // With no title, the uri alone is used, whether or not the item is shareable; a null item
        // leaves trackName empty.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          trackName = item.uri;
        }
      }
    }
    String nowPlaying = this.getString(R.string.listening_to, trackName);
    return nowPlaying;
  }

  private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SAVED_STATUS_TEXT = "StatusText";
  /**
   * Unlike the keys above, these three are stored in the activity's own getPreferences file by
   * savePreferences; refreshAdapter reads only the list position back.
   */
  private static final String SAVED_TRACK_ADAPTER_POSITION = "listIndex";
  private static final String SAVED_TRACK_INDEX = "currentTrack";
  private static final String SAVED_TRACK_STATUS = "playerState";

  private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

  private static boolean enabledDefault = true;

  /**
   * Name of the SharedPreferences file that getAudioPrefs opens, where the shuffle and repeat
   * modes are stored as enum names.
   */
  private static final String PREFS_NAME = "com.dev.app.amal.mahire.AudioActivity";

  /**
   * File name the playlist manager saves to and loads from; PLAYLIST_PREFS_FILE becomes the
   * builder's name when a playlist is built.
   */
  private static final String SAVE_CURRENT_PLAYLIST_FILE = "Audio472230_playlist.json";
  private static final String PLAYLIST_PREFS_FILE = "Audio472230/playlist_901942_532887_472230";

  /**
   * Cached view lookups; seekBar and trackTitleView are cleared in onStop and looked up again
   * lazily by the setters and by updatePlaybackUi.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  /**
   * Last text put on the track title, kept even when the view is absent; it is saved across
   * recreation and compared with the no_track string to decide whether a new title may replace it.
   */
  private String statusText;

  /**
   * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
   * receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
  /**
   * Null when the menu has no refresh item or has not been created yet, in which case
   * startRefreshAnimation only records the request in refreshAnimating.
   */
  private MenuItem refreshItem;
  /**
   * True when a refresh animation was asked for but could not start; onCreateOptionsMenu starts it
   * once the menu item exists, and the flag is saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Gate both the context menu entries and their handlers in onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
   * expandable.
   */
  private boolean needRefresh;

  /**
   * The activity's playlist; it may be replaced by the service's own instance when both match, or
   * by a playlist that the manager loaded or expanded.
   */
  private Playlist playlist;

  private AudioService audioService;
  /**
   * serviceBindRequested is set before bindService returns a connection, so onStop also unbinds a
   * binding that has not connected yet.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  /**
   * True while the track info dialog is meant to be shown; cleared by its OK button or cancel, and
   * saved so the dialog is re-prepared after recreation.
   */
  boolean showingTrackInfo;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // The blink marks paused playback, so it starts only when the service is paused on this
      // activity's playlist.
      if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
           blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // autoPlayTrack comes from the launching intent's extra and is consumed once; resetting it
        // to -1 stops a later reconnect from starting the track again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators follow the stored modes, which getShuffleMode and getRepeatMode read from
      // preferences first.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private CacheBinding pendingCallback;

  /**
   * On connect the cache service is told which cache file is current and merges this screen's own
   * cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio472230_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      pendingCallback = null;
    }
  };

  /**
   * -1 means no track was requested; refreshAdapter and onServiceConnected start the requested
   * index when they can and reset this to -1.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  /**
   * Each tick flips the current-time label between visible and invisible, so the time flashes
   * while playback is paused; stopBlink stops it and leaves the label visible.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private boolean blinkVisible = false;

  /**
   * Copies the service position into the seek bar and time label, then reposts itself one second
   * later only while the service reports playing, so polling ends by itself when playback stops or
   * pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar == null) {
        return;
      }

      int position = audioService.getPosition();
      // -1 means the position is unknown; the label shows 0:00 and the progress is set to -1,
      // which the SeekBar clamps to its lower bound.
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormat.format(position));
      }
      else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }

  };

  /**
   * Context menu group ids: onCreateContextMenu adds each entry with one of these as its group and
   * the track index as its item id, and onContextItemSelected switches on the group.
   */
  private static final int CONTEXT_PLAY = 14;
  private static final int CONTEXT_PLAY_TRACK = 15;
  private static final int CONTEXT_TRACK_INFO = 6;

  private static final int CONTEXT_TOGGLE_PLAY_PAUSE = 16;
  private static final int CONTEXT_STOP = 17;
  private static final int CONTEXT_PLAY_FROM_START = 18;
  private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_SAVE_FOR_OFFLINE_PLAYBACK = 12;
  private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_DELETE_FROM_OFFLINE_CACHE = 19;

  /**
   * These four values double as runtime permission request codes in requestSaveRingtone and
   * onRequestPermissionsResult, so they must stay distinct from other codes handled there.
   */
  private static final int CONTEXT_SAVE_RINGTONE = 1;
  private static final int CONTEXT_SAVE_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_SAVE_ALARM_SOUND = 3;
  private static final int CONTEXT_SHARE_MP3 = 4;

  /**
   * Created while the activity is built on the main thread, so metadata callbacks can post dialog
   * work back to that thread.
   */
  private final Handler handler = new Handler();
  private PlayerType streamType = PlayerType.STREAM;

  private int toolbarColor;

  /**
   * Content of the track info dialog, filled before showDialog and read in onPrepareDialog; all
   * are saved so an open dialog survives recreation, and trackInfoScrollY restores its scroll
   * position.
   */
  private String trackInfoTitle;
  private String trackInfoArtist;
  private String trackInfoAlbum;
  private String trackInfoYear;
  private String trackInfoShoutcast;
  private String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Compared by hasNewHtml with a stream uri to decide whether Shoutcast metadata is fetched
   * again, and kept across recreation.
   */
  volatile String lastHtml;

  /**
   * Hold the CONTEXT_SAVE_* type and the track index across the permission and system settings
   * round trips; -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingResultCode = -1;

  private static String getBroadcastPrefix() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts; any other value throws, and
   * startSetRingtone is only given the three listed types.
   */
  private String getTypeName(int type) {
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return this.getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return this.getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return this.getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * SEQUENTIAL and any other mode show the shuffle icon in the muted iconTint; SHUFFLE keeps the
   * current drawable and tints it primaryColor to show it is on. It returns early when the
   * controls layout has no such button.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button == null) {
      return;
    }
    switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView == null) {
      return;
    }
    // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted
    // primaryColor, while OFF and unknown values get the plain icon in iconTint.
    switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Applies the mode to the activity's playlist first, shuffling it when SHUFFLE is chosen, then
   * to the service's playlist, updates the indicator, stores the mode name and shows the optional
   * toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
        servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffleMode;
        // The service's copy is reshuffled only when there is no activity playlist or hasSameOrder
        // reports a different order, so a service playlist already in the activity's order is not
        // shuffled a second time.
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
          servicePlaylist.shuffle();
        }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getAudioPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // The enum name is stored so getShuffleMode can turn it back with valueOf; commit writes
        // synchronously before the toast shows.
        editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The service receives the mode through its setter while the activity's playlist gets the field
   * directly; the indicator and stored preference follow, as in setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
   * builder's empty playlist, carrying name, modes and id, is handed over through the manager's
   * static holder; the intent carries the array ids and asks for a save afterwards. The outcome
   * arrives later as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dev.app.amal.mahire.Audio472230.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio472230_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = PLAYLIST_PREFS_FILE;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.id = this.getClass().getName();

    // Must run before startService so the manager finds this playlist when it handles the EXPAND
    // action.
    Audio472230_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472230_track_files);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472230_track_titles);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472230_track_descriptions);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472230_track_types);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", SAVE_CURRENT_PLAYLIST_FILE);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    startRefreshAnimation();
  }

  private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Opens the PREFS_NAME file, which holds only the shuffle and repeat modes.
   */
  private SharedPreferences getAudioPrefs() {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    return prefs;
  }

  /**
   * The stored preference decides the mode, with SEQUENTIAL when nothing is stored; the playlist,
   * the service or SEQUENTIAL are consulted only when no preferences object is returned. A stored
   * name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      String shuffleModeName = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode for the repeat mode, with OFF when nothing is stored.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      String repeatModeName = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * True only when a service is bound and its playlist matches this activity's playlist per
   * isSamePlaylist; most UI updates and every AudioServiceReceiver broadcast depend on it.
   */
  private boolean isPlayingCurrent() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Hands the current playlist to the manager through its static holder, then asks it to save to
   * SAVE_CURRENT_PLAYLIST_FILE.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dev.app.amal.mahire.Audio472230.PlaylistManager.action.SAVE", null, this, Audio472230_PlaylistManager.class);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", SAVE_CURRENT_PLAYLIST_FILE);
    Audio472230_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(intent);
  }

  /**
   * Asks the manager to load the saved playlist if it is no older than maxAgeMillisecs; the result
   * is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.dev.app.amal.mahire.Audio472230.PlaylistManager.action.LOAD", null, this, Audio472230_PlaylistManager.class);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", SAVE_CURRENT_PLAYLIST_FILE);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    this.startService(intent);
  }

  private PlaylistCacheTask infoTaskRef;

  /**
   * Background pass that reconciles the cache service's entries with files on disk for every
   * playlist track and, when the service plays this playlist, with the playing track's state. The
   * activity field must be set before execute. It returns whether any entry changed, and
   * onPostExecute then redraws the list.
   */
  final class PlaylistCacheTask extends AsyncTask {
    Audio472230 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updated = false;
      if (activity.playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      }
      else {
        // Storage and network availability are sampled once per run; with no storage every file
        // check below counts as missing.
        boolean storageAvailable = NetworkUtils.isStorageAvailable();
        boolean downloadAllowed = NetworkUtils.isNetworkAvailable();
        if (activity.audioService != null) {
          boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() is the comparison target, so the
          // isCurrent checks below keep the current-track branch from running.
          AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String cacheFilename = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentTrack);
              if (activity.audioCacheService.hasEntry(cacheFilename)) {
                CacheItem.CacheState cacheState;
                CacheItem item = activity.audioCacheService.getItem(cacheFilename);
                // An entry marked available whose file is gone is marked unavailable.
                if (item.available) {
                  boolean cacheFileExists = false;
                  if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(activity.audioCacheService.getPath(item.fileName));
                    cacheFileExists = file.exists();
                  }
                  if (!cacheFileExists) {
                    activity.audioCacheService.setAvailable(cacheFilename, false);
                    updated = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = false;
                  if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(activity.audioCacheService.getPath(item.fileName));
                    cacheFileExists = file.exists();
                  }
                  if (cacheFileExists) {
                    activity.audioCacheService.setAvailable(cacheFilename, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                cacheState = item.state;
                // With the network up, a QUEUED downloadable non-live track is enqueued; otherwise
                // a PLAYING or STREAMING state left on a track that is not the one playing is
                // reset to STOPPED.
                if (!downloadAllowed || cacheState != CacheItem.CacheState.QUEUED) {
                  if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                    activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
                else if (track.isDownloadable() && !track.type.isLiveStream()) {
                  activity.audioCacheService.enqueueDownload(track.uri);
                }
              }
              // The playing track's cache entry mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (isCurrent && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setStatus(cacheFilename, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  updated = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run; playback states are left untouched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String cacheFilename = track.uri;
              if (activity.audioCacheService.hasEntry(cacheFilename)) {
                CacheItem item = activity.audioCacheService.getItem(cacheFilename);
                if (item.available) {
                  boolean cacheFileExists = false;
                  if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(activity.audioCacheService.getPath(item.fileName));
                    cacheFileExists = file.exists();
                  }
                  if (!cacheFileExists) {
                    activity.audioCacheService.setAvailable(cacheFilename, false);
                    updated = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = false;
                  if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(activity.audioCacheService.getPath(item.fileName));
                    cacheFileExists = file.exists();
                  }
                  if (cacheFileExists) {
                    activity.audioCacheService.setAvailable(cacheFilename, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      boolean updated = (Boolean)obj;
      if (isCancelled()) {
        return;
      }
      if (updated) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Setup order matters: the controls stub is inflated before the buttons are looked up, the
   * RecyclerView gets its layout manager before refreshAdapter may run, and saved state is read
   * before the playlist branch because it decides the load age.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Created before onStart, which registers every receiver through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio472230_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root with the id from its own layout, which
      // onToolbarSwatchReady later looks up as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // If we know that each change in content won't change the layout size of the RecyclerView itself,
      // then calling setHasFixedSize(true) can improve performance.
      recyclerView.setHasFixedSize(true);

    // Display the rows as a vertical list.
    layoutManager = new LinearLayoutManager(this);

    // setting our layout manager to our RecyclerView
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once per instance, while it still holds -1.
    if (defaultIconId == -1) {
      defaultIconId = PlayerTheme.resolveAccentColor(this);
    }

    boolean gettingTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      // An open track info dialog or a pending metadata request counts as fetching, which makes
      // the playlist load below accept only a fresh copy (max age 0).
      gettingTrackInfo = showingTrackInfo;
      lastHtml = savedInstanceState.getString(SAVED_LAST_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
      needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
    }

      Intent intent = getIntent();
    // Intent extras are read only on a fresh start; after recreation the saved state is used, so
    // the auto-play request is not applied again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

      // Check for embedded playlist attribute
      if (!Audio472230_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio472230_track_types, R.array.Audio472230_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 24L * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is accepted.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_PREFS_FILE;
        builder = builder.fromResources(this,
            R.array.Audio472230_track_files, 
            R.array.Audio472230_track_titles, 
            R.array.Audio472230_track_descriptions, 
            R.array.Audio472230_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        playlist = builder.build();

        refreshAdapter();
      }
    }
    else {
      // The manager is already busy, for example after recreation mid-operation; the flags are
      // recomputed only on a fresh start, and the refresh animation resumes while an expansion
      // runs.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio472230_track_types, R.array.Audio472230_track_files);
        needRefresh = playlistExpandable;
      }
      //set up progress
      if (Audio472230_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    Display display = ((WindowManager)getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarColors to take its colors from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Installs the playlist in the list, creating the adapter on first use, scrolls to the row saved
   * by savePreferences, then honors a pending auto-play request.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472230));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt(SAVED_TRACK_ADAPTER_POSITION, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different playlist; playback already running is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // With no pending request this returns before the flag reset below.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Inflates the menu, shows share as an action when it is enabled and there is room, and keeps
   * refresh only while needRefresh is true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    boolean allowShare = shareActionEnabled;

    if (allowShare) {
      // Share item
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      }
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      //Refresh button.
      refreshItem = menu.findItem(R.id.refresh);
      // startRefreshAnimation could not run before refreshItem existed, so a remembered request is
      // started now.
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  private AudioItem pendingItem;
  private InfoFetchTask metadataTask;

  /**
   * Managed dialogs are built once and reused by showDialog until removeDialog; the track info
   * view inflated here is filled each time by onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
    case DIALOG_GETTING_METADATA: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the metadata task, forgets the pending item and
      // removes the dialog, so the next request runs onCreateDialog and the fetch again.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GETTING_METADATA);
          }
        }
      });
      return progressDialog;
    }
    }
    return super.onCreateDialog(id);
  }

  private View trackInfoView;

  /**
   * Stops any metadata fetch and drops the service reference; unbinding itself happens in onStop.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Checks the submenu items matching the stored modes: shuffle is on for any mode other than
   * SEQUENTIAL, and repeat defaults to off for modes other than ONE_TRACK and ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu submenu;
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int selectedItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem subitem = submenu.findItem(selectedItem);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectedItem = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            selectedItem = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedItem = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subitem = submenu.findItem(selectedItem);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles share, mode, refresh, stop and current-track items; anything not marked handled goes
   * on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.share: {
      String trackName = "";
      // The service's now-playing text is preferred when it has a track; the placeholder no_track
      // text is never shared, and a shareable item adds its uri. Otherwise the playlist's current
      // item is formatted, and if both give nothing the app name is used.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          trackName = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isShareable()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += currentItem.uri;
        }
      }
      else if (playlist != null) {
        int currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          trackName = formatNowPlaying(currentItem);
        }
      }
      if (trackName.length() == 0) {
        String appName = PlayerTheme.getDisplayName(this, defaultIconId);
        trackName = getString(R.string.listening_to, appName);
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
      startActivity(sendIntent);
      handled = true;
      break;
    }

    // The shuffle cases leave handled false, so the superclass also receives these items after the
    // mode changes.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    // Repeat items change the mode only when a playlist exists and are passed on otherwise.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.refresh: {
      // The scroll position is saved first, then the playlist is rebuilt from its sources, with
      // the refresh animation running until PLAYLIST_EXPANDED or an expand error arrives.
      savePreferences();
      expandPlaylist();
      String broadcastTypePrefix = getBroadcastPrefix();
      String analyticsName = getActivityTitleForAnalytics();
      handled = true;
      break;
    }

    case R.id.stop: {
      if (audioService != null) {
        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    }

    case R.id.goto_current_track: {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    }

    }
    if (handled) {
      return true;
    }
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  /**
   * Starting colors for the controls until applyToolbarColors replaces them with theme or toolbar
   * colors.
   */
  private int primaryColor = 0xdfffffff;
  private int iconTint = 0xdfffffff;
  private int displayRotation = -1;

  /**
   * color -1 takes the primary color from the toolbar theme's foreground, any other value is used
   * as is. iconTint is then the theme's secondary color relative to primary. Transport buttons and
   * time and title text use primaryColor, while shuffle and repeat start in iconTint and their
   * update methods switch an active mode to primaryColor.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, theme));
      }
    }
    else {
      primaryColor = color;
    }

    iconTint = primaryColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme), primaryColor);
    }

    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Defers to the shared checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  private LocalBroadcastManager broadcastManager;
  private boolean retainingInstance;

  /**
   * Stores the list position and playlist state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();

    retainingInstance = false;
  }

  /**
   * Saves the first fully visible row, the playlist's playback state and its current index; -1,
   * which means no row is fully visible, is saved as 0. Nothing is written without a layout
   * manager.
   */
  private void savePreferences() {
    int index = 0;
    if (layoutManager != null) {
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(SAVED_TRACK_ADAPTER_POSITION, index);
          if (playlist != null) {
            editor.putString(SAVED_TRACK_STATUS, playlist.playbackState.name());
            editor.putInt(SAVED_TRACK_INDEX, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean playlistExpandable;

  /**
   * For expandable playlists, refreshes ads and repeats the manager's last finished step: an
   * EXPANDED status expands again, SAVED reloads with the one-day limit, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio472230_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Records that the instance is being retained across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog view only while the dialog is showing;
   * otherwise the trackInfoScrollY field is not stored.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(SAVED_LAST_HTML, lastHtml);
    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        int y = scrollView.getScrollY();
        trackInfoScrollY = y;
        outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, y);
      }
    }
    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
    outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefresh);
    outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATUS_TEXT, statusText);
  }

  /**
   * Binds to the playback service once per start, registers the three local receivers, then
   * refreshes the controls, which show the idle state until onServiceConnected runs.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent =  new Intent("com.dev.app.amal.mahire.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; the connection callbacks then keep
      // audioService and serviceBound current.
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
      iFilter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, iFilter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on the way out unless the manager is already saving or
    // expanding.
    if (playlistExpandable && !Audio472230_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (infoTaskRef != null) {
      infoTaskRef.cancel(true);
      infoTaskRef = null;
    }
    // Unbinds even if the connection has not arrived yet, since bindService registered the
    // connection when it was requested.
    if (serviceBound || serviceBindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Views are dropped so the next start finds them again, and setting trackTitleView to null
    // lets updatePlaybackUi replace the title.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Records the text in statusText even when the title view cannot be found, so it is saved and
   * later compared.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Shows pause and hides play only when the caller reports playing and the service is playing
     * this activity's playlist; any other case shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

  /**
   * Moves the playlist cursor to index, then, when the adapter has that row and the service is
   * known, gives the service this playlist and sends a play intent carrying the index. Adapter
   * positions must match playlist indices for this lookup.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Forces updatePlaybackUi to take the new title from the service instead of keeping the old
      // one.
      trackTitleView = null;
      // Without a live binding the same intent is used to bind, and onServiceConnected refreshes
      // the controls when it arrives.
      if (!serviceBound) {
        serviceBindRequested = true;
        this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Looks up the seek bar again, then shows either the idle state, when no service or another
   * playlist is playing, or the service's track with position, duration, title and a user seek
   * listener. It also starts the one-second poll while playing.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null || !isPlayingCurrent()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      // The list is redrawn as well so rows drop any playing marker.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else {
      seekBar.setEnabled(true);
      String timeText = "";
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when its view was dropped, nothing was shown, or it shows
        // no_track, so text set by a newer broadcast is kept.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          String text = audioService.getNowPlayingText();
          setTrackTitle(text);
        }
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          timeText = TimeFormat.format(position);
        }
        else {
          seekBar.setProgress(0);
          timeText = "0:00";
        }
        setCurrentTime(timeText);

        int duration = audioService.getDuration();
        if (duration != -1) {
          timeText = TimeFormat.format(duration);
        }
        else {
          timeText = "0:00";
        }
        setTotalTime(timeText);

        // Posts another copy of progressUpdater; that Runnable keeps reposting itself only while
        // playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      // A new listener is attached on every call; only drags by the user seek, and seeking happens
      // only while this playlist is the one playing.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromTouch) {
          if (fromTouch) {
            if (audioService != null) {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Stops the flashing and makes the time label visible again; nothing happens before the label
   * has been looked up.
   */
  private void stopBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * From API 23 (M) changing ringtones needs the write-settings grant checked by
   * Settings.System.canWrite; older versions need no check here.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

    /**
     * A missing telephony manager is treated as having telephony; a phone type of PHONE_TYPE_NONE,
     * as on a device without a phone radio, returns false and hides or blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

  /**
   * Remembers the pending save and asks for confirmation; on OK the system write-settings screen
   * for this package opens with request code 50, which onActivityResult checks again. Cancel or
   * negative clears the pending save.
   */
  private void requestWriteSettings(int requestCode, int resultCode) {
    pendingRequestCode = requestCode;
    pendingResultCode = resultCode;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.dev.app.amal.mahire"));
          startActivityForResult(intent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingResultCode = -1;
          break;

        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingResultCode = -1;
      }
    });
  }

  /**
   * resultCode is the track index. The request is refused with a toast when external storage is
   * not mounted, there is no playlist, the index is invalid, the item is a live stream, or a
   * ringtone is asked for on a device without telephony. Otherwise SetRingtoneService is started
   * with the item, the playlist folder and the type.
   */
  private void startSetRingtone(int resultCode, int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(resultCode)) {
        item = playlist.getItem(resultCode);
      }
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      if (item.type.isLiveStream()) {
        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return;
      }
      if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", type);
      this.startService(intent);
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The request code is the CONTEXT_SAVE_* value passed by requestSaveRingtone; a granted first
   * result starts the save for the remembered track. The pending values are cleared after every
   * result, including unknown codes sent to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case CONTEXT_SAVE_RINGTONE: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
      }
    }
      break;

    case CONTEXT_SAVE_NOTIFICATION_SOUND: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
      }
    }
      break;

    case CONTEXT_SAVE_ALARM_SOUND: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
      }
    }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingResultCode = -1;
  }

  /**
   * Remembers the request, then starts the save at once if storage permission is already held;
   * otherwise it shows the rationale dialog first when the system asks for one, or requests the
   * permission directly using type as the request code.
   */
  private void requestSaveRingtone(int type, int pendingResult) {
    pendingRequestCode = type;
    pendingResultCode = pendingResult;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio472230.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingResultCode = -1;
              break;

            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingResultCode = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(Audio472230.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
      }
    }
    else {
      switch (type) {
      case CONTEXT_SAVE_RINGTONE: {
          startSetRingtone(pendingResult, RingtoneManager.TYPE_RINGTONE);
      }
        break;
  
      case CONTEXT_SAVE_NOTIFICATION_SOUND:
          startSetRingtone(pendingResult, RingtoneManager.TYPE_NOTIFICATION);
        break;
  
      case CONTEXT_SAVE_ALARM_SOUND: 
          startSetRingtone(pendingResult, RingtoneManager.TYPE_ALARM);
        break;
  
      default:
        break;
      }
      // With permission already held the save has started, so nothing stays pending.
      pendingRequestCode = -1;
      pendingResultCode = -1;
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio472230_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * -1 means no swatch color; otherwise the controls bar takes the toolbar color, and the dark
   * color drives the control tints, with -1 again falling back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(primaryDarkColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Called with a finished Shoutcast lookup. It clears the pending fetch and posts to the main
   * thread, where it removes the progress dialog, builds the dialog text, clears artist, album and
   * year, and shows the track info dialog.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_METADATA);
          String dialogTitle;
          String shoutcastText;
          // ShoutcastInfo.empty() is compared by reference and means no station data.
          if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A known station name is added after a blank line, so the dialog title reads "track
            // title, blank line, station name".
            if (info.getName().length() > 0) {
              dialogTitle = item.title + newLine + newLine + info.getName();
            }
            else {
              dialogTitle = item.title;
            }
            // Non-zero status reads as online; the following lines add listeners, peak and maximum
            // listeners and the bitrate.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            dialogTitle = item.title;
            shoutcastText = "";
          }
          trackInfoTitle = dialogTitle;
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * For the track info dialog, fills each section from the trackInfo* fields and hides heading,
   * divider and text of any empty section. For the progress dialog, starts the metadata fetch that
   * fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
      TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (text != null) {
        // An empty or null title shows the track_has_no_title string.
        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      text = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoArtist);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      text = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoAlbum);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      text = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoYear);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoShoutcast);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      text = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoDescription);
          text.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the description text has been laid out, and
            // the saved offset can be reached.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_METADATA) {
      // pendingItem may have been restored from saved state, in which case the fetch starts again
      // after recreation.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams get Shoutcast data only when their uri differs from lastHtml; a match shows
        // the dialog without station data.
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.DialogListener() {
              @Override
              public void onResult(ShoutcastInfo infoObject) {
                showTrackInfo(item, (ShoutcastInfo)infoObject);
              }

              @Override
              public void onError(String url, int code) {
              }
            });
            metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[] {item.uri});
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingItem = item;
        // Tag results arrive through this callback and are posted to the main thread before the
        // dialog fields are touched.
        DetailsCallback metadataListener = new DetailsCallback() {
          @Override
          public void onTrackInfo(TrackInfo infoObject) {
            final TrackInfo info = infoObject;
            pendingItem = null;
            metadataTask = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_METADATA);
                  if (info != null) {
                    trackInfoTitle = info.title;
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                  }
                  else {
                    // Unread tags leave no field of an earlier track: the item's title shows.
                    trackInfoTitle = item.title;
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                  }
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
        };
        // Assets are read through a file descriptor opened from the playlist folder; other items
        // are fetched by uri with UrlInfoTask.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          metadataTask = assetTask;
          try {
            String url = item.uri;
            String dir = playlist != null ? playlist.folder : null;
            // A non-empty folder is prefixed with a slash, so folder "music" and uri "a.mp3" open
            // "music/a.mp3"; a null or empty folder opens the uri as is.
            String path = dir != null && !"".equals(dir) ? dir + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          }
          catch (IOException e) {
            // When the asset cannot be opened, the dialog still shows the item's own title and
            // description with the tag fields empty.
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_METADATA);
                  trackInfoTitle = item.title;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        UrlInfoTask urlInfoTask = new UrlInfoTask(metadataListener);
        metadataTask = urlInfoTask;
        urlInfoTask.execute(new String[] {item.uri});
        return;
      }
      // With nothing to fetch the progress dialog is removed on the next main-thread turn.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_METADATA);
          }
        });
      }
    }
  }

  /**
   * True for a non-null url that differs from lastHtml; a null url returns false.
   */
  private boolean hasNewHtml(String url) {
    if (url != null && !url.equals(lastHtml)) {
      return true;
    }
    return false;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettings; with the grant
   * now held, the save continues to the storage permission step, and without it the pending save
   * is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingResultCode != -1) {
          requestSaveRingtone(pendingRequestCode, pendingResultCode);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingResultCode = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport and mode buttons: play hands the service this playlist and its current index (0
   * without a playlist); pause and stop send the service's own actions.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", index);
          intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          String broadcastTypePrefix = getBroadcastPrefix();
          String analyticsName = getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // When this playlist is playing, the service moves to the previous track; otherwise only the
      // list's cursor moves and the rows are redrawn.
      case R.id.prev:
        if (isPlayingCurrent()) {
          this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlayingCurrent()) {
          this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.TrackAdvance.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any mode other than
      // SEQUENTIAL turns shuffle off.
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
      // the new mode.
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getRepeatMode();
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
        break;

      default:
        break;
      }
    }
  }

  /**
   * The item id is the track index and the group id is the action, as set up in
   * onCreateContextMenu; cases that end in break still reach the final return true, so only the
   * default case defers to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(menuItem);
    }
    switch (menuItem.getGroupId()) {
    // Showing the progress dialog is what starts the fetch, since onPrepareDialog reads
    // pendingItem.
    case CONTEXT_TRACK_INFO: {
      if (playlist != null) {
        AudioItem item = playlist.getItem(id);
        if (item != null) {
          item.type.isLiveStream();
          pendingItem = item;
          showDialog(DIALOG_GETTING_METADATA);
        }
      }
      return true;
    }

    // Each save action first makes sure settings may be written; requestSaveRingtone then handles
    // the storage permission.
    case CONTEXT_SAVE_RINGTONE: {
      if (ringtoneMenuEnabled) {
        if (canWriteSettings()) {
          requestSaveRingtone(CONTEXT_SAVE_RINGTONE, id);
        }
        else {
          requestWriteSettings(CONTEXT_SAVE_RINGTONE, id);
        }
      }
      return true;
    }

    case CONTEXT_SAVE_NOTIFICATION_SOUND: {
      if (notificationMenuEnabled) {
        if (canWriteSettings()) {
          requestSaveRingtone(CONTEXT_SAVE_NOTIFICATION_SOUND, id);
        }
        else {
          requestWriteSettings(CONTEXT_SAVE_NOTIFICATION_SOUND, id);
        }
      }
      return true;
    }

    case CONTEXT_SAVE_ALARM_SOUND: {
      if (alarmMenuEnabled) {
        if (canWriteSettings()) {
          requestSaveRingtone(CONTEXT_SAVE_ALARM_SOUND, id);
        }
        else {
          requestWriteSettings(CONTEXT_SAVE_ALARM_SOUND, id);
        }
      }
      return true;
    }

    // The share intent is sent only when the track exists; otherwise a toast explains the failure.
    case CONTEXT_SHARE_MP3: {
      if (shareMenuEnabled) {
        Intent intent = null;
        if (playlist != null) {
          AudioItem item = playlist.getItem(id);
          if (item != null) {
            String text = formatNowPlaying(item);
            if (text.length() == 0) {
              String appName = PlayerTheme.getDisplayName(this, defaultIconId);
              text = getString(R.string.listening_to, appName);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      }
      break;
    }

    // Downloads a non-live track and plays it when done. The play intent carries track index,
    // playlist id, manager prefix, title and a PendingIntent that reloads the saved playlist.
    case CONTEXT_DOWNLOAD_AND_PLAY: {
      if (playlist != null) {
        AudioItem item = playlist.getItem(id);
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
          // Fresh request codes keep each PendingIntent separate, because PendingIntent.getService
          // with flag 0 returns an existing one for an equal Intent and code, and extras are not
          // part of that comparison.
          int requestCode = IdGenerator.next();
          Playlist playlistRef = playlist;
          String title = item.title;
          Intent intent = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", id);
          intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
          if (playlistRef != null) {
            intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID", playlistRef.id);
          }
          intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX", Audio472230_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())  {
            intent.putExtra("com.dev.app.amal.mahire.extra.TITLE", title);
          }
          Intent listIntent = Audio472230_PlaylistManager.createLoadIntent(this,
              SAVE_CURRENT_PLAYLIST_FILE);
          intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT", 
              PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));
          PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
          if (playIntent != null) {
            // A connected cache service downloads directly; otherwise the cache service is started
            // with a DOWNLOAD intent carrying the same play intent.
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false, true, playIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT", playIntent);
              this.startService(downloadIntent);
            }
            String broadcastTypePrefix = getBroadcastPrefix();
            String analyticsName = getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
          return true;
        }
      }
      break;
    }

    case CONTEXT_PLAY:
    case CONTEXT_PLAY_TRACK: {
      playTrack(id);
      String broadcastTypePrefix = getBroadcastPrefix();
      String analyticsName = getActivityTitleForAnalytics();
      return true;
    }

    // Queues a non-live track for offline use without playing it, through the cache service or its
    // DOWNLOAD intent with AUTOPLAY false.
    case CONTEXT_SAVE_FOR_OFFLINE_PLAYBACK: {
      if (playlist != null) {
        AudioItem item = playlist.getItem(id);
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.enqueueDownload(item.uri);
          }
          else {
            Intent downloadIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
          }
          return true;
        }
      }
      break;
    }

    case CONTEXT_CANCEL_DOWNLOAD: {
      // Cancelling needs a connected cache service; otherwise nothing is cancelled.
      if (playlist != null && audioCacheService != null) {
        AudioItem item = playlist.getItem(id);
        if (item != null) {
          audioCacheService.cancelDownload(item.uri);
          return true;
        }
      }
      break;
    }

    // Acts only when the chosen row is the current track of the playlist the service is playing.
    case CONTEXT_TOGGLE_PLAY_PAUSE: {
      if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrent(id)) {
        break;
      }
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      this.startService(intent);
      return true;
    }

    case CONTEXT_STOP: {
      if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrent(id)) {
        break;
      }
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      this.startService(intent);
      return true;
    }

    // For the playing track the service seeks to 0 and the stored progress is reset; for any other
    // track only the stored progress is reset, which needs the cache service. The list is redrawn
    // when either happened.
    case CONTEXT_PLAY_FROM_START: {
      if (audioService == null || playlist == null) {
        break;
      }
      boolean processed = false;
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        audioService.seekTo(0);
        if (audioCacheService != null) {
          audioCacheService.setProgress2(playlist.getUrl(id), 0);
        }
        processed = true;
      }
      else if (audioCacheService != null) {
        audioCacheService.setProgress2(playlist.getUrl(id), 0);
        processed = true;
      }
      if (processed) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          return true;
        }
      }
      break;
    }

    // Removes the track's cached copy, directly or through a DELETE intent to the cache service.
    case CONTEXT_DELETE_FROM_OFFLINE_CACHE: {
      if (playlist != null) {
        AudioItem item = playlist.getItem(id);
        if (item != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCache(item.uri);
          }
          else {
            Intent deleteIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", item.uri);
            this.startService(deleteIntent);
          }
          return true;
        }
      }
      break;
    }

    default:
      return super.onContextItemSelected(menuItem);

    }
    return true;
  }

  // Hands the service's playlist state over to a freshly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new playlist nothing changes. When the service holds no playlist the
    // new one is installed directly.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // When the service holds a different instance, it continues only if that playlist matches
        // the new one; the service's current index is kept only while it still points at the
        // playing item, and otherwise the item is looked up in the new playlist by identity, then
        // by uri.
        if (!servicePlaylist.isSameInstance((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                //If cached playlist, fallback
                currentIndex = newPlaylist.indexOfUrl(currentItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new playlist takes the service's playback state so its rows match what is playing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrent()) {
        return;
      }
      // The state name in the extra selects the UI change, and the list is redrawn afterwards for
      // every state.
      if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");
        int playerType = intent.getIntExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
        // Playing does a full refresh, which also restarts the position poll, and ends any pause
        // blink.
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopBlink();
          break;

        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null) {
            blinker.start();
          }
          break;

        // Stopped resets the seek bar and time; the title is cleared unless it already shows
        // no_track.
        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          stopBlink();
          if (statusText == null || statusText.equals(getString(R.string.no_track))) {
          }
          else {
            setTrackTitle("");
          }
          break;

        // Preparing shows the upcoming title and the pause button before playback starts.
        case Preparing:
          if (audioService != null) {
            String text = audioService.getNowPlayingText();
            setTrackTitle(text);
          }
          updatePlayPauseButtons(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;

        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only after updatePlaybackUi has found the seek bar.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      }
      else if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text shows no_track; while stopped, real text is blanked unless no_track is
        // already showing.
        String nowPlayingText = intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText == null || statusText.equals(getString(R.string.no_track))) {
          }
          else {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action)) {
        // A playback error message replaces the track title.
        String errorText = intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // PLAYLIST_LOADED installs the loaded playlist with the stored modes, syncs it to the
      // service, shows it, saves it again and refreshes the controls.
      if ("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playingCurrentFile = true;
        // Decided before the playlist changes: true when a service exists and either has no
        // playlist or has one matching the old playlist; && binds tighter than ||.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playingCurrentFile = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio472230_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          // When the service was playing the old playlist, it is given the new object too.
          if (playingCurrentFile) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlaybackUi();
          // A paused service playing this playlist restarts the time blink.
          if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
          }
        }
      }
      else if ("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        //Expand playlist
        expandPlaylist();
      }
      else if ("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // PLAYLIST_EXPANDED repeats the install without saving, since the expand request already
        // asked the manager to save, and ends the refresh animation.
        boolean playingCurrentFile = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playingCurrentFile = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio472230_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playingCurrentFile) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is read into a local variable, so the statusText field is left
        // untouched; only an expansion error stops the refresh animation.
        String statusText = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
          case ERROR_LOADING:
          case ERROR_SAVING:
            break;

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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  /**
   * Offered only for a valid index; each entry uses its action as group and the track index as
   * item id, so onContextItemSelected can recover both. Track info needs a real item, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int id) {
    if (playlist != null && playlist.isValidIndex(id)) {
      AudioItem item = playlist.getItem(id);
      if (item != null) {
        String title = item.title;
        menu.setHeaderTitle(title);
        menu.add(CONTEXT_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(CONTEXT_SAVE_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(CONTEXT_SAVE_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(CONTEXT_SAVE_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(CONTEXT_SHARE_MP3, id, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Negative positions are ignored; any other row starts playing through playTrack.
   */
  @Override
  public void onItemClick(int id) {
    if (id < 0) {
      return;
    }
    playTrack(id);
    String broadcastTypePrefix = getBroadcastPrefix();
    String analyticsName = getActivityTitleForAnalytics();
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise the request is kept in
   * refreshAnimating for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    refreshAnimating = false;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    else {
      refreshAnimating = true;
    }
  }

  /**
   * Clears any remembered request and collapses the action view when the item exists.
   */
  private void stopRefreshAnimation() {
    refreshAnimating = false;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
  }

  /**
   * One Toast is reused, so quick mode toggles replace its text instead of queueing separate
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private Toast toast = null;

}
