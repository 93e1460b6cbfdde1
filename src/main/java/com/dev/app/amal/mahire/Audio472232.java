/*
 * Runs an audio player screen that lists one playlist in a RecyclerView and controls playback
 * through a bound AudioService, with cache actions sent to AudioCacheService. The playlist comes
 * from one of two sources. It is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Audio472232_PlaylistManager, which reports back through local broadcasts
 * handled by PlaylistManagerReceiver. Each new playlist is reconciled with the service's playlist
 * so the playing track keeps its place. Shuffle and repeat modes live in shared preferences and
 * are copied onto both playlists. onStart binds the service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Setting a ringtone, notification or
 * alarm sound walks a write-settings check, then a storage-permission request, before
 * SetRingtoneService is started.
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

import com.dev.app.amal.mahire.Playlist.ExpandMode;
import com.dev.app.amal.mahire.Playlist.RepeatMode;
import com.dev.app.amal.mahire.Playlist.ShuffleMode;
import com.dev.app.amal.mahire.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the music control buttons and item taps and context-menu requests from
 * PlaylistAdapter; refreshPlaylistView passes this activity to the adapter as both listeners.
 */
public class Audio472232 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean                 firstRun   = true;
    /**
     * A single ParentChecker shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker           libraryHelper = new ParentChecker();
    /**
     * Holds the last non -1 background colour from onToolbarSwatchReady, which is painted onto the
     * music controls bar.
     */
    private int                            toolbarColor;
    /**
     * The text most recently passed to setTrackTitle. Several places compare it with the no_track
     * string to decide whether a title may be overwritten, and it is saved and restored under
     * "StatusText".
     */
    private String                         statusText;
    /**
     * Read from the binder in playerConnection and cleared in onDestroy. It is null before the
     * first connection, so every use checks it first.
     */
    private AudioService                   audioService;
    /**
     * Registered with the LocalBroadcastManager in onStart and set back to null when unregistered
     * in onStop; the null check in onStart stops it being registered twice.
     */
    private AudioServiceReceiver           audioServiceReceiver;
    private boolean                        cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending intents
     * straight to AudioCacheService.
     */
    private AudioCacheService              audioCacheService;
    private SetRingtoneReceiver            setRingtoneReceiver;
    private PlaylistManagerReceiver        playlistManagerReceiver;
    private LocalBroadcastManager          localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so that a background pass cannot outlive the visible screen.
     */
    private CacheSyncTask                  cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read later by onPrepareDialog and
     * onSaveInstanceState to fill the dialog and capture its scroll offset.
     */
    private View                           trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and they survive recreation through the instance-state bundle.
     */
    int                                    trackInfoScrollY;
    String                                 trackInfoTitle;
    String                                 trackInfoAlbum;
    String                                 trackInfoArtist;
    String                                 trackInfoYear;
    String                                 trackInfoShoutcast;
    String                                 trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before showDialog(3), cleared by
     * showTrackInfo, by a cancel or by onDestroy, and saved as "GettingTrackInfo" so a fetch in
     * progress resumes after recreation.
     */
    AudioItem                              pendingItem;
    /**
     * The fetch task now running for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    InfoFetchTask                          infoTask;
    /**
     * The uri of the last live stream whose metadata fetch reported an error.
     * isDifferentFromLastHtml compares against it so that stream is shown without a new fetch, and
     * it is kept across recreation under "LastBad7Html".
     */
    volatile String                        lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It decides between a
     * manager load and a direct build in onCreate, and it enables reload in onRestart and saving
     * in onStop.
     */
    private boolean                        playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are present.
     * refreshPlaylistView and playerConnection clear it after one use.
     */
    private boolean                        autoPlayFirst;
    private boolean                        retainingInstance;
    protected RecyclerView                 recyclerView;
    protected LinearLayoutManager          layoutManager;
    /**
     * The refresh action from the options menu. It is null until the menu exists, or when the
     * refresh action was removed, and startRefreshAnimation then defers through
     * startProgressWhenReady.
     */
    private MenuItem                       refreshItem;
    /**
     * Records that the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean                        startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. Only an expandable playlist sets it.
     */
    private boolean                        needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel listeners clear it, and it
     * also chooses a zero max-age when onCreate reloads the playlist.
     */
    boolean                                showingTrackInfo;
    /**
     * The playlist the list shows. After reconciliation it can be the very object the service
     * holds, so changes to it then reach the service directly.
     */
    private Playlist                       playlist;
    private CacheBinding                   cacheHelper;
    private SeekBar                        seekBar;
    private TextView                       currentTimeView;
    private TextView                       totalTimeView;
    private TextView                       titleView;
    private ImageButton                    playButton;
    private ImageButton                    pauseButton;
    /**
     * Starts at -1 and is resolved to the player accent colour in onCreate; the share fallback
     * text passes it to PlayerTheme.getDisplayName.
     */
    int                                    themeColor;
    /**
     * The request code of the permission flow in progress: 1 for ringtone, 2 for notification, 3
     * for alarm. It is -1 when nothing is pending, and it is paired with pendingTrackIndex, the
     * playlist index the sound comes from.
     */
    private int                            pendingPermissionRequest;
    private int                            pendingTrackIndex;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType                     playerType;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast                          toast;
    /**
     * Both colours start at the same value and are replaced by applyTheme, which onCreate and
     * onToolbarSwatchReady call. activeColor tints controls in their on state; inactiveColor tints
     * the shuffle and repeat indicators when off.
     */
    private int                            activeColor;
    private int                            inactiveColor;
    /**
     * serviceBound is true after onServiceConnected. serviceBinding is true from the bindService
     * call until onStop, so onStart never binds twice while a connection is still pending.
     */
    private boolean                        serviceBound;
    private boolean                        serviceBinding;
    /**
     * These enable the context-menu actions; every one is set true in the constructor and none is
     * changed in this class.
     */
    private boolean                        ringtoneEnabled;
    private boolean                        notificationEnabled;
    private boolean                        alarmEnabled;
    private boolean                        shareEnabled;
    private boolean                        shareInMenu;
    /**
     * Flipped on each blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean                        blinkState;
    /**
     * Built in the constructor, so it posts to the thread that created the activity; showTrackInfo
     * and the fetch error path use it to change dialogs from task callbacks.
     */
    private final Handler                  handler;
    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int                            lastRotation;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * the first of playerConnection or refreshPlaylistView that has both a playlist and a service.
     */
    private int                            autoPlayTrack;
    private ServiceConnection              playerConnection;
    private ServiceConnection              cacheConnection;
    /**
     * Repeats the blink runnable built in the constructor. The Paused state starts it, and
     * startTimeBlink stops it and leaves the time visible.
     */
    private BlinkController                repeatingTask;
    /**
     * Updates the seek bar and time text once a second while the service is playing.
     */
    private Runnable                       progressRunnable;
    
    public Audio472232() {
		// The value -1 in the colour, request, index, rotation and auto-play fields means "not set
		// yet". Each feature flag starts enabled.
		this.themeColor = -1;
    	this.pendingPermissionRequest = -1;
    	this.pendingTrackIndex = -1;
    	this.playerType = PlayerType.STREAM;
    	this.toast = null;
    	this.activeColor = -536870913;
    	this.inactiveColor = -536870913;
    	this.serviceBound = false;
    	this.serviceBinding = false;
    	this.ringtoneEnabled = true;
    	this.notificationEnabled = true;
    	this.alarmEnabled = true;
    	this.shareEnabled = true;
    	this.shareInMenu = true;
    	this.blinkState = false;
    	this.handler = new Handler();
    	this.lastRotation = -1;
    	this.autoPlayTrack = -1;
    	// On connect: store the service, redraw controls, restart the blink if this playlist is
    	// paused, then reconcile the two playlists and run any pending auto-play.
    	this.playerConnection = new ServiceConnection() {
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service comes from the binder's serviceRef. If get() yields null, the checks
                // below skip every service step.
                Audio472232.this.audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
                Audio472232.this.serviceBound = true;
                Audio472232.this.updatePlaybackUi();
                if (Audio472232.this.audioService != null && Audio472232.this.isPlayingCurrentPlaylist() && Audio472232.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio472232.this.repeatingTask != null) {
                        Audio472232.this.repeatingTask.start();
                    }
                }
                // Reconciliation has three outcomes. A service with no playlist, or an empty one,
                // takes ours. A service holding the same playlist gives us its instance, so index
                // and state are shared. A service on another playlist is left alone.
                if (Audio472232.this.playlist != null && Audio472232.this.audioService != null) {
                    final Playlist playlist = Audio472232.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio472232.this.audioService.setPlaylist(Audio472232.this.playlist);
                        Audio472232.this.audioService.startIndex = 0;
                        Audio472232.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio472232.this.playlist.isSamePlaylist(playlist)) {
                        // From here on this.playlist is the service's object, so the adapter is
                        // pointed at it to draw the service's current index and state.
                        Audio472232.this.playlist = playlist;
                        Audio472232.this.audioService.startIndex = 0;
                        Audio472232.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio472232.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track from the intent wins over autoPlayFirst, and both are
                    // cleared so a later reconnect does not replay. For example, AutoPlayTrack=3
                    // calls playTrack(3), then autoPlayTrack becomes -1.
                    if (Audio472232.this.autoPlayTrack >= 0) {
                        Audio472232.this.playTrack(Audio472232.this.autoPlayTrack);
                        Audio472232.this.autoPlayTrack = -1;
                        Audio472232.this.autoPlayFirst = false;
                    }
                    else if (Audio472232.this.autoPlayFirst) {
                        Audio472232.this.playTrack(0);
                        Audio472232.this.autoPlayFirst = false;
                    }
                }
                // The indicators follow the modes stored in preferences, not the modes of
                // whichever playlist object ended up here.
                Audio472232.this.updateShuffleIndicator(Audio472232.this.getShuffleMode());
                Audio472232.this.updateRepeatIndicator(Audio472232.this.getRepeatMode());
            }
            
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. audioService keeps the last reference until onDestroy.
                Audio472232.this.serviceBound = false;
            }
        };
    	this.cacheConnection = new ServiceConnection() {
        	public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        		// Same binder pattern as the player connection. Once bound, the cache service is
        		// pointed at the shared cache file and this screen's own cache file is merged in.
        		Audio472232.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        		Audio472232.this.cacheBound = true;
        		Audio472232.this.audioCacheService.setCurrentFile("audio_cache.dat");
        		Audio472232.this.audioCacheService.mergeCache("Audio472232_cache.dat");
        	}
            
        	public final void onServiceDisconnected(final ComponentName componentName) {
        		Audio472232.this.cacheBound = false;
        		// cacheHelper is dropped with the connection so nothing keeps using a cache
        		// binding that has gone.
        		Audio472232.this.cacheHelper = null;
        	}
        };
    	this.repeatingTask = new BlinkController(new Runnable() { 	
    		public final void run() { 
    			if (Audio472232.this.currentTimeView != null) {    				
    				// With blinkState false the view is hidden first, then the flag flips, so each
    				// pair of ticks gives one hidden and one shown frame. The spacing between
    				// ticks comes from BlinkController.
    				Audio472232.this.currentTimeView.setVisibility(Audio472232.this.blinkState ? View.VISIBLE : View.INVISIBLE);
    				Audio472232.this.blinkState = !Audio472232.this.blinkState; 
    			}
    		} 
    	});
    	this.progressRunnable = new Runnable() {
    		public final void run() {
    			// The runnable reschedules itself only while isPlaying() holds, so after a pause
    			// or stop the ticks end on their own until updatePlaybackUi posts it again.
    			if (Audio472232.this.audioService != null) {
    				if (Audio472232.this.seekBar != null) {			
    					int position = Audio472232.this.audioService.getPosition();
    					// A position of -1 means the service has none. The bar then gets -1, which
    					// ProgressBar clamps to 0, and the text shows "0:00".
    					if (position != -1) {
    						Audio472232.this.seekBar.setProgress(position);
    						Audio472232.this.setCurrentTimeText(TimeFormat.format(position));
    					}
    					else {
    						Audio472232.this.seekBar.setProgress(position);
    						Audio472232.this.setCurrentTimeText("0:00");
    					}
    					if (Audio472232.this.audioService.isPlaying()) {
    						Audio472232.this.seekBar.postDelayed(Audio472232.this.progressRunnable, 1000L);
    					}
    				}
    			}
    		}
    	};
    }

	/**
	 * Builds the "listening to" text for an item. The title comes first, then any non-empty
	 * details in brackets, then the uri for shareable items. For example, title "Song", artist
	 * "A", an empty album and year "1999" give "Song (A, 1999)". With no title only the uri is
	 * used, and with neither the empty string is formatted.
	 */
	private String describeTrack(final AudioItem audioItem) {
        String soundName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                // The third detail shown is the item's year field, held in a local named genre.
                final String genre = audioItem.year;
                final boolean artistValid = artist != null && artist.length() > 0;
                final boolean albumValid = album != null && album.length() > 0;
                final boolean genreValid = genre != null && genre.length() > 0;
                // The bracket opens only when at least one detail exists. Each later detail is
                // prefixed by ", ", so the first non-empty one never gets a leading comma.
                if (artistValid || albumValid || genreValid) {
                	String withDetails = title + " (";
                	if (artistValid) {
                		withDetails = withDetails + artist;
                		if (albumValid) {
                			withDetails = withDetails + ", " + album;
                		}
                		if (genreValid) {
                			withDetails = withDetails + ", " + genre;
                		}
                	}
                	else if (albumValid) {
                		withDetails = withDetails + album;
                		if (genreValid) {
                			withDetails = withDetails + ", " + genre;
                		}
                	}
                	else if (genreValid) {
                		withDetails = withDetails + genre;
                	}
                	title = withDetails + ")";
                }
                if (audioItem.isShareable()) {
                    // The title gains a trailing space before the uri only when it is non-empty.
                    // Here it always is, because this branch requires a title.
                    soundName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    soundName = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                soundName = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, soundName);
    }
	
    /**
     * Step two of setting a sound. It records the request, then either asks for storage
     * permission, with the rationale dialog first when Android suggests one, or, if already
     * granted, starts the ringtone service at once. The permission answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestWriteStoragePermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        // This branch runs when storage write access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone (1),
                                // notification (2) and alarm (3) apart.
                                ActivityCompat.requestPermissions(Audio472232.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio472232.this.pendingPermissionRequest);
                                break;
                            }
                            // Any button other than OK abandons the flow, so the pending pair goes
                            // back to -1 and a later permission result will not act on a stale
                            // index.
                            default: {
                                Audio472232.this.pendingPermissionRequest = -1;
                                Audio472232.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio472232.this.pendingPermissionRequest = -1;
                                Audio472232.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also abandons the flow.
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio472232.this.pendingPermissionRequest = -1;
                        Audio472232.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
        }
        else {
            // Request codes map to sound types: 1 to type 1 (ringtone), 2 to type 2
            // (notification), and 3 to type 4 (alarm). Any other code starts nothing, and the
            // pending pair is cleared either way.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.startSetRingtone(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMilliSecs is passed
     * through as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.dev.app.amal.mahire.Audio472232.PlaylistManager.action.LOAD", null, this, Audio472232_PlaylistManager.class);
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472232_playlist.json");
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }
    
    /**
     * Called from a fetch task's result callback. It clears the task and pending item at once,
     * then posts to the handler, which swaps progress dialog 3 for info dialog 2 built from the
     * item and any stream info.
     */
    private void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
            	public final void run() {
            	// removeDialog discards dialog 3 rather than only hiding it, so the next info
            	// request gets a fresh progress dialog through onCreateDialog.
            	Audio472232.this.removeDialog(3);
            	String shoutcast = "";
            	// Stream details are shown only when info is present and is not the object
            	// returned by ShoutcastInfo.empty(); otherwise the title alone is used.
            	if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            		final String lineSeparator = System.getProperty("line.separator");
            		if (shoutcastInfo.getName().length() > 0) {
            			// A non-empty stream name is placed under the item title after two line
            			// separators.
            			Audio472232.this.trackInfoTitle = String.valueOf(pendingItem.title) + lineSeparator + lineSeparator + shoutcastInfo.getName();
            		}
            		else {
            			Audio472232.this.trackInfoTitle = pendingItem.title;
            		}
            		// Builds one status line per fact, joined by the platform line separator:
            		// online or offline from status, current and unique listeners, peak, maximum
            		// and bitrate.
            		shoutcast = String.valueOf(String.valueOf(String.valueOf(Audio472232.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))) + lineSeparator) + Audio472232.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + Audio472232.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + Audio472232.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + Audio472232.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            	}
            	else {
            		Audio472232.this.trackInfoTitle = pendingItem.title;
            	}
            	Audio472232.this.trackInfoShoutcast = shoutcast;
            	// Artist, album and year are always cleared here, so onPrepareDialog hides those
            	// sections. Only title, stream details and description can appear.
            	Audio472232.this.trackInfoArtist = "";
            	Audio472232.this.trackInfoAlbum = "";
            	Audio472232.this.trackInfoYear = "";
            	Audio472232.this.trackInfoDescription = pendingItem.description;
            	Audio472232.this.trackInfoScrollY = 0;
            	Audio472232.this.showingTrackInfo = true;
            	// These fields must be set before showDialog(2), because it runs onPrepareDialog,
            	// which copies them into the dialog views.
            	Audio472232.this.showDialog(2);
            	Audio472232.this.isDifferentFromLastHtml(pendingItem.uri);
                }
            });
        }
    }

	/**
	 * SHUFFLE only changes the tint and keeps whatever icon is set; every other mode also resets
	 * the icon. A missing indicator view means the layout has none, and nothing is done.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
        	return;
        }
        switch (shuffleMode) {
            default: {
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the optional message.
     */
    private void setPlaylistMode(final ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports an order different from the local one.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Preferences are where getShuffleMode reads the mode, so this write makes the new
                // mode survive restarts. commit() writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * ONE_TRACK is the only mode with the repeat-one icon. OFF and any other value use the plain
     * icon with the inactive tint.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
        	return;
        }
        switch (repeatMode) {
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service and on the local playlist, then updates the indicator,
     * stores the mode under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Both buttons share one click listener, which tells OK from Cancel through its which
     * argument. Back or outside-touch dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Exactly one of play or pause is visible. Pause shows only when the service is playing and
     * holds this screen's playlist, so playback of another playlist shows the play button here.
     * Both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(final boolean servicePlaying) {
        final boolean playing = servicePlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isDifferentFromLastHtml(final String url) {
        // A null url gives false. Any other url is "different" unless it equals the last uri that
        // failed, so a failed stream goes straight to showTrackInfo with empty info instead of
        // being fetched again.
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    private void showToast(final String text) {
        // Null or empty text shows nothing. The Toast is created once with an empty text and
        // updated after that.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Step one of setting a sound on devices that block system-settings writes. After confirmation
     * it opens the system write-settings screen for this package under request code 50, which
     * onActivityResult handles by moving on to the storage step.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio472232.this.pendingPermissionRequest = -1;
                        Audio472232.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.amal.mahire"));
                        Audio472232.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio472232.this.pendingPermissionRequest = -1;
                        Audio472232.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio472232.this.pendingPermissionRequest = -1;
                Audio472232.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Looks up the total-time view on first use and caches it; a layout without that view ignores
     * the call.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * color of -1 means "derive from the toolbar theme". activeColor keeps its previous value when no
     * toolbar theme is found. inactiveColor equals activeColor unless the toolbar theme supplies a
     * dimmed variant.
     */
    private void applyTheme(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        // The toolbar theme is resolved again here, so a supplied color still gets a secondary
        // colour derived from it when the theme exists.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.activeColor);
        }
        // Transport buttons, title and times take the active colour, while the shuffle and repeat
        // indicators start in the inactive colour; their update methods raise them to active when
        // on.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }
    
    /**
     * trackIndex is a playlist index and soundType a sound type of 1, 2 or 4 as accepted by getSoundTypeName.
     * External storage must be mounted. Live streams are refused for every type, and the phone
     * check blocks only ringtones (type 1), so notifications and alarms still work on a device
     * without telephony.
     */
    private void startSetRingtone(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // get selected item
                AudioItem itemAt = null;
                // An out-of-range index leaves itemAt null, which ends in the "could not get
                // selected item" toast and not an exception.
                if (this.playlist.isValidIndex(trackIndex)) {                	
                	itemAt = this.playlist.getItem(trackIndex);
                }
                if (itemAt != null) {
                    if (itemAt.type.isLiveStream()) {
                        // if stream, show toast and return
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhoneAvailable()) {
                        if (soundType == 1) {
                            // if phone is unavailable, show toast and return
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // start service to set ringtone
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's asset folder and the sound type go to
                    // SetRingtoneService as extras. Its result is broadcast as RINGTONE_SET or
                    // ERROR, which SetRingtoneReceiver listens for.
                    intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", itemAt);
                    intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Starts one playlist index. It needs an adapter item at that index and a bound service;
     * otherwise only the local current index moves. The service gets this playlist and a play
     * intent carrying the index, and it is bound if not yet bound.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // recyclerView is set in onCreate, so this method relies on onCreate having run.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem itemAt = null;
        if (playlistAdapter != null) {
            itemAt = playlistAdapter.getItem(currentIndex);
        }
        if (itemAt != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi treat the title as unknown and
            // rewrite it from the service's now-playing text.
            this.titleView = null;
            // playTrack can run before the connection exists. Binding here makes
            // onServiceConnected refresh the controls; an existing binding refreshes them
            // directly.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }
    
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a sound type to its display name: 1 is ringtone, 2 is notification sound, 4 is alarm
     * sound. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        int resId = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }
    
    /**
     * Stores the text before touching the view, so statusText is right even when no title view
     * exists yet.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * Hands the manager an unfilled playlist carrying the current modes, then asks it to fill the
     * playlist from the four resource arrays and save it to the JSON file. The refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dev.app.amal.mahire.Audio472232.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio472232_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio472232/playlist_901942_532887_472232";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The playlist is handed over through a static setter before the intent is sent, so the
        // manager sees this playlist when it handles EXPAND.
        Audio472232_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472232_track_files);
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472232_track_titles);
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472232_track_descriptions);
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472232_track_types);
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472232_playlist.json");
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Shows this.playlist in the list. The adapter is created on the first call and only given the
     * new playlist later. The scroll position saved by savePlaybackState is restored, then any
     * pending auto-play runs.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio472232);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row saved in onPause or before a refresh, so
            // the list reopens where it was left.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay fires only when the service is stopped, or is paused on a different
            // playlist, so it never interrupts audio from this playlist. autoPlayTrack is cleared
            // even when nothing was played.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With neither kind of auto-play pending there is nothing to start; autoPlayFirst
                // is already false here.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }
    
    /**
     * A named preferences file holds the shuffle and repeat modes. The activity's own
     * getPreferences file holds the list scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dev.app.amal.mahire.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored name defaults to OFF, so whenever preferences exist the result comes from them.
     * The playlist and service fallbacks are reached only if getSharedPreferences yields null. A
     * stored string that is not a RepeatMode name makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        RepeatMode enumValue = null;
        if (prefs != null) {
            enumValue = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (enumValue != null) {
            return enumValue;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }
    
    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
     */
    private ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        ShuffleMode enumValue = null;
        if (prefs != null) {
            enumValue = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (enumValue != null) {
            return enumValue;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible. For example, if row 7 is
     * the first fully visible row, listIndex becomes 7. With a playlist present it also stores its
     * playback state name and current index.
     */
    private void savePlaybackState() {
    	if (this.layoutManager == null) {
    		return;
    	}
    	int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    	if (position == RecyclerView.NO_POSITION) {
    		position = 0;
    	}
    	final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor edit = preferences.edit();
    		if (edit != null) {
    			edit.putInt("listIndex", position);
    			if (this.playlist != null) {
    				edit.putString("playerState", this.playlist.playbackState.name());
    				edit.putInt("currentTrack", this.playlist.getCurrentIndex());
    			}
    			edit.commit();
    		}
    	}
    }
    
    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * The write-settings permission only exists from Android 6.0 (API 23); earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as available. PHONE_TYPE_NONE is a device without
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * When the menu item already exists its action view is expanded now. Otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    /**
     * Also clears the deferred request, so a menu built later will not start an animation that
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The seek bar is
     * fetched again on every call because onStop drops it.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or it shows no_track. A title set by a broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(time);
                    final int duration = this.audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    this.setTotalTimeText(totalTime);
                    // Starts the once-a-second progress ticks, which keep rescheduling themselves
                    // while playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. A user drag seeks only when the service
                // holds this playlist, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio472232.this.audioService != null) {
                            if (Audio472232.this.isPlayingCurrentPlaylist()) {
                                Audio472232.this.audioService.seekTo(progress);
                            }
                            Audio472232.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // The service is absent or on another playlist, so the controls reset to an idle
            // state, the blink stops and the list redraws without a current track.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.startTimeBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Gives the manager this.playlist through its static setter, then requests a save to the JSON
     * file. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dev.app.amal.mahire.Audio472232.PlaylistManager.action.SAVE", null, this, Audio472232_PlaylistManager.class);
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472232_playlist.json");
        Audio472232_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stops the blinking and leaves the current-time view visible. It only acts once
     * currentTimeView has been looked up.
     */
    private void startTimeBlink() {
        if (this.repeatingTask != null && this.currentTimeView != null) {
            this.repeatingTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // hands the new playlist to the service, keeping the current track and playback state
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // At call time this.playlist may already be the new playlist, as in
                // PlaylistManagerReceiver. A service already holding that instance skips the index
                // work and only gets its state copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A service on a different playlist keeps it, and the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at that index is still
                    // the service's current item. Otherwise the item is looked up in the new
                    // playlist, by item first and then by uri. For example, a track at index 4
                    // that moved to index 6 gets index 6.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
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
                // The new playlist inherits the service's playback state so paused or playing is
                // shown correctly on it.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Runs also when the service had no playlist at all, so it always ends up holding the
            // new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    @Override 
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the long-press menu for a row. The group id encodes the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The item id carries the row position, and
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem itemAt = this.playlist.getItem(position);
        if (itemAt != null) {
            contextMenu.setHeaderTitle(itemAt.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is left out on devices without telephony, matching the check in
        // startSetRingtone.
        if (this.ringtoneEnabled && this.isPhoneAvailable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio472232_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker about the parent screen, passing "material".
        return Audio472232.libraryHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the flow resumes at
        // the storage step with the saved request; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    // handles the music control buttons
    @Override
    public void onClick(final View view) {
        // Handles the music control buttons. Prev and next go to the service when it holds this
        // playlist; otherwise they only move the local current index and redraw the list. Shuffle
        // toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the service this playlist first, then asks it to play the
                    // current index, which is 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int extra = 0;
                    if (this.playlist != null) {
                        extra = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", extra);
                    intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // No service is on this playlist, so moving the local index and redrawing is
                    // enough. The change takes effect when play is pressed.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(TrackAdvance.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    // change mode
                    this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // change mode					
                    this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final RepeatMode repeatMode = this.getRepeatMode();
                // A mode outside the three known ones leaves the setting unchanged.
                switch (repeatMode) {
                    default: {
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Runs the chosen context-menu action. Ids -1 and unknown groups go to super. Groups 1 to 4
     * and 6 come from onCreateContextMenu, and groups 11 to 19 are matched in the inner switch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            default: {
                switch (groupId) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    // Group 11 downloads a non-live, downloadable item and then plays it. A play
                    // intent for the index is wrapped in a PendingIntent and handed to the cache
                    // service, which fires it once the download is done.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem itemAt = this.playlist.getItem(itemId);
                            if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // Android treats PendingIntents with equal intents and codes as
                                // one, so distinct codes keep earlier ones from being reused.
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = itemAt.title;
                                final Intent intent = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, this, AudioService.class);
                                // add playlist item index
                                intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", itemId);
                                // add player type
                                intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    // add playlist id
                                    intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID", playlist.id);
                                }
                                // add playlist manager prefix
                                intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX", Audio472232_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    // add title
                                    intent.putExtra("com.dev.app.amal.mahire.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio472232_PlaylistManager.createLoadIntent(this, "Audio472232_playlist.json");
                                // add playlist load intent
                                intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pend = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pend != null) {
                                    // send intent to cache service
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(itemAt.uri, false, true, pend);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", itemAt.uri);
                                        cacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
                                        // add pendingintent to cache to play after caching
                                        cacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT", pend);
                                        this.startService(cacheIntent);
                                    }
                                    // The break ends up at the analytics calls after the inner
                                    // switch and then returns true.
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 12 queues a download without auto-play, directly on a bound cache
                    // service or by intent otherwise.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem itemAt = this.playlist.getItem(itemId);
                            if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    // enqueue cache download
                                    this.audioCacheService.enqueueDownload(itemAt.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", itemAt.uri);
                                    cacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);
                                    this.startService(cacheIntent);                                	
                                }
                            }
                        }
                        return true;
                    }
                    // Group 13 cancels a download and needs a bound cache service; without one
                    // nothing happens.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem itemAt = this.playlist.getItem(itemId);
                            if (itemAt != null) {
                                this.audioCacheService.cancelDownload(itemAt.uri);
                            }
                        }
                        return true;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    // Groups 16 and 17 pause or stop, but only when the chosen row is the current
                    // track of the playlist the service holds.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                        return true;
                    }
                    // Group 18 resets progress. On the current track the service also seeks to 0.
                    // With a cache service the stored progress for the row's url becomes 0, and
                    // the list redraws only if something was reset.
                    case 18: {
                        boolean progressReset = false;
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                }
                                progressReset = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    }
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem itemAt = this.playlist.getItem(itemId);
                            if (itemAt != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(itemAt.uri);
                                }
                                else {
                                    final Intent deleteIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", itemAt.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        return true;
                    }
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Groups 1 to 3 set a sound. Where settings can't be written, the write-settings step
            // runs first; otherwise the flow goes straight to the storage-permission step under
            // the same code.
            case 1: {
                if (!this.ringtoneEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestWriteStoragePermission(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestWriteStoragePermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestWriteStoragePermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            // Share uses describeTrack for the row, falling back to a text naming the player theme
            // when that is empty. Missing items or a missing playlist only show a toast.
            case 4: {
                if (!this.shareEnabled) {
                    return true;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        String shareText = this.describeTrack(itemAt);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, PlayerTheme.getDisplayName(this, this.themeColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }
                return true;
            }
            // Info stores the item and opens progress dialog 3; onPrepareDialog for dialog 3 then
            // starts the matching fetch.
            case 6: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem itemAt = this.playlist.getItem(itemId);
                if (itemAt != null) {
                    itemAt.type.isLiveStream();
                    this.pendingItem = itemAt;
                    this.showDialog(3);
                }
                return true;
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters. The controls are inflated before their buttons are looked up, and the
        // recycler and layout manager exist before any path can call refreshPlaylistView.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio472232_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id. A failed inflation hides the
            // stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent colour is resolved once, while themeColor is still -1.
        if (this.themeColor == -1) {
            this.themeColor = PlayerTheme.resolveAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog text, flags and title after recreation. A saved pending item means a
        // fetch was running, so a restored playlist load is treated like one with the info dialog
        // open.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Only a busy expansion shows the refresh animation.
        if (Audio472232_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio472232_track_types, R.array.Audio472232_track_files);
                // On recreation needRefreshAction and playlistExpandable already came from the
                // bundle, so they are computed only on a fresh launch.
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio472232_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio472232_track_types, R.array.Audio472232_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliSecs = 0L;
                // The max age is 0 while a track-info dialog is open or being restored, and one
                // day (86 400 000 ms) otherwise.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMilliSecs = 86400000L;
                }
                this.loadPlaylist(maxAgeMilliSecs);
            }
            else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // stored modes and shown at once, with no manager round trip.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio472232/playlist_901942_532887_472232";
                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio472232_track_files, R.array.Audio472232_track_titles, R.array.Audio472232_track_descriptions, R.array.Audio472232_track_types);
                withTracks.expandMode = ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme derive colours from the toolbar theme; onToolbarSwatchReady may
        // apply a swatch colour later.
        this.applyTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and dialog 3 shows fetch progress; their contents are set in
        // onPrepareDialog, which runs each time they are shown.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio472232.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio472232.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and discards dialog 3, so
                        // its result never opens the info dialog.
                        if (Audio472232.this.infoTask != null) {
                            Audio472232.this.infoTask.cancel(true);
                            Audio472232.this.infoTask = null;
                            Audio472232.this.pendingItem = null;
                            Audio472232.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed. Refresh is kept only for
        // expandable playlists, and a deferred refresh animation starts once its item exists.
        if (this.shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the options menu. done=false passes the item on to super as well, which the shuffle
     * items and unknown ids rely on, and so do the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean done;
        switch (itemId) {
            case R.id.goto_current_track: {
                // This action always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                done = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    done = true;
                    break;
                }
                done = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    done = true;
                    break;
                }
                done = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    done = true;
                    break;
                }
                done = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // While the service has a track, the share text is built from the service's
                // now-playing text plus the current item's uri when shareable. Otherwise the local
                // current item is described. If both give nothing, the theme display name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                        	text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, PlayerTheme.getDisplayName(this, this.themeColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                done = true;
                break;
            }
            default: {
                done = false;
                break;
            }
        }
        if (!done) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and playback state current before the
        // screen can be stopped or destroyed.
        this.savePlaybackState();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance, so it is true
        // only during a configuration-change teardown.
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the saved fields into the view. Each section's heading, rule and text
        // are hidden together when its field is empty, and an empty title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio472232.this.trackInfoScrollY);
                                }
                            }); 
                        }
                        return;
                    }
                }
                else {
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
                return;
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DialogListener() {
                            public final void onResult(final ShoutcastInfo shoutcastInfo) {
                            	Audio472232.this.showTrackInfo(item, shoutcastInfo);
                            }
                            public final void onError(final String url, final int code) {
                            	// The failing uri is recorded so the next info request for that
                            	// stream skips the fetch.
                            	Audio472232.this.lastBadHtml = item.uri;
                            }
                        });
                        this.infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                final DetailsCallback callback = new DetailsCallback() {
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                    	Audio472232.this.showTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // An asset inside a playlist folder is opened by its folder-relative path.
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder uses the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                	Audio472232.this.removeDialog(3);
                                	if (item.title != null && item.title.length() > 0) {
                                    	Audio472232.this.setTrackTitle(item.title);                                		
                                	}
                                	else {
                                		Audio472232.this.setTrackTitle("");
                                	}
                                	Audio472232.this.showingTrackInfo = false;
                                }
                            });
                        }
                        return;
                    }
                }
                final UrlInfoTask urlTask = new UrlInfoTask(callback);
                this.infoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no pending item, as after a restore where none was saved, the progress dialog
            // is simply closed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                    	Audio472232.this.removeDialog(3);
                    	Audio472232.this.showingTrackInfo = false;
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu entry for the stored shuffle mode and the entry for the stored repeat
     * mode, with repeat_mode_off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checked_id;
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    checked_id = R.id.shuffle_mode_off;
                }
                else {
                    checked_id = R.id.shuffle_mode_on;	
                }
                item = subMenu.findItem(checked_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checked_id = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
					case ALL_TRACKS: {
						checked_id = R.id.repeat_mode_all;
						break;
					}
                    default:
						break;
					case OFF:
						break;
					case ONE_TRACK: {
						checked_id = R.id.repeat_mode_single;
					}
                }
                item = subMenu.findItem(checked_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 start sound types 1, 2 and 4 once the first result is granted. A denial
        // does nothing.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        // The pending pair is cleared after every permission result, granted or not, and for codes
        // this class does not handle.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist, the manager's last status decides the work.
        // EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio472232_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being torn down for a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is shown; otherwise the last
        // stored trackInfoScrollY is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind still pending from an earlier start is not repeated;
        // onStop clears both after unbinding.
        if (!this.serviceBound && !this.serviceBinding) {
        	this.serviceBinding = true;
        	final Intent intent = new Intent("com.dev.app.amal.mahire.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
        	this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so start/stop pairs never register one twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever is known now; the connection callback redraws them
        // again once the service is bound.
        this.updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file itself.
        if (this.playlistExpandable && !Audio472232_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, and both flags are reset so onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // Cached views are dropped so the next start looks them up again; updatePlaybackUi and the
        // Stopped broadcast depend on this.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means no swatch color, so the background stays. foregroundColor goes to applyTheme, where -1 also
        // means "derive from the toolbar theme".
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(foregroundColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Provides the layout for the base activity to inflate.
     */
    @Override
    protected void setContentView() {
    	this.setContentView(R.layout.audio_main);
    }

    /**
     * Turns playback broadcasts from the service into UI updates. Broadcasts are ignored while the
     * service holds another playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if(!Audio472232.this.isPlayingCurrentPlaylist()) {
            	return;
            }
            
            if("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action)) {
                String state  = intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");
                intent.getIntExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing: 
                	if (audioService != null) {                			
                		Audio472232.this.setTrackTitle(audioService.getNowPlayingText());
                	}
                	Audio472232.this.updatePlayPauseButtons(true);
                	startTimeBlink();
                	if(seekBar != null) {
                		seekBar.setProgress(0);
                	}
                	setCurrentTimeText("0:00");
                	break;
                case Stopped:
                    // The seek bar is looked up again because onStop clears the cached one.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                	Audio472232.this.updatePlayPauseButtons(false);
                	startTimeBlink();
            		// A real title is cleared on stop, while a title already showing no_track is
            		// kept.
            		if (statusText != null && !statusText.equals(Audio472232.this.getString(R.string.no_track))) {
            			setTrackTitle("");
            		}
                	break;
                case Playing:
                    Audio472232.this.updatePlaybackUi();
                    Audio472232.this.updatePlayPauseButtons(true);
                    Audio472232.this.startTimeBlink();
            		break;
                // Paused starts the blinking time; Playing and Preparing stop it through
                // startTimeBlink.
                case Paused:
					Audio472232.this.updatePlayPauseButtons(false);
					if (repeatingTask != null) {
						repeatingTask.start();
					}
					break;
                default: 
                    break;
                }                	
                // Every state change redraws the list so rows show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio472232.this.setCurrentTimeText(TimeFormat.format(position));
                }            	
            }
            else if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                 String trackTitle = intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
                 // Empty text shows no_track. Text arriving while the service is stopped and a
                 // real title is shown clears the title instead, matching the Stopped case.
                 if (trackTitle == null || trackTitle.length() == 0) {
                     trackTitle = Audio472232.this.getString(R.string.no_track);
                 }
                 else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio472232.this.getString(R.string.no_track))) {
                     trackTitle = "";
                 }
                 Audio472232.this.setTrackTitle(trackTitle);
            }
            else if ("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
                if (message != null) {
                	Audio472232.this.setTrackTitle(message);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's playlist with the stored modes,
            // reconcile it with the service and redraw the list and indicators. LOADED also saves
            // it and restarts the blink for a paused service.
            if ("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean pushToService = true;
                // This must be computed before this.playlist is replaced below. pushToService is true only
                // when the service is bound and either has no playlist or is on the old local
                // playlist, which decides whether the fresh playlist is pushed to the service.
                if (Audio472232.this.audioService == null || Audio472232.this.audioService.getPlaylist() != null && !Audio472232.this.audioService.getPlaylist().isSamePlaylist(Audio472232.this.playlist)) {
                    pushToService = false;
                }
                final RepeatMode repeatMode = Audio472232.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio472232.this.getShuffleMode();
                final Playlist currentPlaylist = Audio472232_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Stored modes override those in the loaded playlist, so the user's shuffle
                    // and repeat choices survive a reload.
                    Audio472232.this.playlist = currentPlaylist;
                    Audio472232.this.playlist.repeatMode = repeatMode;
                    Audio472232.this.playlist.shuffleMode = shuffleMode;
                    Audio472232.this.syncServicePlaylist(Audio472232.this.playlist);
                    Audio472232.this.refreshPlaylistView();
                    Audio472232.this.updateShuffleIndicator(Audio472232.this.getShuffleMode());
                    Audio472232.this.updateRepeatIndicator(Audio472232.this.getRepeatMode());
                    // The playlist is saved back as soon as it is loaded.
                    Audio472232.this.savePlaylist();
                    if (pushToService) {
                        Audio472232.this.audioService.setPlaylist(Audio472232.this.playlist);
                        Audio472232.this.audioService.startIndex = 0;
                    }
                    Audio472232.this.updatePlaybackUi();
                    if (Audio472232.this.audioService != null && Audio472232.this.isPlayingCurrentPlaylist() && Audio472232.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio472232.this.repeatingTask != null) {
                        Audio472232.this.repeatingTask.start();
                    }
                }
            }
            else if ("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion, and its result
                // arrives as PLAYLIST_EXPANDED.
                Audio472232.this.expandPlaylist();
            }
            else if ("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same push rule as for LOADED, computed before this.playlist is replaced. Saving
                // is not requested here because the expand request already asked the manager to
                // save after expanding.
                boolean pushToService = true;
                if (Audio472232.this.audioService == null || Audio472232.this.audioService.getPlaylist() != null && !Audio472232.this.audioService.getPlaylist().isSamePlaylist(Audio472232.this.playlist)) {
                    pushToService = false;
                }
                final RepeatMode repeatMode = Audio472232.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio472232.this.getShuffleMode();
                final Playlist currentPlaylist = Audio472232_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio472232.this.playlist = currentPlaylist;
                    Audio472232.this.playlist.repeatMode = repeatMode;
                    Audio472232.this.playlist.shuffleMode = shuffleMode;
                    Audio472232.this.syncServicePlaylist(Audio472232.this.playlist);
                    Audio472232.this.refreshPlaylistView();
                    Audio472232.this.updateShuffleIndicator(Audio472232.this.getShuffleMode());
                    Audio472232.this.updateRepeatIndicator(Audio472232.this.getRepeatMode());
                    if (pushToService) {
                        Audio472232.this.audioService.setPlaylist(Audio472232.this.playlist);
                        Audio472232.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist, so the refresh
                // action never spins forever.
                Audio472232.this.stopRefreshAnimation();
            }
            else if (!"com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.dev.app.amal.mahire.Audio472232.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
                    if (stringExtra == null) {
                        return;
                    }
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; a missing
                    // extra returns early.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio472232.this.stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action);
        }
    }
    
    /**
     * Brings each playlist item's cache entry in line with the files on disk and with the
     * service's playback. It returns whether any entry changed, so onPostExecute can redraw the
     * list. The activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio472232 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    final AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
            }
            else {
                // Storage and network availability are read once per pass, so every item in one
                // pass is judged against the same conditions.
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean connected = NetworkUtils.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service holds another playlist, AudioItem.empty() is compared
                        // against each row, and samePlaylist false keeps the playing-state block
                        // below from running.
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            final String url = itemAt.uri;
                            final boolean sameTrackAs = itemAt.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(url);
                                // An entry marked available whose file no longer exists, or cannot
                                // be checked because storage is gone, is marked unavailable.
                                if (item.available) {
                                    boolean found = false;
                                    Label_0288:
                                    {
                                        // A file counts as present only when storage is available,
                                        // the entry has a non-empty file name and that path
                                        // exists.
                                        if (storageAvailable && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            final File file = new File(this.activity.audioCacheService.getPath(item.fileName));
                                            if (file.exists()) {
                                                found = true;
                                                break Label_0288;
                                            }
                                        }
                                        found = false;
                                    }
                                    if (!found) {
                                        this.activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    Label_0362:
                                    {
                                        if (storageAvailable && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            final File file = new File(this.activity.audioCacheService.getPath(item.fileName));
                                            if (file.exists()) {
                                                found = true;
                                                break Label_0362;
                                            }
                                        }
                                        found = false;
                                    }
                                    if (found) {
                                        this.activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // Queued downloads are queued again only while connected and only
                                // for downloadable non-live items; without a connection they stay
                                // queued.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(itemAt.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrackAs)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. This happens even when it has no cache entry
                            // yet.
                            if (samePlaylist && sameTrackAs) {
                                // if a track is currently playing, set appropriate cache state
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem itemAt = this.activity.playlist.getItem(j);
                        if (itemAt != null) {
                            final String url = itemAt.uri;
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(url);
                                if (item.available) {
                                    boolean found = false;
                                    Label_0745:
                                    {
                                        if (storageAvailable && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            final File file = new File(this.activity.audioCacheService.getPath(item.fileName));
                                            if (file.exists()) {
                                                found = true;
                                                break Label_0745;
                                            }
                                        }
                                        found = false;
                                    }
                                    if (found) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(url, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean found = false;
                                    Label_0817:
                                    {
                                        if (storageAvailable && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            final File file = new File(this.activity.audioCacheService.getPath(item.fileName));
                                            if (file.exists()) {
                                                found = true;
                                                break Label_0817;
                                            }
                                        }
                                        found = false;
                                    }
                                    if (found) {
                                        this.activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an entry was changed, since the unchanged
                                // cases continue before this line.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result reaches onPostExecute, which redraws the list only when it is
            // true and the task was not cancelled.
            return new Boolean(changed);
        }
    }
    
}
