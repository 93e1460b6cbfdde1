/*
 * Shows a track list with a playback control bar and drives playback through a bound AudioService.
 * onCreate either builds the playlist from resource arrays or asks Audio472237_PlaylistManager to
 * load or expand it, and that result comes back by local broadcast to PlaylistManagerReceiver.
 * onStart binds the service and registers receivers; audioConnection then reconciles this screen's
 * playlist with the service's and runs any pending auto-play, while AudioServiceReceiver keeps the
 * controls current. The playlist, audioService and statusText fields are shared by all these
 * paths, and shuffle and repeat modes live in SharedPreferences. onStop saves, unbinds and
 * unregisters.
 */
package com.dev.app.amal.mahire;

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
 * Registers itself as the click listener for the control bar buttons in onCreate, and is passed to
 * PlaylistAdapter as context and as both listener types in refreshPlaylistView, so row taps arrive
 * in onItemClick and long-press menus in onCreateContextMenu.
 */
public class Audio472237 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar background color from onToolbarSwatchReady, copied onto the control bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, recorded even when the view is missing; it is saved
     * across recreation and compared with R.string.no_track to decide whether service text may
     * overwrite the title.
     */
    private String statusText;
    private AudioService audioService;                  // Android Service to play audio
    private AudioServiceReceiver audioReceiver;         // BroadcastReceiver to receive service broadcasts
    private boolean cacheBound;                         // flag indicating if the cache service is connected
    /**
     * Bound AudioCacheService or null; while it is null the context-menu cache actions fall back
     * to starting AudioCacheService with an intent, and CacheSyncTask does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;       // receives broadcasts from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;   // receives broadcasts from PlaylistManager
    private LocalBroadcastManager broadcastManager;     // used to register/unregister broadcast receivers
    private CacheSyncTask loadTask;                     // task for synchronizing the playlist and cache
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, reset to 0 for each newly opened dialog and restored
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2, written either by setTrackInfo for
     * streams or by the tag callback in onPrepareDialog, and saved in the instance state; a null
     * or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 shows; the fetch callbacks
     * clear it, and it is saved as a Parcelable so onCreate counts a restored value as track info
     * in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running detail fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    InfoFetchTask trackInfoTask;
    /**
     * URL of the stream whose metadata fetch last reported an error; isNewBadHtml compares against
     * it so that stream is not fetched again and the dialog opens at once without station data.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Audio472237_PlaylistManager; it decides whether onStop
     * saves the list, whether onRestart reloads it and, through needRefreshAction, whether the
     * refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are available;
     * consumed by onServiceConnected or refreshPlaylistView, whichever sees both first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded while the playlist expands; null before the
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when an animation was requested before refreshItem existed; onCreateOptionsMenu starts
     * it then, and the flag survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it, and when restored onCreate
     * passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; it may be replaced by the service's own instance when both hold the
     * same tracks, so both sides then edit one object.
     */
    private Playlist playlist;
    private CacheBinding cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Accent color, -1 until onCreate resolves it from PlayerTheme; also supplies the display name
     * used when share text is empty.
     */
    int accentColor = -1;
    /**
     * Ringtone action waiting on a permission, -1 when none; request codes 1, 2 and 3 become
     * ringtone types 1, 2 and 4 when setRingtone is finally called.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting on that permission, -1 when none.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single reused Toast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for modes that are on; applyThemeColors sets both this and
     * inactiveColor from the toolbar theme or swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true on connection, serviceBinding as soon as a bind is requested;
     * onStart binds only when both are false, and onStop unbinds when either is set, so a bind
     * still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and the handling of their selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the time text, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity; fetch callbacks post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it takes
     * precedence over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries the service in serviceRef; audioService can still be null after
            // this, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refresh the controls now that the service can be queried.
            updatePlaybackUi();
            // Mirrors the Paused branch of AudioServiceReceiver, so a screen opened onto paused
            // playback of its own list shows the same paused state.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            // Reconcile the two playlists: a non-empty service list with the same tracks is
            // adopted so both sides share one object, an empty or missing one receives this
            // screen's list, and a non-empty list with other tracks is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // After each hand-off startIndex goes back to 0 and auto-play is switched
                        // off, so attaching a playlist does not by itself start a track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play runs here when the service connects after the playlist is
                // ready; unlike refreshPlaylistView this does not check whether the service is
                // busy. Example: AutoPlayTrack 3 gives playTrack(3), then both markers are cleared
                // so refreshPlaylistView will not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored modes, which also apply when the service's list was adopted.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, and the other
            // methods still guard it for null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same binder pattern as audioConnection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set before mergeCache is handed this screen's own cache
            // file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio472237_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // toggles the current time text while playback is paused or stopped
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // VISIBLE and INVISIBLE; the tick timing belongs to BlinkController.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once per second while it plays; it re-posts itself only when
            // isPlaying is true, so the chain ends on its own after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets, then
     * the URI when the item is shareable. Example: title Song, artist Ann, year 1999 and no album
     * give "Song (Ann, 1999)", followed by a space and the URI if shareable. Without a title only
     * the URI is used, shareable or not, and a null item gives an empty argument. The result is
     * always the listening_to format applied to that text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail exists, and each present detail
                // after the first is preceded by a comma and a space.
                if (hasArtist || hasAlbum || hasYear) {
                    String detail = trackTitle + " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }

                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail += album;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;
                    }

                    trackTitle = detail + ")";
                }

                if (audioItem.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }

                itemText = trackTitle;
            } else {
                // No title: fall back to the bare URI, even when the item is not shareable.
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    /**
     * Second step of the ringtone flow, reached directly when system settings are writable or from
     * onActivityResult after the settings screen. It checks the storage write permission: without
     * it, it shows an explanation first when Android asks for a rationale, or requests it at once,
     * and onRequestPermissionsResult finishes with the stored pending values. With the permission
     * held it calls setRingtone straight away.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stored first because the dialog callbacks and the permission result arrive later and
        // read these fields, not the arguments.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        // Any other result than PERMISSION_GRANTED means storage writing is not granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial without "don't ask again", so the
            // message is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code passes through the system prompt and comes
                                    // back to onRequestPermissionsResult, which maps it to a
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(Audio472237.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
                return;
            }

            // No rationale needed: request straight away; the outcome arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already held. Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2
        // (notification sound), 3 to 4 (alarm sound), matching getRingtoneTypeName; any other code
        // does nothing.
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }

        // Cleared here because this path finished synchronously.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks Audio472237_PlaylistManager to load the playlist saved as JSON. The answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the list from resources. Callers pass 86400000 ms (24 hours),
     * except onCreate, which passes 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.dev.app.amal.mahire.Audio472237.PlaylistManager.action.LOAD", null, this,
            Audio472237_PlaylistManager.class);
        managerIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472237_playlist.json");
        managerIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Fills the dialog 2 fields for a stream. A null argument, or the very object
     * ShoutcastInfo.empty() returns (compared by reference), gives just the item title and no
     * station section. Otherwise a non-empty station name follows the title after a blank line,
     * and the station section lists status, listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are emptied so those sections hide.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getName().length() > 0
                ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getName() : audioItem.title;
            // A non-zero status selects the online text, zero the offline text.
            shoutcastText = new StringBuilder()
                .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Completion path for stream details and for failed fetches: clears the in-flight markers,
     * then on the handler's thread closes progress dialog 3, fills the fields, resets the scroll
     * and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates
                    // a fresh progress dialog through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current drawable
     * and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: this screen's playlist, reshuffled on SHUFFLE,
     * the service's playlist, and the PLAYLIST_MODE preference that getShuffleMode reads back. A
     * message is toasted only when non-empty; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when hasSameOrder reports an order different
            // from this screen's list, or when this screen has none; when both are one object it
            // was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name because getShuffleMode restores it with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then this screen's playlist, the icon and the
     * REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service plays and is on this screen's playlist; in
     * every other case the play button shows. Example: the service plays another screen's list, so
     * playing is true but the play button is shown here. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean visible = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and the path the
     * service gives for it exists on disk; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getPath(fileName)).exists();
    }

    private boolean isNewBadHtml(String html) {
        // true if the given URL is not the one that last failed to parse
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when system settings are not writable: stores the pending
     * action, and on OK opens the system screen granting this package write-settings access, with
     * request code 50. onActivityResult picks up the stored values from there; negative or cancel
     * drops them.
     */
    private void showWriteSettingsDialog(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.dev.app.amal.mahire"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Gives a newly loaded or expanded playlist to the service while keeping the service's current
     * track. Both callers assign the list to playlist first, so the instance check asks whether
     * the service already holds this very object. If it holds another object with different
     * tracks, nothing changes and the service keeps playing its list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track for the new list: keep the service list's
                    // index when the item there matches the service's current item, else look the
                    // item up in the new list by item and then by URL. Example: index 4 holds the
                    // current item, so the new list gets current index 4; a result of -1 leaves
                    // its current index alone.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list, this same object, or a list with the same
            // tracks.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the control bar. A color of -1 asks for the toolbar theme's foreground color; if the
     * theme attribute is missing, activeColor keeps its previous value. The inactive color is the
     * theme's secondary color for that active color, or equals it without a theme. Playback
     * buttons, title and times get the active color; the shuffle and repeat indicators start with
     * the inactive one until updateShuffleIcon and updateRepeatIcon recolor them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeResId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Last step of the ringtone flow. It checks in order that external storage is mounted, that a
     * playlist exists, that the position is valid, that the item is not a live stream and, for
     * type 1, that the device has telephony; each failure shows a long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR broadcasts. Example: position 12 in a 10-track list
     * gives the could-not-get-item toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // Live streams are refused for every sound type, with the type named in the
                    // message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the phone ringtone, refused on devices without telephony;
                    // onCreateContextMenu also hides that entry there.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Plays a row. The position is first made current in this screen's playlist, even when
     * playback then cannot start. Only when the adapter returns an item there and the service is
     * known is the list handed over and a play intent with TRACK_INDEX sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", position);
            // startService comes before any bind, so the play command reaches the service whether
            // or not this screen is bound yet.
            startService(playIntent);
            // Cleared so updatePlaybackUi treats the title as unknown and rewrites it with the
            // service's now-playing text.
            trackTitleView = null;
            // When that bind completes, onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; the shown callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the text survives while the view cannot be
     * found and can be saved in onSaveInstanceState.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through Audio472237_PlaylistManager. A
     * playlist built with the stored modes and this class name as id is first published as the
     * manager's current playlist; the EXPAND intent then carries the resource ids, the JSON file
     * name and a request to save after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.amal.mahire.Audio472237.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio472237_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same name, modes and id as the direct build in onCreate.
        expander.name = "Audio472237/playlist_901942_532887_472237";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio472237_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio472237_track_files);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio472237_track_titles);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio472237_track_descriptions);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio472237_track_types);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472237_playlist.json");
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps the list into
     * the existing adapter, scrolls to the saved listIndex and then handles pending auto-play.
     * Auto-play runs only when both the playlist and the service exist; otherwise the markers stay
     * for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472237));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in this activity's own preferences, written by savePlaybackState; 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. The track plays when the service is stopped, or when it
                // is paused on a list with other tracks. A service paused on this same list stays
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                    playTrack(autoPlayTrack);
                }

                // The request is dropped even when the service was busy, so it is tried at most
                // once here. Example: the service is playing, so neither condition holds and
                // nothing plays.
                autoPlayTrack = -1;
            } else {
                // No pending request: nothing further, and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }

                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named file, separate from the activity-scoped
     * preferences that hold the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.amal.mahire.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never yields null, so the playlist, service
     * and OFF fallbacks are reached only when getPrefs returns null; a stored string naming no
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when the layout manager reports -1
     * because no row is fully visible), plus the playlist's playback state and current track.
     * Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The gate used throughout: true only when the service's playlist has the same tracks as this
     * screen's, so controls and broadcasts tied to another screen's playback are ignored.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level M (23) writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Service name "phone" is the telephony service. A missing manager counts as telephony;
     * PHONE_TYPE_NONE means no voice radio, as on a tablet without phone support.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshAnimating so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        refreshAnimating = pending;
    }

    /**
     * Used on Stopped: zeroes the seek bar and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Also clears any deferred request, so a menu created later will not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Central refresh of the control bar. When the service plays this screen's list it enables the
     * seek bar, sets its range, position and times, fills in a missing title, starts the position
     * poller and installs the seek listener. Otherwise everything returns to the idle state:
     * disabled bar, 0:00 times, the no_track title and a redraw of the rows.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title when the view reference was dropped (as
                    // playTrack and onStop do), when no text is recorded, or when it still says
                    // no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    // A duration of -1 is shown as 0:00; the seek bar maximum above still receives
                    // the raw value.
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The poller is scheduled only while playing; progressUpdater keeps itself
                    // going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                            // fromTouch filters out the setProgress calls made by the poller and
                            // by broadcasts, so only user drags seek the service, and only while
                            // it plays this screen's list.
                            if (fromTouch && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                    }
                );
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }

            // Idle state: the service is unknown or busy with another list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this screen's playlist as the manager's current one and asks the manager to write
     * it to the JSON file; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.amal.mahire.Audio472237.PlaylistManager.action.SAVE", null, this,
            Audio472237_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472237_playlist.json");
        Audio472237_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Halts the blinker and forces the time text visible so it never stays hidden after an
     * INVISIBLE tick; does nothing until currentTimeView has been looked up.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes, not the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id selects the action, which onContextItemSelected decodes: 6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share. An invalid position leaves the menu empty, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472237_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by showWriteSettingsDialog. With access
     * now granted the stored action moves on to the storage-permission step; without it the
     * pending values are dropped. Every result still goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestWriteSettingsPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play sends the service a play intent for this playlist's current
     * index (0 without a playlist); pause and stop send their actions. Previous and next go
     * through the service when it plays this list, and otherwise only move this playlist's cursor
     * and redraw the rows without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always passes this screen's playlist to setPlaylist first, even when
                    // the service held another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * Decodes context menu selections: the item id is the row position and the group id the
     * action. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: remember the item and show progress dialog 3, whose onPrepareDialog starts
        // the fetch. The selection is always consumed.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        Intent intent = null;
        boolean handled = false;
        // The label lets break contextMenu leave both switches and return true without the
        // analytics calls, while a plain break inside the inner switch falls through to them.
        contextMenu:
        switch (groupId) {
            // Ringtone entries: when system settings are writable go straight to the
            // storage-permission step, otherwise ask for write-settings access first. The request
            // code carries the action through both permission round trips.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                        return true;
                    }

                    showWriteSettingsDialog(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                        return true;
                    }

                    showWriteSettingsDialog(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                        return true;
                    }

                    showWriteSettingsDialog(3, position);
                    return true;
                }
                break;
            // Share: the text comes from buildListeningText, with the accent-color display name
            // used if it is empty; a missing item or playlist shows a toast instead.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, PlayerTheme.getDisplayName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Download with auto-play for downloadable, non-live items: a PLAY intent for
                    // AudioService carries the index, player type, playlist id, the manager's
                    // action prefix, the title and a PendingIntent that loads the saved playlist,
                    // and is itself wrapped in a PendingIntent for the cache service.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // apart, since Android treats PendingIntents that differ only in
                                // extras as the same one and would reuse the earlier extras.
                                int playRequestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, this,
                                    AudioService.class);
                                playIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio472237_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dev.app.amal.mahire.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio472237_PlaylistManager.createLoadIntent(this, "Audio472237_playlist.json");
                                playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service takes the download directly; otherwise
                                    // a DOWNLOAD intent with AUTOPLAY true starts
                                    // AudioCacheService.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                        break;
                                    }

                                    Intent downloadIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }

                                // Reached only when getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break contextMenu;
                    // Download without playing: enqueued on the bound service, or requested by
                    // intent with AUTOPLAY false.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri);
                                    return true;
                                }

                                intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break contextMenu;
                    // Cancelling needs the bound cache service; without it the selection is still
                    // consumed.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break contextMenu;
                    // Both groups simply play the row, then reach the analytics calls below.
                    case 14:
                    case 15:
                        playTrack(position);
                        break;
                    // Pause here and stop in group 17 act only when the row is the current track
                    // of the list the service is playing; otherwise the selection is consumed with
                    // no effect.
                    case 16:
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break contextMenu;
                    case 17:
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break contextMenu;
                    // Restart from the beginning: for the current track the service seeks to 0 and
                    // the cached progress is reset; for another row only the cached progress is
                    // reset, which needs the bound cache service. The rows are redrawn when
                    // something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUrl(position), 0);
                                }

                                handled = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(position), 0);
                                handled = true;
                            }

                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break contextMenu;
                    // Delete the cached copy through the bound service or, failing that, a DELETE
                    // intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(audioItem.uri);
                                    return true;
                                }

                                intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break contextMenu;
                    // Unknown groups go to the superclass.
                    default:
                        return super.onContextItemSelected(menuItem);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, prepares the list, restores
     * saved dialog and menu state, reads the auto-play extra and then obtains the playlist in one
     * of the ways described below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio472237_activity_title);
        // The control bar is inflated before any button lookup. setInflatedId(View.NO_ID) keeps
        // the id set in the inflated layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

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

        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it need not remeasure itself on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = PlayerTheme.resolveAccentColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when dialog 2 was open or a detail fetch was under way;
            // it decides the max age passed to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            // refreshAnimating restores a deferred animation request, started once
            // onCreateOptionsMenu runs.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        // Read only on a fresh start, so a recreated activity does not play the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Manager idle: an expandable list is loaded from its saved JSON (max age 86400000 ms, or
        // 0 while track info is being restored) and arrives later by broadcast; any other list is
        // built directly from the resource arrays and shown at once.
        if (!Audio472237_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472237_track_types,
                R.array.Audio472237_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio472237/playlist_901942_532887_472237";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio472237_track_files,
                    R.array.Audio472237_track_titles,
                    R.array.Audio472237_track_descriptions,
                    R.array.Audio472237_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Manager busy: its result will arrive by broadcast. On a fresh start the expandable
            // flag is recomputed, and an expansion in progress shows the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio472237_track_types,
                    R.array.Audio472237_track_files);
            }

            if (Audio472237_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service; the rotation of its default display is recorded.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors until onToolbarSwatchReady supplies the swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and is built once, its contents filled by onPrepareDialog each
     * time it opens; dialog 3 is the indeterminate progress shown while details load. Cancelling
     * dialog 3 cancels the running fetch and removes the dialog, so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the action bar when enabled; the refresh item stays only for expandable
     * playlists, and a deferred refresh animation starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any detail fetch and drops the service reference before teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled fall through to the superclass. Refresh saves
     * the scroll position and rebuilds the playlist from resources. The repeat items act only when
     * a playlist exists, and the shuffle items apply the mode yet still pass the item on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String listeningText = "";
                // Share text from the service's current track: the now-playing text unless it
                // reads no_track, plus the URI when shareable. Example: text Song and a shareable
                // item give the listening_to text for Song, a space and the URI. Without a service
                // track the screen's current item is used, and an empty result falls back to the
                // accent-color display name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }

                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, PlayerTheme.getDisplayName(this, accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the list scroll position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the info view, hiding each section (heading, rule and text) whose value is
     * null or empty. Dialog 3: starts the detail fetch for gettingTrackInfo, choosing the method
     * by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, station and description sections all follow this
                // show-or-hide pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutText != null) {
                        shoutText.setText(trackInfoShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(View.GONE);
                    }

                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }

                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the saved scroll position is applied after the dialog has
                            // laid out the new text.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live stream: fetch station metadata unless this URL is the one that failed last;
                // for that URL the dialog opens at once without station data.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        // MetadataFetchTask reports through onResult, and showTrackInfo moves to
                        // the handler's thread before touching dialogs.
                        MetadataFetchTask urlTask = new MetadataFetchTask(new MetadataFetchTask.DialogListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = url;
                                // onResult(ShoutcastInfo.empty()) follows and opens the dialog.
                            }
                        });
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Files and assets: their tags are read by AssetInfoTask for assets or UrlInfoTask
                // otherwise, both answering through metadataListener.
                gettingTrackInfo = item;
                DetailsCallback metadataListener = new DetailsCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Without tags (null) the item title is used and the other fields stay empty.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        // Cleared on the callback's thread; the dialog changes are posted to the
                        // handler's thread.
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // An empty or missing tag title falls back to the item title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when it is set. Example: folder
                        // audio and file a.mp3 give audio/a.mp3; a null or empty folder gives
                        // a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                UrlInfoTask fileTask = new UrlInfoTask(metadataListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch: the progress dialog is removed in a posted step, after the current
            // showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes, so the radio items reflect the
     * preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checked = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checked = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checked = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checked);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission request made by requestWriteSettingsPermission: codes 1, 2
     * and 3 set types 1, 2 and 4 for the stored position when granted. A denial, or an empty
     * result array from an interrupted request, does nothing. Pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed from the manager: an EXPANDED
     * status expands again, a SAVED status reloads the JSON with a 24-hour max age, and other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio472237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Persists the dialog and title state read back in onCreate; the scroll offset is read live
     * from the open dialog's scroll view and left out otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent, creating it if needed, unless a bind exists or is in
     * flight, and registers each of the three local receivers once. updatePlaybackUi then runs
     * before the connection returns, using whatever audioService holds; onServiceConnected
     * refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dev.app.amal.mahire.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Service broadcasts go to AudioServiceReceiver, which ignores them unless the service
            // is on this screen's list.
            IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops cached views
     * so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio472237_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the control bar background unchanged; the foreground color
     * goes to applyThemeColors, where -1 means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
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
            if (!"com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio472237_PlaylistManager. On PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * the manager's current playlist replaces this screen's, takes the stored modes, is synced
     * with the service and shown. PLAYLIST_NOT_LOADED starts an expansion from resources,
     * PLAYLIST_SAVED needs nothing, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the list is attached to the service only when the
                // service exists and holds no list or one with the same tracks as the old list.
                // Example: the service is playing another screen's list, so it keeps that list.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio472237_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored preferences win over modes that came with the loaded list.
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saved again after the stored modes were applied to it.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // Same paused-state handling as in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
                return;
            }

            if ("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio472237_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation even when the manager delivered no playlist.
                stopRefreshAnimation();
                return;
            }

            if (!"com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Mirrors AudioService broadcasts onto the control bar, ignoring all of them while the service
     * plays another screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");
                intent.getIntExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes the time; Stopped zeroes the seek bar; Playing
                // refreshes through updatePlaybackUi; Paused shows play and starts the blinker.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their per-track state follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and the title is
                // not no_track, incoming text is replaced by an empty title, matching the blank
                // title the Stopped branch sets.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitleText(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs no action here; an ERROR broadcast shows its message in the
            // title's place.
            if (!"com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action)
                && "com.dev.app.amal.mahire.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback, returning whether anything changed so onPostExecute redraws the list. Each loop
     * checks isCancelled, so onStop's cancel ends it between items. It reads the activity through
     * its activity field and does nothing without a playlist and a bound cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio472237 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean shouldUpdate = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean onWiFi = NetworkUtils.isStorageAvailable();
                boolean autoDownload = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the comparisons use AudioItem.empty()
                    // instead of a service item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    shouldUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Availability: an entry marked available loses that mark unless
                            // onWiFi is true and its file exists; an unavailable entry in state
                            // DOWNLOADED is marked available when onWiFi is true and the file
                            // exists, otherwise reset to NONE. Example: the file of an available
                            // entry was deleted, so it is marked unavailable and the list is
                            // redrawn.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                if (entry.available) {
                                    if (!(onWiFi && activity.isCachedFileAvailable(entry.fileName))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        shouldUpdate = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.isCachedFileAvailable(entry.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    shouldUpdate = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // QUEUED entries are enqueued again when autoDownload is true and
                                // the item is downloadable and not live; PLAYING or STREAMING
                                // states on anything but the service's current item fall back to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrentItem)) {
                                    // playback state may be out of sync if the service stopped while playing
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    shouldUpdate = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state as it is.
                            if (isPlaying && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(uri, status);
                                shouldUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the availability rules run; continue skips entries
                    // that already match, so shouldUpdate is set only for real changes.
                    int count = activity.playlist.size();
                    shouldUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                if (entry.available) {
                                    if (onWiFi && activity.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (onWiFi && activity.isCachedFileAvailable(entry.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                shouldUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return Boolean.valueOf(shouldUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
