/*
 * Shows one screen's audio playlist in a RecyclerView above a player bar, and drives playback by
 * binding to AudioService and sending it play, pause, stop, previous and next intents. The
 * playlist is either built on the spot from resource arrays, or, when those arrays need expanding,
 * loaded, expanded and saved by the started service Audio472227_PlaylistManager. That service
 * reports back by local broadcast, and PlaylistManagerReceiver then adopts the list, syncs it to
 * AudioService and refreshes the adapter. AudioServiceReceiver keeps the seek bar, time labels,
 * title and play/pause buttons in step with service broadcasts, but only while the service holds
 * this same list. Shuffle and repeat choices live in a named preferences file and are mirrored
 * into both this activity's list and the service's list. Service binding and receiver registration
 * happen in onStart and are undone in onStop, and a ringtone request is carried across permission
 * dialogs in pendingStorageRequest and pendingRingtoneType.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for the player buttons registered in onCreate and the row
 * click and context-menu listener handed to PlaylistAdapter, so user input arrives through
 * onClick, onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Audio472227 extends AndromoActivity
			implements View.OnClickListener,
							PlaylistAdapter.ItemClickListener,
							PlaylistAdapter.ContextMenuListener {

	// Dialog ids
	private static final int TRACK_INFO = 2;
	/**
	 * These ids go to showDialog. onCreateDialog builds the dialog for each id, onPrepareDialog
	 * fills it, and preparing GETTING_TRACK_INFO is what starts the metadata fetch whose result
	 * opens TRACK_INFO.
	 */
	private static final int GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was parked before the screen opened.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Permission request codes, one per ringtone target
	private static final int SET_AS_RINGTONE = 1;
	/**
	 * Each value is used in two ways: as the runtime-permission request code and as the selector
	 * that checkStorageAndSetRingtone and onRequestPermissionsResult map to a RingtoneManager
	 * type.
	 */
	private static final int SET_AS_NOTIFICATION_SOUND = 2;
	private static final int SET_AS_ALARM_SOUND = 3;

	// Context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * Context item ids carry the row position, so onContextItemSelected switches on these group
	 * ids to pick the action and reads the row from getItemId.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_RESUME = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * The list shown by the adapter. It is null until built in onCreate or delivered by the
	 * playlist manager, and is replaced wholesale on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
	 */
	private Playlist playlist;

	private static boolean sessionStarted = true;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is outstanding, so onStart does not bind twice before
	 * onServiceConnected; onStop unbinds when either this or serviceBound is set and clears both.
	 */
	private boolean serviceBinding = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * When set, the service connection and refreshAdapter start track 0 once both a playlist and a
	 * service exist; each of those paths clears it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resource arrays describe a list that the playlist manager must expand.
	 * It chooses between loading through the manager and building in onCreate, and controls
	 * whether onStop saves and onRestart reloads the list.
	 */
	private boolean playlistExpandable;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;
	private CacheUpdateTask cacheUpdateTask;
	private boolean cacheServiceBound;

	private CacheBinding trackInfoPlayer;
	private View trackInfoView;
	/**
	 * The track-info fields below hold the dialog's text and scroll offset, so onPrepareDialog can
	 * refill a rebuilt dialog and onSaveInstanceState can carry them across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running metadata fetch for the info dialog; it is cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	InfoFetchTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch failed. isNewBadHtml compares against it so
	 * that stream is shown with empty stats instead of being fetched again straight away. It is
	 * volatile so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, and on recreation its
	 * presence makes onCreate load the playlist with a zero max age and lets onPrepareDialog
	 * restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu. showRefreshProgress records a spinner
	 * request made before then so the menu can replay it. needRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean showRefreshProgress;
	private boolean needRefreshAction;

	/**
	 * -1 means not yet resolved. onCreate fills it from the theme accent, and the share code
	 * passes it to PlayerTheme.getDisplayName for the fallback text.
	 */
	int defaultColor = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once
	 * by whichever of onServiceConnected or refreshAdapter first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * activeColor tints the transport buttons, the labels and an enabled shuffle or repeat
	 * indicator; inactiveColor tints the indicators when their mode is off. applyThemeColors
	 * recomputes both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * One toast is reused by showToast, so quick taps on shuffle or repeat replace its text
	 * instead of queueing a toast for each tap.
	 */
	private Toast infoToast = null;

	/**
	 * These flags gate which context items onCreateContextMenu offers and which ones
	 * onContextItemSelected acts on; all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio472227_activity_title);
	}

	/**
	 * When the service connects, this takes it from the binder, refreshes the controls, hands over
	 * or adopts the playlist, and then runs any pending autoplay.
	 */
	@SuppressWarnings("CanBeFinal")
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)(binder.serviceRef.get());
			serviceBound = true;
			// updatePlayerControls runs before the null check below because it checks audioService
			// itself and falls back to the idle display.
			updatePlayerControls();

			if (audioService != null) {
				// A paused track of this list restarts the blinking time label, the same thing the
				// Paused state broadcast does while the receiver is registered.
				if (isPlayingThisPlaylist() &&
						(audioService.getPlaybackState() ==
										AudioService.PlaybackState.Paused)) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// An absent or empty service list is replaced with this one. When the service
				// already holds the same list, this activity adopts the service's instance
				// instead, so both share one object and the adapter shows the service's current
				// index.
				Playlist whosePlaylist = audioService.getPlaylist();
				if ((whosePlaylist == null) || (whosePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(whosePlaylist)) {
					playlist = whosePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter =
											(PlaylistAdapter)recyclerView.
																getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(whosePlaylist);
					}
				}

				// A track requested by the launch intent takes priority over autoPlayPending. Both
				// are cleared after use so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are drawn from the stored preferences, not from the service's modes.
			updateShuffleIndicator(getPlaylistModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, this points it at "audio_cache.dat" as the current file and
	 * then calls mergeCache with this screen's own cache file name.
	 */
	@SuppressWarnings("CanBeFinal")
	private ServiceConnection cacheServiceConnection =
									new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)(binder.serviceRef.get());
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio472227_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The info player reference is dropped together with the cache service it belongs to.
			trackInfoPlayer = null;
		}
	};

	// Toggles the current-time label while playback is paused
	private BlinkController blinkTask =
							new BlinkController(new Runnable() {
		// visible starts false, so the first call hides the label; each later call flips it.
		// stopBlinking forces the label back to visible when blinking ends.
		private boolean visible = false;

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(((this.visible)?
												View.VISIBLE : View.INVISIBLE));
				this.visible = !this.visible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks change dialogs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Polls the service once a second while it plays. It reposts itself after each update and
	 * stops as soon as isPlaying is false, so updatePlayerControls has to start it again. A
	 * position of -1 means none is known: it still goes to the seek bar, which clamps it to the
	 * minimum, and the label shows 0:00.
	 */
	private Runnable progressUpdater =
							new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager =
					LocalBroadcastManager.getInstance(Audio472227.this);

		setToolbarTitle(R.string.Audio472227_activity_title);

		// The player bar is a ViewStub. Inflating it with NO_ID keeps whatever id the inflated
		// layout's root declares instead of replacing it with the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, and every lookup is null-checked,
		// so a layout without one of the controls still works.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView is used here and later without a null check, so the content layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager =
				new LinearLayoutManager(Audio472227.this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = PlayerTheme.resolveAccentColor(Audio472227.this);
		}

		boolean resuming = false;
		// Restores the fields written by onSaveInstanceState. The key strings must match that
		// method exactly, including "LastBad7Html".
		if (savedInstanceState != null) {
			this.showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem =
								(AudioItem)savedInstanceState.
											getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				resuming = true;
			}

			this.trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText =
					savedInstanceState.getString("StatusText");
			// The saved title text is put back at once, so the bar shows the previous title until
			// the service connects and refreshes it.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.showRefreshProgress =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
		// so a rotation does not start the requested track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the playlist manager is already loading or expanding, this instance only waits for
		// its broadcast. Otherwise it decides here how to obtain the list.
		if (!Audio472227_PlaylistManager.
				isLoadingOrExpanding(Audio472227.this)) {
			this.playlistExpandable =
					Playlist.isExpandable(Audio472227.this,
										  R.array.Audio472227_track_types,
										  R.array.Audio472227_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours, the oldest saved list accepted. The max age drops to 0
				// when the info dialog was showing or a fetch was pending at recreation.
				long maxAge = 86400000L;
				if (showingTrackInfo || resuming) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A list that needs no expansion is built directly from the four resource arrays
				// with the stored shuffle and repeat modes, and the class name is used as its id.
				Playlist.PlaylistExpander expander =
									new Playlist.PlaylistExpander(Audio472227.this);

				expander.name = "Audio472227/playlist_901942_532887_472227";
				expander = expander.fromResources(
												Audio472227.this,
												R.array.Audio472227_track_files,
												R.array.Audio472227_track_titles,
												R.array.Audio472227_track_descriptions,
												R.array.Audio472227_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistModePref();
				expander.repeatMode = getRepeatModePref();
				expander.id = Audio472227.this.getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start the expandable flag is computed here; after recreation it was
			// already restored from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable =
						Playlist.isExpandable(Audio472227.this,
										R.array.Audio472227_track_types,
										R.array.Audio472227_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Shows the refresh spinner while an expansion runs. Before the options menu exists
			// this only records the request.
			if (Audio472227_PlaylistManager.
								isExpanding(Audio472227.this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(Audio472227.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
																getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the toolbar theme's foreground color.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio472227.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than maxAge. The
	 * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent =
			new Intent("com.dev.app.amal.mahire.Audio472227.PlaylistManager.action.LOAD",
				null, Audio472227.this, Audio472227_PlaylistManager.class);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
						"Audio472227_playlist.json");
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
								this.pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
							this.showingTrackInfo);
		// The scroll offset is read only while the info dialog shows. Otherwise the key is left
		// out and onCreate's getInt default of 0 applies.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
										this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle",
									this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
									this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
									this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
									this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
									this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
									this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
									this.showRefreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction",
									this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
									this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning from the write-settings screen: if writing is now allowed and a request is parked,
	 * it continues with the storage check. If writing is still not allowed, the parked request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
															Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					if (this.pendingStorageRequest != -1) {
						if (this.pendingRingtoneType != -1) {
							checkStorageAndSetRingtone(this.pendingStorageRequest,
													   this.pendingRingtoneType);
						}
					}
				}
				else {
					this.pendingStorageRequest = -1;
					this.pendingRingtoneType = -1;
				}
				break;
			}

			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the screen comes back after being stopped, an expandable list is refreshed. Status
		// EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour max age, and
		// any other status leaves the list alone.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
						Audio472227_PlaylistManager.getStatus(Audio472227.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(Audio472227.this);

		// The bind intent carries the START action and a player type of 0. Binding is
		// asynchronous, so everything that needs the service happens again in onServiceConnected.
		if ((!this.serviceBound) && (!serviceBinding)) {
			this.serviceBinding = true;

			Intent startIntent = new Intent("com.dev.app.amal.mahire.audio.action.START",
											null, Audio472227.this, AudioService.class);
			startIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// all three, so every start ends up with exactly one registration of each.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioServiceReceiver,
													   filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver =
				new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
														filter);
			}
		}

		// Without a service yet this shows the idle state; with the reference kept from an earlier
		// start it redraws from the service.
		updatePlayerControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position and the playlist's playback state every time the screen loses
	 * focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is written back through the manager unless the manager is already
		// saving or expanding.
		if (this.playlistExpandable) {
			boolean savingOrExpanding =
							Audio472227_PlaylistManager.
												isSavingOrExpanding(Audio472227.this);
			if (!savingOrExpanding) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding is also needed while a bind is still pending, because bindService was already
		// called with this connection.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped, so the next updatePlayerControls and setTrackTitle look them
		// up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the spinner and clears the pending request, so nothing shows again until
		// something asks for it.
		hideRefreshProgress();
	}

	/**
	 * Cancels any running info fetch before destruction so its callback does not post dialog
	 * changes to this activity.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A vibrantColor of -1 keeps the player bar's background. darkMutedColor is passed on
	 * unchanged, and -1 there makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor,
										int darkMutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(darkMutedColor);
	}

	/**
	 * activeColor comes from the argument, or for -1 from the toolbar theme's foreground, and
	 * stays unchanged if the theme attribute is missing. inactiveColor starts equal to it and is
	 * derived through getSecondaryColor when the theme exists. Transport buttons and text get
	 * activeColor; both indicators get inactiveColor until updateShuffleIndicator and
	 * updateRepeatIndicator retint them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(Audio472227.this,
														R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeColor = ThemeUtils.getForegroundColor(
										ThemeUtils.wrapTheme(Audio472227.this, themeId));
			}
		}
		else {
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.resolveResourceId(Audio472227.this,
													R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(
										ThemeUtils.wrapTheme(Audio472227.this, themeId),
										this.activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is enabled it is pinned to the toolbar with its share icon; otherwise the
		// item is removed.
		boolean showShare = this.shareActionEnabled;
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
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

		// The refresh item is kept only when a refresh action is needed, and a spinner requested
		// before the menu existed is shown now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.showRefreshProgress) {
				showRefreshProgress();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Each time the menu opens, this checks the submenu entries that match the stored modes. Any
	 * shuffle mode other than SEQUENTIAL checks "on", and an unmatched repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemID = (getPlaylistModePref() == Playlist.ShuffleMode.SEQUENTIAL)?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemID = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatModePref();
				switch (mode) {
					case OFF:
					default: {
						itemID = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						itemID = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						itemID = R.id.repeat_mode_all;
						break;
					}
				}
				item = subMenu.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				// Share text is chosen in order. First comes the service's now-playing text,
				// skipped when it equals the no-track string, followed by the current item's URI
				// when that item is shareable. Next comes this list's current item through
				// buildTrackLabel. Last comes a default line naming the player. Example:
				// now-playing "Song" with a shareable item gives the listening_to text for "Song",
				// a space, then the URI.
				String shareBody = "";
				Intent playingIntent = null;
				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0)) {
						if (!title.equals(getString(R.string.no_track))) {
							shareBody = getString(R.string.listening_to,
														title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (shareBody.length() > 0) {
								shareBody += " ";
							}
							shareBody += currentItem.uri;
						}
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareBody = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				if (shareBody.length() == 0) {
					shareBody = getString(R.string.listening_to,
											PlayerTheme.
												getDisplayName(Audio472227.this, this.defaultColor));
				}

				playingIntent =	new Intent(android.content.Intent.ACTION_SEND);
				playingIntent.setType("text/plain");
				playingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(playingIntent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// The repeat choices apply only when a playlist exists; otherwise the item falls
			// through to the base class.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// This entry always answers with the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(Audio472227.this,
							   R.string.no_current_track,
							   Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding, because the expanded list goes
				// through refreshAdapter, which scrolls back to the saved listIndex.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop: {
				// Stop is sent as an intent using the action name the service supplies; without a
				// bound service the item is still marked handled.
				if (this.audioService != null) {
					Intent	intent =
							new Intent(audioService.getStopAction(), null,
												Audio472227.this, this.audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands this list to the service and starts it at the list's current index, or 0
		// without a list. With no bound service the tap does nothing.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;

				Intent	intent =
						new Intent(this.audioService.getPlayAction(), null,
									Audio472227.this, this.audioService.getClass());
				intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX",
								(this.playlist != null)? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null,
										Audio472227.this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null,
										Audio472227.this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// While the service holds this list, previous and next go to the service. Otherwise
			// only the list's current index moves and the rows redraw, so the next play starts
			// from there.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null,
										Audio472227.this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio472227.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null,
										Audio472227.this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.advance(Playlist.TrackAdvance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio472227.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE according to the stored preference and
			// announces the new state.
			if (getPlaylistModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
			switch (getRepeatModePref()) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio472227.this);
		}

		return true;
	}

	/**
	 * These hold a parked ringtone request across dialogs and the settings screen: the SET_AS_*
	 * code and, in pendingRingtoneType, the row position. -1 means none, and each path that
	 * completes or abandons the request resets both.
	 */
	private int pendingStorageRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Parks the request first so the callbacks can resume it. Without storage permission it either
	 * shows an explanation, when the system says a rationale is due, whose OK then requests
	 * permission with the parked code, or requests permission directly. The answer arrives in
	 * onRequestPermissionsResult. With permission already held, it sets the sound at once and
	 * clears the parked pair.
	 */
	private void checkStorageAndSetRingtone(int requestCode, int itemIndex) {
		this.pendingStorageRequest = requestCode;
		this.pendingRingtoneType = itemIndex;

		int rc = ContextCompat.checkSelfPermission(Audio472227.this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ((rc != PackageManager.PERMISSION_GRANTED)) {
			boolean requestPermission = true;
			boolean rationale = ActivityCompat.
							shouldShowRequestPermissionRationale(Audio472227.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rationale) {
				requestPermission = false;
				showPermissionDialog(getString(R.string.file_save_permission_request),
										new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								String[] permissions =
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE};
								ActivityCompat.
									requestPermissions(Audio472227.this, permissions,
													   pendingStorageRequest);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingStorageRequest = -1;
								pendingRingtoneType = -1;
								break;
							}

							default: {
								pendingStorageRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingStorageRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			}

			if (requestPermission) {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.
						requestPermissions(Audio472227.this, permissions, requestCode);
			}
		}
		else {
			// The request code picks the RingtoneManager type; an unknown code does nothing except
			// clear the parked request.
			switch (requestCode) {
				case SET_AS_RINGTONE: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case SET_AS_NOTIFICATION_SOUND: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case SET_AS_ALARM_SOUND: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					break;
				}
			}

			this.pendingStorageRequest = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Maps the request code back to a RingtoneManager type and uses the row parked in
	 * pendingRingtoneType. A denial or an empty result array, which Android returns for an
	 * interrupted request, does nothing. Both parked fields are cleared for every code, including
	 * codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case SET_AS_RINGTONE: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						int itemIndex = this.pendingRingtoneType;
						setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}

			case SET_AS_NOTIFICATION_SOUND: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						int itemIndex = this.pendingRingtoneType;
						setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}

			case SET_AS_ALARM_SOUND: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						int itemIndex = this.pendingRingtoneType;
						setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingStorageRequest = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Expands the list in the playlist manager. The manager's static slot gets a template playlist
	 * carrying name, modes and id, and the intent carries the four resource array ids and the file
	 * name. SAVE_AFTER_EXPANDING asks the manager to write the result to the same file that
	 * loadPlaylist reads. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent	intent =
			new Intent("com.dev.app.amal.mahire.Audio472227.PlaylistManager.action.EXPAND", null,
										getApplicationContext(),
										Audio472227_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
									new Playlist.PlaylistExpander(Audio472227.this);

		expander.name = "Audio472227/playlist_901942_532887_472227";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistModePref();
		expander.repeatMode = getRepeatModePref();
		expander.id = Audio472227.this.getClass().getName();

		// The template is stored before the intent is sent, so it is already in place when the
		// service handles EXPAND.
		Audio472227_PlaylistManager.
							setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio472227_track_files);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio472227_track_titles);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio472227_track_descriptions);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio472227_track_types);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
						"Audio472227_playlist.json");
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The playlist itself goes through the manager's static current-playlist slot, the same slot
	 * expandPlaylist and the load broadcasts use; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent	intent =
				new Intent("com.dev.app.amal.mahire.Audio472227.PlaylistManager.action.SAVE",
							null, Audio472227.this,
							Audio472227_PlaylistManager.class);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
						"Audio472227_playlist.json");
		Audio472227_PlaylistManager.
										setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, as listIndex in this
	 * activity's private preferences, plus the playlist's playback state name and current index.
	 * commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int itemIndex = layoutManager.
					findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);

					if (playlist != null) {
						editor.putString("playerState",
										  this.playlist.playbackState.name());
						editor.putInt("currentTrack",
										this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved listIndex. With both a playlist and a service present, autoplay can start the
	 * launch-intent track, or track 0 when autoPlayPending is set.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(
									new PlaylistAdapter(
												Audio472227.this,
												this,
												this,
												this.playlist,
												R.layout.audio_list_row_audio472227));
			}
			else {
				PlaylistAdapter adapter =
										(PlaylistAdapter)this.recyclerView.
																	getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int itemIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(itemIndex);
				}
			}

			if ((this.playlist != null) && (this.audioService != null)) {
				if (this.autoPlayTrack >= 0) {
					Playlist playerPlaylist = this.audioService.getPlaylist();
					boolean samePlaylist =
							this.playlist.isSamePlaylist(playerPlaylist);
					// A requested track starts only when the service is stopped, or is paused on
					// another list. A paused track of this same list is not restarted.
					if ((this.audioService.isStopped()) ||
							(this.audioService.isPaused() && !samePlaylist)) {
						playTrackAt(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				}
				else if (this.autoPlayPending) {
					Playlist playerPlaylist = this.audioService.getPlaylist();
					boolean samePlaylist =
							this.playlist.isSamePlaylist(playerPlaylist);
					if ((this.audioService.isStopped()) ||
							(this.audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
				}
				else {
					// With no autoplay request pending, this returns early and autoPlayPending
					// stays as it is.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist playerPlaylist = this.audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.checkConsistency();
				// If the service already holds this activity's own instance, the new list is taken
				// as it is. A different list in the service ends the method without a handover.
				// For the same list, the service's current track is looked up in the new list.
				if (!playerPlaylist.isSameInstance((Object)this.playlist)) {
					if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only when its item matches the service's
					// current item. Otherwise the item is searched for in the new list, first by
					// equality and then by URL. Example: the service list says index 3 but is
					// playing item B, which sits at position 5 in the new list, so the new list's
					// index becomes 5.
					int index = playerPlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(playerPlaylist.getItem(index),
												this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, meaning the item was not found, leaves the new list's own
					// current index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so the state stored in the
				// list matches the service.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * A named preferences file, separate from the activity-private one used by getPreferences. It
	 * holds PLAYLIST_MODE and REPEAT_MODE and is shared with anything that opens the same name.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.dev.app.amal.mahire.AudioActivity",
									Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with SEQUENTIAL as the default and converts it with valueOf, which
	 * throws IllegalArgumentException for a name that matches no constant. Because valueOf never
	 * returns null, the fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getPlaylistModePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String name =
					prefs.getString("PLAYLIST_MODE",
										Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the current icon and
	 * tints it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tintColor;
			switch (mode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = this.inactiveColor;
					break;
				}

				case SHUFFLE: {
					tintColor = this.activeColor;
					break;
				}

				default: {
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this list and to the service's list. Turning shuffle on reshuffles this
	 * list, and reshuffles the service's list only when its order differs from this list's or
	 * there is no local list. The mode is then stored for getPlaylistModePref and a non-empty
	 * message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
	                            String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist playerPlaylist = null;
		if (this.audioService != null) {
			playerPlaylist = this.audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!playerPlaylist.hasSameOrder(this.playlist)) {
						playerPlaylist.shuffle();
					}
				}
				else {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Same lookup as getPlaylistModePref, with OFF as the default and the same valueOf rule.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String name =
					prefs.getString("REPEAT_MODE",
										Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon, and
	 * ALL_TRACKS shows the plain icon; both enabled modes end tinted with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tintColor;
			switch (mode) {
				case OFF: {
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = this.inactiveColor;
					break;
				}

				case ONE_TRACK: {
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = this.activeColor;
					break;
				}

				case ALL_TRACKS: {
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.resolveColor(Audio472227.this,
													R.attr.colorPrimary));
					tintColor = this.activeColor;
					break;
				}

				default: {
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and this list through its field. The indicator,
	 * the stored preference and the optional toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Creates the toast once with empty text and then only changes its text, so each message
	 * replaces the previous one; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.infoToast == null) {
				this.infoToast = Toast.makeText(Audio472227.this,
												"", Toast.LENGTH_SHORT);
			}
			if (this.infoToast != null) {
				this.infoToast.setText(message);
				this.infoToast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; Back or a
	 * touch outside the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio472227.this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			show();
	}

	/**
	 * Parks the request and then explains why it is needed. OK opens the system write-settings
	 * screen for the package named in the URI literal, under WRITE_SETTINGS_REQUEST_CODE, so
	 * onActivityResult picks the request up again. Cancel, Back or an outside touch drop it.
	 */
	private void requestWriteSettingsPermission(int requestCode,
															int itemIndex) {
		this.pendingStorageRequest = requestCode;
		this.pendingRingtoneType = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri packageUri = Uri.parse("package:com.dev.app.amal.mahire");
						intent.setData(packageUri);
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingStorageRequest = -1;
						pendingRingtoneType = -1;
						break;
					}

					default: {
						pendingStorageRequest = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingStorageRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Managed dialogs are built once per id and cached. removeDialog discards the cached instance,
	 * so GETTING_TRACK_INFO is rebuilt for each fetch, while onPrepareDialog runs on every
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO: {
				LayoutInflater inflater =
						LayoutInflater.from(Audio472227.this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				this.trackInfoView =
								inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
									new AlertDialog.Builder(Audio472227.this).
											setIcon(R.mipmap.ic_launcher).
											setView(this.trackInfoView).
											setPositiveButton(android.R.string.ok,
														new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
																	int id) {
													showingTrackInfo = false;
												}
											}).
											setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													showingTrackInfo = false;
												}
											});
				dialog = builder.create();
				break;
			}

			case GETTING_TRACK_INFO: {
				ProgressDialog progress =
						new ProgressDialog(Audio472227.this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item, so no info
				// dialog opens afterwards.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progress;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * TRACK_INFO is filled only while showingTrackInfo is set. The title gets a placeholder when
	 * empty, and each of artist, album, year, stream stats and description shows its heading,
	 * divider and text only when the value is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO: {
				if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
					TextView textView =
							(TextView)this.trackInfoView.
										findViewById(R.id.title_text);
					if (textView != null) {
						String title = this.trackInfoTitle;
						if ((title == null) || (title.length() == 0)) {
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					View headerView =
								this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView =
								this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)this.trackInfoView.
									findViewById(R.id.artist_text);
					if ((this.trackInfoArtist == null) ||
						(this.trackInfoArtist.length() == 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headerView =
							this.trackInfoView.findViewById(R.id.album_heading);
					lineView =
							this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)this.trackInfoView.
								findViewById(R.id.album_text);
					if ((this.trackInfoAlbum == null) ||
						(this.trackInfoAlbum.length() == 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headerView =
							this.trackInfoView.findViewById(R.id.year_heading);
					lineView =
							this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.
										findViewById(R.id.year_text);
					if ((this.trackInfoYear == null) ||
						(this.trackInfoYear.length() == 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headerView =
							this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView =
							this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.
									findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast == null) ||
						(this.trackInfoShoutcast.length() == 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headerView =
							this.trackInfoView.findViewById(R.id.description_heading);
					lineView =
							this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.
									findViewById(R.id.description_text);
					if ((this.trackInfoDescription == null) ||
						(this.trackInfoDescription.length() == 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after
							// layout has given the scroll view its content. It is restored only
							// when a description is shown.
							final ScrollView scrollView =
									(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}

			// Preparing the progress dialog starts the fetch for pendingTrackInfoItem. A live
			// stream fetches stream stats unless the same URL failed last time, in which case the
			// info shows at once without stats. Other items read from the asset file or the URL,
			// and the callback shows the item's own title and description with empty stats.
			case GETTING_TRACK_INFO: {
				if (this.pendingTrackInfoItem != null) {
					final AudioItem item = this.pendingTrackInfoItem;
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							this.pendingTrackInfoItem = item;
							MetadataFetchTask.DialogListener callback =
													new MetadataFetchTask.DialogListener() {
								@Override
								public void onResult(ShoutcastInfo metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String sourceUrl, int code) {
									// A failed fetch records the URL, so the next request for the
									// same stream skips fetching, and it closes the progress
									// dialog.
									lastBadHtml = sourceUrl;
									removeDialog(GETTING_TRACK_INFO);
									pendingTrackInfoItem = null;
								}
							};

							MetadataFetchTask mTask =
									new MetadataFetchTask(callback);
							this.trackInfoTask = mTask;
							mTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						this.pendingTrackInfoItem = item;
						DetailsCallback callback =
											new DetailsCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};

						if (item.isAsset()) {
							AssetInfoTask mTask = new AssetInfoTask(callback);
							this.trackInfoTask = mTask;

							AssetFileDescriptor afd = null;
							try {
								String asset = item.uri;
								// Assets live under the playlist's folder when one is set.
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = (this.playlist != null)?
													this.playlist.folder : null;
								if ((folder != null) && (!"".equals(folder))) {
									asset = folder + "/" + asset;
								}
								afd = getAssets().openFd(asset);
								mTask.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();

								this.trackInfoTask = null;
								this.pendingTrackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							UrlInfoTask mTask = new UrlInfoTask(callback);
							this.trackInfoTask = mTask;
							mTask.execute(item.uri);
						}
					}
				}
				else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml. Example: after "u1" failed, "u1"
	 * gives false and "u2" gives true; null always gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew = false;
		if (url != null) {
			isNew = (!url.equals(this.lastBadHtml));
		}

		return isNew;
	}

	/**
	 * Clears the fetch state at once, then does the UI work on the main thread through uiHandler.
	 * It removes the progress dialog, fills the info fields and shows TRACK_INFO. Stats are built
	 * only when info is not the shared empty instance, compared by reference. Artist, album and
	 * year are blanked, so their rows stay hidden.
	 */
	private void showTrackInfo(final AudioItem item,
									final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (uiHandler == null) {
			return;
		}

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(GETTING_TRACK_INFO);

				String shoutcastInfo = "";
				if ((info != null) && (info != ShoutcastInfo.empty())) {
					String title = info.getName();
					String separator = System.getProperty("line.separator");
					// A non-empty station name goes under the item title after two line
					// separators. The stats text is five lines: online or offline status, current
					// and unique listeners, peak, maximum and bitrate.
					if (title.length() > 0) {
						trackInfoTitle =
								item.title +
								separator + separator + title;
					}
					else {
						trackInfoTitle = item.title;
					}

					shoutcastInfo = getString(
								(info.status != 0)? R.string.metadata_status_online :
												 R.string.metadata_status_offline) +
									separator +
									getString(R.string.metadata_current_listeners,
														info.currentListeners,
														info.uniqueListeners) +
									separator +
									getString(R.string.metadata_peak_listeners,
														info.peakListeners) +
									separator +
									getString(R.string.metadata_max_listeners,
														info.maxListeners) +
									separator +
									getString(R.string.metadata_bitrate,
														info.bitrate);
				}
				else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(TRACK_INFO);

				isNewBadHtml(item.uri);
			}
		});
	}

	/**
	 * Does not look at playback state: it is true whenever the bound service holds a list that
	 * isSamePlaylist accepts, whether that list is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((this.audioService != null) &&	(this.playlist != null)) {
			Playlist playerPlaylist =
						this.audioService.getPlaylist();
			return this.playlist.isSamePlaylist(playerPlaylist);
		}

		return false;
	}

	/**
	 * A missing telephony service counts as a phone; otherwise any phone type other than NONE
	 * does. The ringtone option is offered and accepted only when this is true.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager =
					(TelephonyManager)getSystemService(
											Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		int phoneType = telephonyManager.getPhoneType();
		return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it leaves the flag
	 * true so onCreateOptionsMenu shows the spinner later; the flag ends false once the spinner is
	 * shown.
	 */
	private void showRefreshProgress() {
		boolean deferProgress = true;
		if (this.refreshMenuItem != null) {
			deferProgress = false;
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
		this.showRefreshProgress = deferProgress;
	}

	/**
	 * Clears the deferred request too, so a menu built later does not show the spinner.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.showRefreshProgress = false;
	}

	/**
	 * Redraws the player bar from the service. With this list in the service, the seek bar is
	 * enabled and given the duration as its maximum, times are filled, polling starts while
	 * playing, and user drags seek. Otherwise everything returns to the idle state and the rows
	 * redraw.
	 */
	private void updatePlayerControls() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is taken from the service only when the view was dropped, nothing
					// was shown yet, or the no-track text is showing, so text already set by a
					// broadcast is not overwritten.
					if ((this.trackTitleView == null) ||
										(this.statusText == null) ||
										(this.statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					duration = audioService.getDuration();
					String durationText = (duration != -1)?
											TimeFormat.format(duration) : "0:00";
					setTotalTimeText(durationText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
										new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
														int progress, boolean fromUser) {
						// Only user drags seek. The poller's setProgress calls report fromUser as
						// false, so they never feed back into seekTo.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Blinking is stopped only once the time label has been looked up, and the label is left
	 * visible.
	 */
	private void stopBlinking() {
		if ((this.blinkTask != null) &&
													(this.currentTimeView != null)) {
			this.blinkTask.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The label is looked up lazily and cached; it stays null, and the text is dropped, if the
	 * layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText mirrors what the title shows; it is saved across recreation and compared with the
	 * no-track text elsewhere.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Play and pause swap visibility. Playing counts only for this list, so while another list
	 * plays the play button stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingThisPlaylist());

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A negative position, meaning no row, is ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the list's current index, then reads the item through the adapter; when the adapter has
	 * no item at that position, nothing is sent. The service gets this list and a PLAY intent with
	 * the index. trackTitleView is dropped so updatePlayerControls reloads the title. When not
	 * bound, the same intent is used to bind, so the controls update on connect.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =
			(adapter != null)? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);

				Intent	intent =
						new Intent(this.audioService.getPlayAction(),
										null, Audio472227.this,
										this.audioService.getClass());
				intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX",
									position);

				startService(intent);
				this.trackTitleView = null;
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(intent, audioServiceConnection,
									Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Each item's id is the row position, which onContextItemSelected reads back. A row with a
	 * null item still gets the sound and share entries under a generic header.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_GROUP_TRACK_INFO, position,
												0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneMenuEnabled) {
					if (isCellularPhone()) {
						menu.add(CONTEXT_GROUP_RINGTONE, position,
												0, R.string.audio_context_menu_ringtone);
					}
				}
				if (this.notificationMenuEnabled) {
					menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position,
												0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					menu.add(CONTEXT_GROUP_ALARM_SOUND, position,
												0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled) {
					menu.add(CONTEXT_GROUP_SHARE, position,
											0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * An item id of -1 carries no row, so it goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Parks the item and shows the progress dialog; onPrepareDialog then starts the actual
			// fetch.
			case CONTEXT_GROUP_TRACK_INFO: {
				if (this.playlist != null) {
					AudioItem audioItem =
								this.playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackInfoItem = audioItem;
						showDialog(Audio472227.GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_RESUME: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the service holds this list and isCurrent accepts the
			// position.
			case CONTEXT_GROUP_PAUSE: {
				if (this.audioService != null) {
					boolean canPause = false;
					if (this.playlist != null) {
						Playlist playerPlaylist = this.audioService.
																		getPlaylist();
						if (this.playlist.isSamePlaylist(playerPlaylist)) {
							if (this.playlist.isCurrent(position)) {
								canPause = true;
							}
						}
					}
					if (canPause) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent	intent =
								new Intent(this.audioService.getPauseAction(), null,
									Audio472227.this,
									this.audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}

			case CONTEXT_GROUP_STOP: {
				boolean canStop = false;
				if (this.audioService != null) {
					if (this.playlist != null) {
						Playlist playerPlaylist = this.audioService.
																getPlaylist();
						if (this.playlist.isSamePlaylist(playerPlaylist)) {
							if (this.playlist.isCurrent(position)) {
								canStop = true;
							}
						}
					}
					if (canStop) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent	intent =
								new Intent(this.audioService.getStopAction(), null,
									Audio472227.this,
									this.audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}

			// For the row the service is on, the service seeks to 0 and the cached progress for
			// the URL is reset when the cache service is bound. For any other row, only the cached
			// progress is reset, which needs the cache service. Rows redraw only when something
			// changed.
			case CONTEXT_GROUP_RESET_POSITION: {
				boolean update = false;
				if (this.audioService != null) {
					if (this.playlist != null) {
						Playlist playerPlaylist = this.audioService.getPlaylist();
						if (this.playlist.isSamePlaylist(playerPlaylist) &&
								this.playlist.isCurrent(position)) {
							update = true;
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								String url = this.playlist.getUrl(position);
								this.audioCacheService.setProgress2(url, 0);
							}
						}
						else if (this.audioCacheService != null) {
							String url = this.playlist.getUrl(position);
							this.audioCacheService.setProgress2(url, 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter adapter =
											recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;
			}

			// Only downloadable items that are not live streams are accepted. The download gets a
			// PendingIntent that plays this row through AudioService, carrying the playlist id,
			// the manager's action prefix, the title and a second PendingIntent that reloads the
			// saved list. Each PendingIntent gets its own IdGenerator request code so they stay
			// distinct. Without a bound cache service, the same request goes out as a DOWNLOAD
			// intent.
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						boolean streaming = audioItem.type.
																isLiveStream();
						if (audioItem.isDownloadable() && (!streaming)) {
							int autoplayId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;

							Intent	autoplayIntent =
									new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null,
												Audio472227.this,
												AudioService.class);
							autoplayIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX",
													position);
							autoplayIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								autoplayIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID",
														playlist.id);
							}
							autoplayIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX",
													Audio472227_PlaylistManager.getActionPrefix());
							if ((title != null) && (!title.isEmpty())) {
								autoplayIntent.putExtra("com.dev.app.amal.mahire.extra.TITLE", title);
							}

							Intent	loadIntent =
										Audio472227_PlaylistManager.createLoadIntent(Audio472227.this,
																						"Audio472227_playlist.json");
							autoplayIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT",
													PendingIntent.getService(Audio472227.this,
																		 IdGenerator.next(),
																		 loadIntent,
																		 0));
							PendingIntent autoplayPendingIntent =
													PendingIntent.getService(Audio472227.this,
																			autoplayId,
																			autoplayIntent,
																			0);
							if (autoplayPendingIntent != null) {
								String url = audioItem.uri;
								boolean download = false;

								if (this.audioCacheService != null) {
									this.audioCacheService.download(
																	url,
																	download,
																	true,
																	autoplayPendingIntent);
								}
								else {
									Intent	intent =
										new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(),
														AudioCacheService.class);
									intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI",
													url);
									intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY",
														true);
									intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT",
													autoplayPendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								String message =
									getString(R.string.
												error_unable_to_start_audio_service);
								Toast.makeText(Audio472227.this, message,
												Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}

			// Queues the download without autoplay, directly when the cache service is bound and
			// by intent otherwise; live streams and items that cannot be downloaded are skipped.
			case CONTEXT_GROUP_DOWNLOAD: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						boolean streaming = audioItem.type.
																isLiveStream();
						if (audioItem.isDownloadable() && (!streaming)) {
							if (this.audioCacheService != null) {
								String url = audioItem.uri;
								this.audioCacheService.enqueueDownload(url);
							}
							else {
								Intent	intent =
									new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(),
														AudioCacheService.class);
								intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI",
												audioItem.uri);
								intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY",
													false);
								startService(intent);
							}
						}
					}
				}
				break;
			}

			// Cancelling works only through a bound cache service; otherwise the selection does
			// nothing.
			case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
				if (this.playlist != null) {
					if (this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String url = audioItem.uri;
							this.audioCacheService.cancelDownload(url);
						}
					}
				}
				break;
			}

			// Deletes the cached copy of the item's URL, directly or through a DELETE intent when
			// the cache service is not bound.
			case CONTEXT_GROUP_DELETE: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							String url = audioItem.uri;
							this.audioCacheService.deleteCache(url);
						}
						else {
							Intent	intent =
								new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE",
														null, getApplicationContext(),
														AudioCacheService.class);
							intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI",
												audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			// Write-settings permission is checked first. When it is granted, the storage check
			// follows; otherwise the request is parked and the settings screen is offered.
			case CONTEXT_GROUP_RINGTONE: {
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStorageAndSetRingtone(Audio472227.SET_AS_RINGTONE,
														position);
					}
					else {
						requestWriteSettingsPermission(Audio472227.SET_AS_RINGTONE,
														position);
					}
				}
				break;
			}

			case CONTEXT_GROUP_NOTIFICATION_SOUND: {
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStorageAndSetRingtone(Audio472227.SET_AS_NOTIFICATION_SOUND,
														position);
					}
					else {
						requestWriteSettingsPermission(Audio472227.SET_AS_NOTIFICATION_SOUND,
														position);
					}
				}
				break;
			}

			case CONTEXT_GROUP_ALARM_SOUND: {
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStorageAndSetRingtone(Audio472227.SET_AS_ALARM_SOUND,
														position);
					}
					else {
						requestWriteSettingsPermission(Audio472227.SET_AS_ALARM_SOUND,
														position);
					}
				}
				break;
			}

			// Shares the row's label. A missing item or missing list becomes a toast and nothing
			// is sent.
			case CONTEXT_GROUP_SHARE: {
				if (this.shareMenuEnabled) {
					Intent playingIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String shareBody = buildTrackLabel(audioItem);
							if (shareBody.length() == 0) {
								shareBody = getString(R.string.listening_to,
												PlayerTheme.getDisplayName(Audio472227.this,
																		 this.defaultColor));
							}

							playingIntent = new Intent(android.content.Intent.ACTION_SEND);
							playingIntent.setType("text/plain");
							playingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
						}
						else {
							String message =
								getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(Audio472227.this, message,
											Toast.LENGTH_LONG).show();
						}
					}
					else {
						String message =
									getString(R.string.error_no_playlist);
						Toast.makeText(Audio472227.this, message,
										Toast.LENGTH_LONG).show();
					}

					if (playingIntent != null) {
						startActivity(playingIntent);
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Handled groups return true even when their conditions failed, so the base class never
		// sees them.
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value; the callers here pass only the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeNameId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				typeNameId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				typeNameId = R.string.notification_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException(
								"Invalid type: " + ringtoneType);
			}
		}

		return getString(typeNameId);
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when the row is a live stream, or
	 * for the phone ringtone on a device without telephony. Otherwise SetRingtoneService does the
	 * work, given the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String	storageState =
					Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			String	ringtoneName = getRingtoneTypeName(ringtoneType);
			String message =
				getString(R.string.unable_to_set_no_external_storage,
											ringtoneName);
			Toast.makeText(Audio472227.this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null) {
			AudioItem audioItem =
						(this.playlist.isValidIndex(position))?
										this.playlist.getItem(position) : null;
			if (audioItem != null) {
				boolean streaming =
							audioItem.type.isLiveStream();
				if (streaming) {
					String ringtoneName = getRingtoneTypeName(ringtoneType);
					String message =
							getString(R.string.unable_to_set_live_stream,
										ringtoneName);
					Toast.makeText(Audio472227.this, message, Toast.LENGTH_LONG).show();
				}
				else if (!isCellularPhone() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					int messageId = R.string.unable_to_set_ringtone_on_wifi;
					Toast.makeText(Audio472227.this, messageId, Toast.LENGTH_LONG).show();
				}
				else {
					Intent	intent =
								new Intent(Audio472227.this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER",
											this.playlist.folder);
					intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				String message =
					getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(Audio472227.this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message =
							getString(R.string.error_no_playlist);
			Toast.makeText(Audio472227.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the title followed by the artist, album and year that are present, in parentheses and
	 * separated by commas, then the URI when the item is shareable. Without a title the bare URI
	 * is used. Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
	 * The result is always wrapped in the listening_to string, even when the text is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String text = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean	haveArtist = ((artist != null) &&
									  (artist.length() > 0));
				boolean	haveAlbum = ((album != null) &&
									 (album.length() > 0));
				boolean	haveYear = ((year != null) &&
									(year.length() > 0));

				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				else {
					text = title;
				}

				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	// Reconciles the cache service's entries with the files on disk and the player state
	final class CacheUpdateTask extends AsyncTask
															<Object, Object, Object> {
		/**
		 * Must be set before execute, because doInBackground reads it without a null check.
		 */
		Audio472227 activity;

		/**
		 * For each row with a cache entry, an available entry whose file is missing, or whose
		 * storage check fails, is marked unavailable. An unavailable DOWNLOADED entry becomes
		 * available if its file exists and returns to NONE if not. With a service bound, QUEUED
		 * entries are queued again while the network is up, and stale PLAYING or STREAMING marks
		 * become STOPPED. The loop stops early when the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			AudioCacheService cacheService = null;
			boolean audioChanged = false;

			if ((this.activity.playlist != null) &&
							(this.activity.audioCacheService != null)) {
				cacheService = this.activity.audioCacheService;
				boolean wifiStatus = NetworkUtils.isStorageAvailable();
				boolean networkStatus = NetworkUtils.isNetworkAvailable();
				if (this.activity.audioService != null) {
					AudioItem currentItem =
										AudioItem.empty();
					// When the service plays another list, currentItem stays AudioItem.empty(), so
					// no row counts as current.
					boolean samePlaylist =
							this.activity.playlist.isSamePlaylist(this.
																	activity.audioService.
																							getPlaylist());
					if (samePlaylist) {
						currentItem = this.activity.
											audioService.getCurrentItem();
					}

					int itemCount =	this.activity.playlist.size();
					int i;

					for (i = 0; (i < itemCount) && (!this.isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							// A row is current only when it matches the service's item; when the
							// service plays another list, the empty item matches no row.
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.hasEntry(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.available) {
									boolean cacheExists = false;
									// When the storage check fails, no file is looked for and
									// cacheExists stays false, so the entry is treated as missing.
									if (wifiStatus) {
										if (this.activity.audioCacheService != null) {
											String fileName = cacheItem.fileName;
											if ((fileName != null) && (fileName.length() > 0)) {
												String path =
												this.activity.audioCacheService.getPath(fileName);
												File file = new File(path);
												cacheExists = file.exists();
											}
										}
									}
									if (!cacheExists) {
										cacheService.setAvailable(
															url, false);
										audioChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheExists = false;
										if (wifiStatus) {
											if (this.activity.audioCacheService != null) {
												String fileName = cacheItem.fileName;
												if ((fileName != null) && (fileName.length() > 0)) {
													String path =
													this.activity.audioCacheService.getPath(fileName);
													File file = new File(path);
													cacheExists = file.exists();
												}
											}
										}
										if (cacheExists) {
											cacheService.setAvailable(
																url, true);
										}
										else {
											cacheService.setStatus(
														url, CacheItem.CacheState.NONE);
										}
										audioChanged = true;
									}
								}

								CacheItem.CacheState	cacheState =
																cacheItem.state;
								if (networkStatus &&
									(cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										boolean streaming =
												item.type.isLiveStream();
										if (!streaming) {
											cacheService.enqueueDownload(item.uri);
										}
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										 (cacheState == CacheItem.CacheState.STREAMING)) {
									// Only the service's current row of this list may keep a
									// PLAYING or STREAMING mark; every other row is set to
									// STOPPED.
									if ((!samePlaylist) || (!isCurrent)) {
										cacheService.setStatus(url,
																CacheItem.CacheState.STOPPED);
										audioChanged = true;
									}
								}
							}

							// The current row's mark is rebuilt from the service: STREAMING or
							// PLAYING while playing, depending on isStreaming, or PAUSED while
							// paused.
							if (samePlaylist) {
								if (isCurrent) {
									boolean playerStatus =
												this.activity.audioService.isPlaying();
									if (playerStatus) {
										playerStatus =
											this.activity.audioService.isStreaming();
										if (playerStatus) {
											cacheService.setStatus(url,
																	CacheItem.CacheState.STREAMING);
										}
										else {
											cacheService.setStatus(url,
																	CacheItem.CacheState.PLAYING);
										}
										audioChanged = true;
									}
									else if (this.activity.audioService.isPaused()) {
										cacheService.setStatus(url,
																CacheItem.CacheState.PAUSED);
										audioChanged = true;
									}
								}
							}
						}
					}
				}
				else {
					int itemCount =	this.activity.playlist.size();
					int i;
					for (i = 0; (i < itemCount) && (!this.isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.hasEntry(url)) {
								CacheItem cacheItem =
											cacheService.getItem(url);
								if (cacheItem.available) {
									boolean cacheExists = false;
									if (wifiStatus) {
										if (this.activity.audioCacheService != null) {
											String fileName = cacheItem.fileName;
											if ((fileName != null) && (fileName.length() > 0)) {
												String path =
												this.activity.audioCacheService.getPath(fileName);
												File file = new File(path);
												cacheExists = file.exists();
											}
										}
									}
									if (!cacheExists) {
										cacheService.setAvailable(
															url, false);
										audioChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheExists = false;
										if (wifiStatus) {
											if (this.activity.audioCacheService != null) {
												String fileName = cacheItem.fileName;
												if ((fileName != null) && (fileName.length() > 0)) {
													String path =
													this.activity.audioCacheService.getPath(fileName);
													File file = new File(path);
													cacheExists = file.exists();
												}
											}
										}
										if (cacheExists) {
											cacheService.setAvailable(
																url, true);
										}
										else {
											cacheService.setStatus(url,
																CacheItem.CacheState.NONE);
										}
										audioChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (this.activity.playlist != null) {
					cacheService = this.activity.audioCacheService;
				}
			}

			// The result reports whether any entry changed, so onPostExecute can skip the redraw.
			return new Boolean(audioChanged);
		}

		/**
		 * Back on the main thread, the rows redraw only when an entry changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			if (!this.isCancelled()) {
				boolean changed = ((Boolean)result).booleanValue();
				if (changed) {
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter adapter =
										this.activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,	Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,	Intent intent) {
			String action = intent.getAction();
			if (!"com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,	Intent intent) {
			String	action = intent.getAction();
			// isPlaying is computed against the old list, before the replacement. It is true when
			// the service has no list or holds the same one, and false when there is no service,
			// so the service calls below never run without one. The loaded list takes the stored
			// modes, is synced to the service before refreshAdapter so any autoplay sees the new
			// list there, and is then saved back through the manager.
			if ("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean	isPlaying = false;
				if (audioService != null) {
					Playlist playerPlaylist = audioService.getPlaylist();
					isPlaying = (playerPlaylist == null) ||
								playerPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getPlaylistModePref();
				Playlist loadedPlaylist =
							Audio472227_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getPlaylistModePref());
					updateRepeatIndicator(getRepeatModePref());

					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerControls();
					// Resumes blinking when this list is paused, matching the Paused broadcast.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() ==
																	AudioService.PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean	isPlaying = false;
				if (audioService != null) {
					Playlist playerPlaylist = audioService.getPlaylist();
					isPlaying = (playerPlaylist == null) ||
								playerPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getPlaylistModePref();
				Playlist expandedPlaylist =
						Audio472227_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getPlaylistModePref());
					updateRepeatIndicator(getRepeatModePref());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dev.app.amal.mahire.Audio472227.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name, and valueOf throws on an unknown
				// name. Only ERROR_EXPANDING has an effect: it stops the spinner.
				String	statusName =
						intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,	Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this list, so this screen never
			// shows another list's track.
			if ((!isPlayingThisPlaylist())) {
				return;
			}

			if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action)) {
				String newState =
					intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");
				intent.getIntExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);

				// Stopped resets the position and buttons, stops blinking and blanks the title
				// unless it already shows no-track. Paused swaps the buttons and starts blinking.
				// Playing rebuilds the controls, which restarts the poller. Preparing shows the
				// now-playing text and resets the position. The rows redraw after every state.
				switch (AudioService.PlaybackState.valueOf(newState)) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) &&
											(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					}

					case Playing: {
						updatePlayerControls();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while a seek bar is cached; onStop clears it and
				// updatePlayerControls sets it again.
				if (seekBar != null) {
					int position =
						intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText =
							intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While stopped, incoming text becomes
				// blank unless no-track is already showing, matching the Stopped case above.
				if ((titleText == null) || (titleText.length() == 0)) {
					titleText = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) &&
											(!statusText.equals(getString(R.string.no_track)))) {
						titleText = "";
					}
				}
				setTrackTitle(titleText);
			}
			else if ("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action)) {
				String message =
					intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
				// The service's error message replaces the title until the next state or text
				// broadcast.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}
